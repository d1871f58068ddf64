/*
 * Holds one location fix as plain mutable fields with accessors: position, altitude, velocity,
 * course, geofence radius and the trigger that produced it, with TriggerType pairing each trigger
 * with an int code.
 */
package com.jalbeza.kin.pulselib;

/**
 * A location fix as the conversations carry it; serialized by Gson inside each conversation.
 */
public class LocationInfo {

    /**
     * Where a fix came from; the code travels in location messages.
     */
    public enum TriggerType {
        DEVICE_LOCATION_UPDATE(0),
        BACKGROUND_FETCH(1);

        /**
         * The numeric form of a trigger that getCode returns: DEVICE_LOCATION_UPDATE is 0 and
         * BACKGROUND_FETCH is 1.
         */
        private final int code;

        TriggerType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private double latitude;
    private double longitude;
    private double altitude;
    private double velocity;
    private double courseOverGround;
    private long geoFenceRadius;
    /**
     * A fix whose trigger is never set reports DEVICE_LOCATION_UPDATE, whose code is 0.
     */
    private TriggerType triggerType = TriggerType.DEVICE_LOCATION_UPDATE;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getVelocity() {
        return velocity;
    }

    public void setVelocity(double velocity) {
        this.velocity = velocity;
    }

    public double getCourseOverGround() {
        return courseOverGround;
    }

    public void setCourseOverGround(double courseOverGround) {
        this.courseOverGround = courseOverGround;
    }

    public void setGeoFenceRadius(long geoFenceRadius) {
        this.geoFenceRadius = geoFenceRadius;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    @Override
    public String toString() {
        // Leaves out geoFenceRadius, and joins latitude and longitude with a bare comma, e.g.
        // LocationInfo{1.5,2.5 alt=0.0 vel=0.0 cog=0.0 trigger=DEVICE_LOCATION_UPDATE}.
        return "LocationInfo{" + latitude + "," + longitude + " alt=" + altitude + " vel=" + velocity
                + " cog=" + courseOverGround + " trigger=" + triggerType + '}';
    }
}
