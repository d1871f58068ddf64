// Stand-in for Google Play services (its client library needs the Play services app, which no
// machine here has): the members this project calls, done on the device's own LocationManager.
package com.google.android.gms.common;

/**
 * Outcome of connecting to Play services.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
