package app.core.location

import com.google.android.gms.tasks.OnFailureListener
import fm.backtracks.analytics.android.log.Logger

/**
 * Failure listener for location settings request.
 * @param [locationTracker] Reference to LocationTracker class owner.
 */
class LocationFailureListener(private val locationTracker: LocationTracker) : OnFailureListener {

    /**
     * Update if location callback fails.
     */
    override fun onFailure(e: Exception) {
        Logger.instance.error("[LOC]: location settings could not be checked", e)
        locationTracker.listener?.onLocationError(message = "location settings could not be checked", e = e)
        // Clears the flag that startUpdates set before the check, so a later call can retry the
        // settings check.
        locationTracker.requesting = false
    }
}
