/*
 * Tracks device location through the fused location provider and keeps a LocationMetaData that
 * reverse geocoding enriches. startUpdates checks Play services and then the location settings,
 * and LocationSettingsListener or LocationFailureListener continues from that result; updates then
 * arrive at locationCallback. Each update goes through updateLocation, which stores the fix,
 * resets metadata after large moves and launches FetchAddressIntentService, whose reply returns
 * through LocationResultReceiver. The requesting flag is shared with those listener classes and
 * with TimeoutRunnable to prevent double starts. highAccuracy should be set before startUpdates
 * because it shapes both the request and the timeout.
 */
package app.core.location

import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.ResultReceiver
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import fm.backtracks.analytics.android.data.metadata.LocationMetaData
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.util.location.FetchAddressIntentService

class LocationTracker(private val context: Context, var listener: LocationListener? = null) {

    interface LocationListener {
        fun onLocationUpdate(location: Location)
        fun onLocationError(message: String, e: Throwable?)
    }

    var metaData: LocationMetaData? = null
    /**
     * Set when the settings check begins, before any updates run, and cleared by stopUpdates, by a
     * settings failure or when location is disabled.
     */
    var requesting = false
    var lastLocation: Location? = null
    val fusedClient by lazy { LocationServices.getFusedLocationProviderClient(context) }
    val handler by lazy {
        // Created lazily on the thread of first use, which must have a Looper.
        Handler()
    }
    val timeoutRunnable by lazy {
        TimeoutRunnable(this)
    }

    val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            locationResult?.run {
                // Uses the same monitor as the @Synchronized startUpdates and stopUpdates.
                synchronized(this@LocationTracker) {
                    Logger.instance.debug("[LOC]: Got location update")
                    val location = this.lastLocation
                    updateLocation(location)
                    // A fix is stored by updateLocation whatever its accuracy, but it reaches the
                    // listener only when its radius is 1000 m or less; a 1500 m fix is kept but
                    // not reported.
                    if (location.accuracy <= accuracyThreshold) {
                        // In high-accuracy mode the first good fix cancels the timeout and ends
                        // updates, while low-accuracy mode keeps receiving updates.
                        if (highAccuracy) {
                            handler.removeCallbacks(timeoutRunnable)
                            stopUpdates()
                        }
                        listener?.onLocationUpdate(location = location)
                    }
                }
            }
        }
    }

    private val resultReceiver by lazy {
        LocationResultReceiver(Handler())
    }

    internal var highAccuracy = false
    private val accuracyThreshold = 1000
    /**
     * 120000 ms, two minutes, used both as the request expiration and as the timeout delay.
     */
    val timeoutMillis = (60 * 1000 * 2)

    fun createLocationRequest(): LocationRequest =
            LocationRequest().apply {
                // High accuracy asks every 10 s (fastest 5 s) and expires after timeoutMillis.
                // Otherwise it asks every 45 minutes (2700000 ms, fastest 30 s) with no expiry.
                if (highAccuracy) {
                    setExpirationDuration(timeoutMillis.toLong())
                    fastestInterval = (1000 * 5)
                    interval = (1000 * 10)
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    smallestDisplacement = 10f
                } else {
                    fastestInterval = (1000 * 30)
                    interval = (1000 * 45 * 60)
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    smallestDisplacement = 10f
                }
            }

    fun updateLocation(location: Location?) {
        // Distance in metres from the previous fix, or 100 when either fix is null, so a first fix
        // counts as a move.
        val changeFactor = location?.let { this.lastLocation?.distanceTo(it) } ?: 100f
        lastLocation = location
        if (location != null) {
            // With a fix 40 m from the last one, the existing metadata and any address it holds
            // are kept; at 150 m it is replaced by bare coordinates.
            if (metaData == null || (changeFactor) >= 100f) {
                metaData = LocationMetaData(latitude = location.latitude, longitude = location.longitude)
            }
            // Geocoding is launched on every non-null update, whatever the distance moved.
            if (Geocoder.isPresent()) {
                val intent = Intent(context, FetchAddressIntentService::class.java)
                intent.run {
                    putExtra("receiver", resultReceiver)
                    putExtra("location", location)
                    context.startService(intent)
                }
                Logger.instance.debug("[LOC]: Geocoder service launched")
            } else {
                Logger.instance.debug("[LOC]: GeoCoder not available")
            }
        } else {
            // A null location clears both lastLocation and the metadata.
            metaData = null
            Logger.instance.debug("[LOC]: location is null")
        }
        Logger.instance.debug("[LOC]: location set")
    }

    /**
     * Takes effect on the next createLocationRequest and the next callbacks.
     */
    fun setHighAccuracy(highAccuracy: Boolean) {
        this.highAccuracy = highAccuracy
    }

    @Synchronized
    fun startUpdates() {
        if (!requesting) {
            val availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            if (availability == ConnectionResult.SUCCESS) {
                LocationServices.getSettingsClient(context).checkLocationSettings(LocationSettingsRequest.Builder().addLocationRequest(createLocationRequest()).build())
                        .addOnSuccessListener(LocationSettingsListener(this))
                        .addOnFailureListener(LocationFailureListener(this))
                // Set before the asynchronous check returns, so a repeated call in the meantime
                // does nothing.
                requesting = true
            } else {
                val errorString: String = GoogleApiAvailability.getInstance().getErrorString(availability)
                // requesting stays false here, so the caller may retry.
                listener?.onLocationError(errorString, null)
            }
        }
    }

    @Synchronized
    fun stopUpdates() {
        if (requesting) {
            fusedClient.removeLocationUpdates(locationCallback)
            requesting = false
        }
    }

    inner class LocationResultReceiver(handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // result code 1 carries the resolved address
            if (lastLocation != null && resultCode == 1) {
                // The safe cast yields null when the extra is missing or is not an Address,
                // leaving metadata unchanged.
                val address: Address? = resultData.getParcelable<Parcelable>("address") as? Address
                if (address != null) {
                    metaData = LocationMetaData(
                        latitude = lastLocation!!.latitude,
                        longitude = lastLocation!!.longitude,
                        locality = address.locality,
                        countryCode = address.countryCode,
                        countryName = address.countryName,
                        adminArea = address.adminArea)
                    Logger.instance.debug("[LOC]: data updated: $metaData")
                }
            }
        }
    }
}
