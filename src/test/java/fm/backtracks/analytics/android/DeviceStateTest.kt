/*
 * Tests how the instance follows device state from broadcasts and system callbacks: recognized
 * activities, network loss and return, Bluetooth headset connection, and car mode. Each change is
 * sent as a broadcast or callback, and the main looper is idled so that receivers run. Tracked
 * events are then read from the cache to see which state went into the payload. Tracking and its
 * refusal without Play services are checked by polling isTrackingActivity.
 */
package fm.backtracks.analytics.android

import android.Manifest
import android.app.UiModeManager
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.PowerManager
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import fm.backtracks.analytics.android.util.activity.ActivityRecognitionReceiver
import fm.backtracks.analytics.android.util.activity.RecognizedActivityType.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceStateTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var analytics: BacktracksAnalytics

    @Before
    fun setUp() {
        initWorkManager(app)
        // These permissions let the SDK read Bluetooth and network state under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_NETWORK_STATE)
        analytics = BacktracksAnalytics.setup(app, Configuration("Opa", "app", "key", "https://metrics.example/")) as BacktracksAnalytics
    }

    @After
    fun tearDown() {
        BacktracksAnalytics.instance?.cleanup()
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Receivers run on the main looper, so the broadcast only takes effect after it is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * count must be the running total of default-tracker events. The payload returned is the last
     * of that many, which is the one just tracked.
     */
    private fun event(count: Int): Map<String, Any?> {
        analytics.trackEventInternal(analytics.buildPayload("event.$count", null, null, null, null))
        return analytics.awaitPayloads(count).last()
    }

    @Test
    fun recognizedActivitiesReachTheMotion() {
        val detected = listOf(DetectedActivity.WALKING, DetectedActivity.TILTING, DetectedActivity.IN_VEHICLE, DetectedActivity.STILL,
            DetectedActivity.RUNNING, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT, DetectedActivity.UNKNOWN)
        // Confidences fall by ten from 80, so they run 80, 70, 60 and so on down to 10 in list
        // order.
        val result = ActivityRecognitionResult(detected.mapIndexed { i, type -> DetectedActivity(type, 80 - i * 10) }, 1L, 1L)
        val intent = Intent(app, ActivityRecognitionReceiver::class.java)
        broadcast(Intent(intent).putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result))
        // an intent without a result changes nothing
        broadcast(intent)
        // Types with no mapping become Unknown: TILTING, ON_FOOT and UNKNOWN here. Order and
        // length follow the detected list.
        assertEquals(listOf(Walking, Unknown, Automotive, Stationary, Running, Cycling, Unknown, Unknown), analytics.getCurrentActivities().map { it.type })
        // Walking leads, so every Unknown is left out of motion. Confidences parse back as
        // doubles, for example IN_VEHICLE's 60 becomes "automotive" 60.0.
        assertEquals(mapOf("walking" to 80.0, "automotive" to 60.0, "stationary" to 50.0, "running" to 40.0, "cycling" to 30.0),
            (event(1)["motion"] as Map<*, *>).mapValues { (it.value as Map<*, *>)["confidence"] })
    }

    @Test
    fun activityTrackingIsRefusedWithoutPlayServices() {
        // Starting marks tracking at once, and stopping clears it.
        analytics.startActivityTracking()
        assertTrue(analytics.isTrackingActivity())
        analytics.stopActivityTracking()
        assertFalse(analytics.isTrackingActivity())
        analytics.startActivityTracking()
        // the refusal comes back from Play services' own thread
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!analytics.isTrackingActivity()) return
            Thread.sleep(10)
        }
        fail("activity tracking was not refused")
    }

    @Test
    fun networkLostAndBackSetsTheNetworkState() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val connectivity = shadowOf(manager)
        connectivity.setDefaultNetworkActive(false)
        // Reports the active network as lost to every registered callback, with the default
        // network inactive, so the next payload has networkState 0.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        assertEquals(0.0, event(1).path("application", "networkState"))
        connectivity.setDefaultNetworkActive(true)
        // The idle-mode broadcast makes the state be read again, now active, so the second event
        // has networkState 1.
        broadcast(Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        assertEquals(1.0, event(2).path("application", "networkState"))
    }

    @Test
    fun bluetoothAndCarModeChangeThePlaybackDevice() {
        val connected = Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
        broadcast(connected)
        // Connecting a headset tracks a media.playbackdevicechanged event with "bluetooth" as its
        // device.
        val payload = analytics.awaitPayloads(1).single()
        assertEquals("media.playbackdevicechanged", payload["name"])
        assertEquals("bluetooth", payload["playbackDevice"])

        // an unchanged state sends no event; car mode goes before Bluetooth
        broadcast(connected)
        broadcast(Intent(UiModeManager.ACTION_ENTER_CAR_MODE))
        broadcast(Intent(UiModeManager.ACTION_EXIT_CAR_MODE))
        broadcast(Intent(connected).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED))
        // Trace: a repeated connect adds nothing. Entering car mode gives "androidauto", and
        // leaving it returns to "bluetooth" because the headset is still connected. Disconnecting
        // gives "local", which makes four payloads in all.
        assertEquals(listOf("bluetooth", "androidauto", "bluetooth", "local"), analytics.awaitPayloads(4).map { it["playbackDevice"] })
    }
}
