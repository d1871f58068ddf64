// Stand-in for Fabric, Crashlytics and Answers (crash reporting, not served): the members this
// project calls; reports go to the Android log.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Ignores the kits and starts nothing.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
