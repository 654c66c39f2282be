/*
 * Robolectric tests of the location path. A live BacktracksAnalytics from setup supplies its
 * LocationTracker, and the tracker's listener is replaced with one that records updates and
 * errors. Each test drives the tracker through the analytics API, its callback and settings
 * listeners, or FetchAddressIntentService. It then checks the recorded lists, the requesting flag
 * or the location map of a tracked payload. ParisGeocoder answers every address lookup with one
 * fixed address, and tearDown's cleanup makes each test start from a fresh instance.
 */
package app.core.location

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import app.core.DelayedRunnable
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.*
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.Configuration
import fm.backtracks.analytics.android.awaitPayloads
import fm.backtracks.analytics.android.initWorkManager
import fm.backtracks.analytics.android.util.location.FetchAddressIntentService
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.TimeUnit

/** The address service makes its own Geocoder, which Robolectric's shadow leaves empty: this one answers. */
@Implements(Geocoder::class)
class ParisGeocoder {
    /**
     * Every lookup gets the same single address, whatever the coordinates.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) =
        listOf(Address(null).apply { locality = "Paris"; countryCode = "FR"; countryName = "France"; adminArea = "IDF" })

    companion object {
        // Geocoder.isPresent is static, so the shadow replaces it with a @JvmStatic companion
        // member.
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}

@RunWith(RobolectricTestRunner::class)
class LocationTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var analytics: BacktracksAnalytics
    private lateinit var tracker: LocationTracker
    private val updates = mutableListOf<Location>()
    private val errors = mutableListOf<String>()

    @Before
    fun setUp() {
        // WorkManager must exist before setup, because tracked events can schedule upload work.
        initWorkManager(app)
        analytics = BacktracksAnalytics.setup(app, Configuration("Opa", "app", "key", "https://metrics.example/", disableLocationCollection = false)) as BacktracksAnalytics
        tracker = analytics.locationTracker
        // Replacing the listener ends the tracker's logging for this test and records what it
        // reports instead.
        tracker.listener = object : LocationTracker.LocationListener {
            override fun onLocationUpdate(location: Location) { updates += location }
            override fun onLocationError(message: String, e: Throwable?) { errors += message }
        }
    }

    @After
    fun tearDown() {
        // cleanup clears instance, so the next test's setup builds a new object instead of
        // returning this one.
        BacktracksAnalytics.instance?.cleanup()
    }

    /**
     * Accuracy defaults to 20; the tests pass 1500 for a coarse fix.
     */
    private fun fix(latitude: Double, longitude: Double, accuracy: Float = 20f) =
        Location("gps").also { it.latitude = latitude; it.longitude = longitude; it.accuracy = accuracy }

    /**
     * Tracks one event and waits until count payloads exist, then returns the location map of the
     * latest one; count is the running total within a test.
     */
    private fun locationInEvent(count: Int): Any? {
        analytics.trackEventInternal(analytics.buildPayload("event.$count", null, null, null, null))
        return analytics.awaitPayloads(count).last()["location"]
    }

    private fun fetchAddress(intent: Intent) =
        Robolectric.buildIntentService(FetchAddressIntentService::class.java, intent).create().handleIntent()

