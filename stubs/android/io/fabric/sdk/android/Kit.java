// Stand-in for io.fabric.sdk.android.Kit (Fabric, not served): the base of the Crashlytics and Answers kits.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
