/*
 * Turns the platform's per-activity callbacks into app-level foreground and background signals by
 * counting started activities. Created, resumed and stopped activities are passed straight on to
 * the callback. Each start raises the count and each stop lowers it, so the callback gets one
 * onForeground when the count leaves zero and one onBackground when it returns to zero.
 */
package app.monitor

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Watches the application's activities: the first one started brings the app to the foreground,
 * the last one stopped sends it to the background.
 */
class LifecycleMonitor(private val callback: LifecycleCallback) : Application.ActivityLifecycleCallbacks {

    interface LifecycleCallback {
        fun onBackground()
        fun onForeground()
        fun onCreated(activity: Activity)
        fun onResumed(activity: Activity)
        fun onActivityStopped(activity: Activity)
    }

    private var startedActivities = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        callback.onCreated(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // The post-increment compares the old value, so only the start that lifts the count from 0
        // to 1 signals the foreground.
        if (startedActivities++ == 0) {
            callback.onForeground()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        callback.onResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        callback.onActivityStopped(activity)
        // The callback hears of the stop before any background signal. The > 0 check keeps a stop
        // with no matching start from pushing the count below zero.
        if (startedActivities > 0 && --startedActivities == 0) {
            callback.onBackground()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
