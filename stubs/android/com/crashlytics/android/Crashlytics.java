// Stand-in for com.crashlytics.android.Crashlytics (Fabric crash reporting, not served): a kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}