    @Test
    @Config(shadows = [ParisGeocoder::class])
    fun onLocationChangedPutsTheFixAndThenItsAddressInThePayload() {
        analytics.onLocationChanged(fix(48.85, 2.35))
        assertEquals(mapOf("latitude" to 48.85, "longitude" to 2.35), locationInEvent(1))

        // The fix started the address service. Running that intent by hand delivers the Paris
        // address, and idling the main looper lets the reply reach the tracker.
        fetchAddress(shadowOf(app).nextStartedService)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("latitude" to 48.85, "longitude" to 2.35, "locality" to "Paris", "countryCode" to "FR", "countryName" to "France", "adminArea" to "IDF"),
            locationInEvent(2))
    }

    @Test
    fun addressServiceRepliesWithAnErrorWhenNoAddressComes() {
        val replies = mutableListOf<Pair<Int, String?>>()
        val receiver = object : ResultReceiver(null as Handler?) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) { replies += resultCode to resultData.getString("error") }
        }
        // Three cases are tried in order: no location, a latitude out of range, and a valid point
        // that the unshadowed geocoder finds no address for.
        for (location in listOf(null, fix(100.0, 0.0), fix(10.0, 10.0))) {
            fetchAddress(Intent().putExtra("receiver", receiver).putExtra("location", location))
        }
        assertEquals(listOf(0 to "[LOC]: No location data provided", 0 to "Illegal arguments received", 0 to "No Address Found"), replies)
    }

    @Test
    fun disabledCollectionKeepsLocationOut() {
        // Setting the copied configuration reruns applyConfiguration, which stops updates.
        analytics.configuration = analytics.configuration.copy(disableLocationCollection = true)
        analytics.onLocationChanged(fix(1.0, 2.0))
        analytics.setAutoLocationTrackingEnabled(true)
        assertNull(tracker.lastLocation)
        assertEquals(listOf<String>(), errors)
        // Feeding the tracker directly still stores the fix, but buildPayload leaves location out
        // while collection is disabled.
        tracker.updateLocation(fix(1.0, 2.0))
        assertNull(locationInEvent(1))
    }

    @Test
    fun locationCallbackReportsAccurateFixesAndEndsHighAccuracyUpdates() {
        // Updates are treated as in progress without starting a real request.
        tracker.requesting = true
        val first = fix(1.0, 1.0)
        // low accuracy: updates go on
        tracker.locationCallback.onLocationResult(LocationResult.create(listOf(first)))
        assertTrue(tracker.requesting)

        // In high-accuracy mode a 1500 fix is ignored and updates go on. In the next result, (5,5)
        // is not reported, but the accurate fix is, and it ends the request.
        tracker.setHighAccuracy(true)
        tracker.locationCallback.onLocationResult(LocationResult.create(listOf(fix(3.0, 3.0, 1500f))))
        assertTrue(tracker.requesting)
        val accurate = fix(3.0001, 3.0)
        tracker.locationCallback.onLocationResult(LocationResult.create(listOf(fix(5.0, 5.0), accurate)))
        assertEquals(listOf(first, accurate), updates)
        assertFalse(tracker.requesting)
        // a move under 100 m keeps the metadata of the earlier fix
        assertEquals(3.0, tracker.metaData!!.latitude, 0.0)
    }

    private fun settings(usable: Boolean) = LocationSettingsResponse().apply {
        // usable sets both GPS flags, usable and present; every other flag stays false.
        setResult(LocationSettingsResult(Status.RESULT_SUCCESS, LocationSettingsStates(usable, false, false, usable, false, false)))
    }

    @Test
    fun settingsAnswersAndTheTimeout() {
        tracker.requesting = true
        LocationSettingsListener(tracker).onSuccess(settings(false))
        assertFalse(tracker.requesting)
        tracker.requesting = true
        LocationFailureListener(tracker).onFailure(ApiException(Status.RESULT_INTERNAL_ERROR))
        assertFalse(tracker.requesting)

        tracker.setHighAccuracy(true)
        LocationSettingsListener(tracker).onSuccess(settings(true))
        assertTrue(tracker.requesting)
        // Idling the main looper for timeoutMillis runs the scheduled timeout, which ends the
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(tracker.timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        assertFalse(tracker.requesting)
        assertEquals(listOf("Location is disabled", "location settings could not be checked", "location timeout occurred"), errors)

        // the last known location answers; a timeout then reports it once, coarse as it is
        val coarse = fix(7.0, 8.0, 1500f)
        // The last known location is kept. The first DelayedRunnable reports it and ends the
        // request, so the second run adds nothing.
        LocationSuccessListener(tracker).onSuccess(coarse)
        tracker.requesting = true
        DelayedRunnable(tracker).run()
        DelayedRunnable(tracker).run()
        assertEquals(listOf(coarse), updates)
        // A null last location clears the metadata.
        LocationSuccessListener(tracker).onSuccess(null)
        assertNull(tracker.metaData)
    }

    @Test
    fun autoTrackingStartsOnPermissionAndForegroundAndStopsInBackground() {
        // each start meets the host's refusal, as Play services is absent
        analytics.setAutoLocationTrackingEnabled(true)
        assertFalse(tracker.requesting)
        analytics.onLocationPermissionReceived()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // One error each comes from enabling, from the permission callback and from the activity
        // reaching the foreground.
        assertEquals(3, errors.size)
        tracker.requesting = true
        // Going to the background stops updates.
        activity.pause().stop()
        assertFalse(tracker.requesting)

        // With automatic tracking off, neither the permission callback nor a new foreground tries
        // to start updates, so the error count stays at three.
        analytics.setAutoLocationTrackingEnabled(false)
        analytics.onLocationPermissionReceived()
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(3, errors.size)
    }
}
