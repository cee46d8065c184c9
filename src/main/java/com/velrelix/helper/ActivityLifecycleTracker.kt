/*
 * A single counter, raised in onActivityStarted and lowered in onActivityStopped, is the whole
 * state; the other five callbacks are left empty because only start and stop affect it.
 */
package com.velrelix.helper

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the app's started activities, so that services can tell whether the app is in the background.
 */
class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Kept in the companion, so it is shared by all tracker instances and can be read through
         * isAppInBackground without one.
         */
        private var startedCount = 0

        @JvmStatic
        fun isAppInBackground(): Boolean = startedCount == 0
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
