package app.core.location

import fm.backtracks.analytics.android.log.Logger

/**
 * Runnable responsible for time out functionality.
 * @param [locationTracker] Reference to LocationTracker class owner.
 */
class TimeoutRunnable(private val locationTracker: LocationTracker) : Runnable {

    /**
     * Looks if timeout occurred and if yes stops location updates and returns an error if there is no data.
     */
    override fun run() {
        Logger.instance.debug("[LOC]: timeout occurred")
        // Does nothing if updates have already stopped. Otherwise it reports the last fix, even
        // one above the accuracy threshold, or an error when no fix arrived.
        if (locationTracker.requesting) {
            locationTracker.stopUpdates()
            if (locationTracker.lastLocation != null && locationTracker.listener != null) {
                locationTracker.listener?.onLocationUpdate(location = locationTracker.lastLocation!!)
            } else {
                locationTracker.listener?.onLocationError(message = "location timeout occurred", e = null)
            }
        }
    }
}
