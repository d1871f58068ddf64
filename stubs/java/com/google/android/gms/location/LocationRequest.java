// Stand-in for Google Play services (its client library needs the Play services app, which no
// machine here has): the members this project calls, done on the device's own LocationManager.
package com.google.android.gms.location;

/**
 * How often location updates are wanted.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = PRIORITY_HIGH_ACCURACY;
    /**
     * 0 unless set, unlike Play services' hour.
     */
    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
