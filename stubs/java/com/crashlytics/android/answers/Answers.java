// Stand-in for Fabric, Crashlytics and Answers (crash reporting, not served): the members this
// project calls; reports go to the Android log.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
