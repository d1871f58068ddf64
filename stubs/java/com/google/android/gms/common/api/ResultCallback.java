// Stand-in for Google Play services (its client library needs the Play services app, which no
// machine here has): the members this project calls, done on the device's own LocationManager.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
