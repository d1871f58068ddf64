/*
 * Holds a place event decoded from a pulse message: event names, a position with speed, altitude,
 * course and geofence radius, an event level, a trigger type and a pulse identifier.
 * fromPulseMessage turns the message's string form into an instance with Gson, matching JSON keys
 * to the short field names. getLocationInfo copies the position fields into a LocationInfo for
 * callers. Setters let the same object be built by hand.
 */
package com.jalbeza.kin.pulselib.internal.pulse;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalbeza.kin.pulselib.LocationInfo;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

public class PulsePlaceDataMessage
{
    private static final PulseLogger Log = LogFactory.getLogger("PulsePlaceDataMessage: ");

    /**
     * Field names are the JSON keys Gson reads, so renaming one changes the wire format.
     */
    private String name ;                // Name of the event
    private String sname ;               // Short name of the event

    private double lat;
    private double lon;
    private double vel;               // velocity
    private double alt;               // altitude
    private double cog;               // course over ground
    private long geo;                // geofence radius
    private long lev ;               // event level
    private long t ;                // trigger type
    /**
     * Read and written through getDataPulseName and setDataPulseName, while the JSON key stays
     * "uuid".
     */
    private String uuid ;            // data pulse

    /**
     * Static, so Gson skips it when mapping fields; one shared instance serves every decode.
     */
    private static transient  Gson gson = new Gson();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public double getCog() {
        return cog;
    }

    public void setCog(double cog) {
        this.cog = cog;
    }

    public long getGeo() {
        return geo;
    }

    public void setGeo(long geo) {
        this.geo = geo;
    }

    public long getLev() {
        return lev;
    }

    public void setLev(long lev) {
        this.lev = lev;
    }

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }

    public String getDataPulseName() {
        return uuid;
    }

    public void setDataPulseName(String uuid) {
        this.uuid = uuid;
    }

    // convenience accessor setters for location fields
    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getAlt() {
        return alt;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    public double getVel() {
        return vel;
    }

    public void setVel(double vel) {
        this.vel = vel;
    }


    /**
     * Alias of getT; the int passed to setTriggerType widens into the same long field.
     */
    public long getTriggerType() {
        return t;
    }

    public void setTriggerType(int triggerType) {
        this.t = triggerType;
    }

    public double getCourseOverGround() {
        return cog;
    }

    public void setCourseOverGround(double courseOverGround) {
        this.cog = courseOverGround;
    }

    /**
     * Builds a new LocationInfo on each call from lon, lat, vel, alt, cog and geo; names, lev, t
     * and uuid are not carried over.
     */
    public LocationInfo getLocationInfo()
    {
        LocationInfo locationInfo = new LocationInfo();
        locationInfo.setLongitude(lon);
        locationInfo.setLatitude(lat);
        locationInfo.setVelocity(vel);
        locationInfo.setAltitude(alt);
        locationInfo.setCourseOverGround(cog);
        locationInfo.setGeoFenceRadius(geo);
        return locationInfo;
    }

    /**
     * Returns null instead of throwing when the string form is not valid JSON for this class; the
     * error and the message are logged.
     */
    @Nullable
    public static PulsePlaceDataMessage fromPulseMessage(PulseMessage message)
    {
        PulsePlaceDataMessage msg = null;
        String json = message.toString();
        try {
            msg = gson.fromJson(json, PulsePlaceDataMessage.class);
        }
        catch (JsonSyntaxException  t)
        {
            Log.error("Error in decoding message. Error: " + t + " message: "  + message );
        }
        return msg;
    }
}
