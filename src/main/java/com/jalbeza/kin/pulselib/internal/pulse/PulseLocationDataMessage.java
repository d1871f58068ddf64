/*
 * Maps one JSON message to fields through Gson and back again: fromPulseMessage parses a
 * PulseMessage's text, and the accessors expose the sender, conversation, timing and location
 * fields. The short field names are the wire keys. getPulseMessageType turns the type string back
 * into the enum, and getLocationInfo copies the location fields into a new LocationInfo.
 */
package com.jalbeza.kin.pulselib.internal.pulse;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalbeza.kin.pulselib.LocationInfo;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

/**
 * Gson-mapped control and location data message; field names are the JSON keys, so renaming a
 * field changes the wire format.
 */
public class PulseLocationDataMessage
{
    private static final PulseLogger Log = LogFactory.getLogger("PulseLocationDataMessage: ");

    private String type;             // PulseMessageType name
    private String cid;              // sender's contact id
    private String num;              // sender's phone number
    private String uuid;             // data pulse
    private int ctype;               // conversation type code
    private String cname;            // conversation (group) name
    private long ts;                 // time stamp, seconds
    private long end;                // intended end of sharing, seconds

    private double lat;
    private double lon;
    private double vel;              // velocity
    private double alt;              // altitude
    private double cog;              // course over ground
    /**
     * Holds whatever int setTriggerType was given, e.g. the TriggerType code 1 for
     * BACKGROUND_FETCH.
     */
    private long t;                  // trigger type

    /**
     * Gson skips static and transient fields by default, so the shared parser is never written
     * into a message and one instance serves every call.
     */
    private static transient Gson gson = new Gson();

    /**
     * Null when the type is missing or unknown.
     */
    @Nullable
    public PulseMessageType getPulseMessageType() {
        // Matches the exact, case-sensitive enum name, e.g. "LOCATION_UPDATE" gives
        // LOCATION_UPDATE, while "location_update" or a null type gives null.
        for (PulseMessageType messageType : PulseMessageType.values()) {
            if (messageType.name().equals(type)) {
                return messageType;
            }
        }
        return null;
    }

    public void setMessageType(String type) {
        this.type = type;
    }

    public String getContactId() {
        return cid;
    }

    public void setContactId(String cid) {
        this.cid = cid;
    }

    public String getPhoneNumber() {
        return num;
    }

    public void setPhoneNumber(String num) {
        this.num = num;
    }

    public String getDataPulseName() {
        return uuid;
    }

    public void setDataPulseName(String uuid) {
        this.uuid = uuid;
    }

    public int getConversationType() {
        return ctype;
    }

    public void setConversationType(int ctype) {
        this.ctype = ctype;
    }

    public String getConversationName() {
        return cname;
    }

    public void setConversationName(String cname) {
        this.cname = cname;
    }

    public long getTimeStamp() {
        return ts;
    }

    public void setTimeStamp(long ts) {
        this.ts = ts;
    }

    public long getIntendedEndOfSharingSeconds() {
        return end;
    }

    public void setIntendedEndOfSharingSeconds(long end) {
        this.end = end;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    public void setVel(double vel) {
        this.vel = vel;
    }

    public void setCourseOverGround(double courseOverGround) {
        this.cog = courseOverGround;
    }

    /**
     * Expects an int code such as the one TriggerType.getCode returns.
     */
    public void setTriggerType(int triggerType) {
        this.t = triggerType;
    }

    /**
     * Builds a fresh LocationInfo each call from the location fields.
     */
    public LocationInfo getLocationInfo()
    {
        // The trigger t is not carried over, so the result keeps the default
        // DEVICE_LOCATION_UPDATE, and the geofence radius stays 0.
        LocationInfo locationInfo = new LocationInfo();
        locationInfo.setLatitude(lat);
        locationInfo.setLongitude(lon);
        locationInfo.setAltitude(alt);
        locationInfo.setVelocity(vel);
        locationInfo.setCourseOverGround(cog);
        return locationInfo;
    }

    @Nullable
    public static PulseLocationDataMessage fromPulseMessage(PulseMessage message)
    {
        PulseLocationDataMessage msg = null;
        String json = message.toString();
        try {
            // Keys missing from the JSON leave fields at Java defaults (null strings, zero
            // numbers), and empty text gives null instead of a message.
            msg = gson.fromJson(json, PulseLocationDataMessage.class);
        }
        catch (JsonSyntaxException t)
        {
            // Only JsonSyntaxException is caught: the error and the raw text are logged, and null
            // is returned.
            Log.error("Error in decoding message. Error: " + t + " message: " + message);
        }
        return msg;
    }
}
