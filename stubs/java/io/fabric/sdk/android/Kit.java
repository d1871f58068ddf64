// Stand-in for Fabric, Crashlytics and Answers (crash reporting, not served): the members this
// project calls; reports go to the Android log.
package io.fabric.sdk.android;

/**
 * A Fabric part, such as crash reporting.
 */
public abstract class Kit {
}
