// Stand-in for Google Play services (its client library needs the Play services app, which no
// machine here has): the members this project calls, done on the device's own LocationManager.
package com.google.android.gms.location;

import android.content.Intent;

/**
 * Whether locations can be had; only present in an intent that carries it.
 */
public class LocationAvailability {
    static final String EXTRA_AVAILABLE = "com.google.android.gms.location.EXTRA_AVAILABLE";

    private final boolean available;

    private LocationAvailability(boolean available) {
        this.available = available;
    }

    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_AVAILABLE);
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        return hasLocationAvailability(intent)
                ? new LocationAvailability(intent.getBooleanExtra(EXTRA_AVAILABLE, false)) : null;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
