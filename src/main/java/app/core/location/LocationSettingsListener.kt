/*
 * Handles a successful location-settings check started by LocationTracker.startUpdates. If any
 * location source is usable, it starts fused location updates and, in high-accuracy mode, arms the
 * timeout. Otherwise it reports an error and clears the requesting flag.
 */
package app.core.location

import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnSuccessListener
import fm.backtracks.analytics.android.log.Logger

/**
 * Listener for location settings request and location updates listener.
 * @param [locationTracker] Reference to LocationTracker class owner.
 */
class LocationSettingsListener(private val locationTracker: LocationTracker) : OnSuccessListener<LocationSettingsResponse> {

    /**
     * Update check for location settings.
     */
    override fun onSuccess(response: LocationSettingsResponse) {
        val states = response.locationSettingsStates
        // Any single usable source, even only BLE or network, counts as enabled.
        val isEnabled = (states.isBleUsable || states.isGpsUsable || states.isLocationUsable || states.isNetworkLocationUsable)
        Logger.instance.debug("[LOC]: location settings checked: $response")
        if (isEnabled) {
            // The cached last known location is fetched only while the tracker has none yet.
            if (locationTracker.lastLocation == null) {
                locationTracker.fusedClient.lastLocation.addOnSuccessListener(LocationSuccessListener(locationTracker))
            }
            locationTracker.fusedClient.requestLocationUpdates(locationTracker.createLocationRequest(), locationTracker.locationCallback, null)
            locationTracker.requesting = true
            if (locationTracker.highAccuracy) {
                // The timeout is armed only in high-accuracy mode and fires TimeoutRunnable after
                // timeoutMillis, which is 120000 ms.
                locationTracker.handler.postDelayed(locationTracker.timeoutRunnable, locationTracker.timeoutMillis.toLong())
            }
        } else {
            locationTracker.listener?.onLocationError(message = "Location is disabled", e = null)
            // Clearing the flag lets a later startUpdates call start over.
            locationTracker.requesting = false
        }
    }
}
