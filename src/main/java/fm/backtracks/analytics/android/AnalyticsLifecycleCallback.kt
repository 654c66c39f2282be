package fm.backtracks.analytics.android

import android.app.Activity
import app.monitor.LifecycleMonitor.LifecycleCallback

/**
 * Internal class. Handles events that happen when the app goes to the background or the foreground.
 * Cancels location updates when the app is backgrounded.
 *
 * @param analytics The current analytics object
 */
internal class AnalyticsLifecycleCallback(private val analytics: BacktracksAnalytics) : LifecycleCallback {

    override fun onBackground() {
        val locationTracker = analytics.locationTracker
        // The high-accuracy timeout is also removed, so it cannot fire after the app goes to the
        // background.
        if (locationTracker.requesting) {
            locationTracker.stopUpdates()

            if (locationTracker.highAccuracy) {
                locationTracker.handler.removeCallbacks(locationTracker.timeoutRunnable)
            }
        }

        // The cache is flushed first, so events already held are stored before the session ends
        // and the upload is scheduled.
        analytics.flushCache()
        analytics.endSession()
        analytics.scheduleUploadWork()
    }

    override fun onForeground() {
        // Location updates restart only if auto tracking is on and collection is not disabled in
        // the configuration.
        if (analytics.autoLocationTrackingEnabled && !analytics.configuration.disableLocationCollection) {
            val locationTracker = analytics.locationTracker
            locationTracker.startUpdates()
        }
    }

    override fun onCreated(activity: Activity) {
        // No-op
    }

    override fun onResumed(activity: Activity) {
        // No-op
    }

    override fun onActivityStopped(activity: Activity) {
        // No-op
    }

}
