/*
 * Tracks which audio output route the device is using from two flags, car mode and Bluetooth. Both
 * are fed by broadcast receivers and by a one-time poll of AudioManager and UiModeManager when
 * monitoring starts. Every change goes through setBluetoothConnected or setCarConnected, which
 * call the registered callback with the derived routeType only when the value actually differs.
 * startMonitoring registers the receivers and seeds the flags; unregisterReceivers releases them,
 * so a later startMonitoring can register fresh ones.
 */
package app.device.monitor

import android.Manifest
import android.app.UiModeManager
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import fm.backtracks.analytics.android.log.Logger

internal class DeviceRouteMonitor(private val context: Context) {

    private var carConnected = false
    private var bluetoothConnected = false

    /**
     * Default callback that lets the setters invoke the callback before startMonitoring supplies a
     * real one; changes made before then are stored but reported nowhere.
     */
    private object NoOpCallback : (String) -> Unit {
        override fun invoke(route: String) {}
    }

    private var currentDeviceCallback: (String) -> Unit = NoOpCallback

    private var bluetoothReceiver: BluetoothReceiver? = null

    internal inner class BluetoothReceiver : BroadcastReceiver() {

        override fun onReceive(ctx: Context, intent: Intent) {
            Log.i("BluetoothReceiver", "BluetoothReceiver onReceive ${intent.action}")
            // A missing extra yields -1, which matches neither branch, as do intermediate states
            // such as connecting, so the stored flag stays unchanged.
            val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
            if (state == BluetoothProfile.STATE_CONNECTED) {
                Logger.instance.info("[Device] BT STATE_CONNECTED")
                setBluetoothConnected(true)
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.instance.info("[Device] BT STATE_DISCONNECTED")
                setBluetoothConnected(false)
            }
        }
    }

    private var carReceiver: CarModeReceiver? = null

    internal inner class CarModeReceiver : BroadcastReceiver() {

        override fun onReceive(ctx: Context, intent: Intent) {
            Log.i("CarReceiver", "CarReceiver onReceive ${intent.action}")

            if (intent.action == UiModeManager.ACTION_ENTER_CAR_MODE) {
                Logger.instance.info("[Device] ACTION_ENTER_CAR_MODE")
                setCarConnected(true)
            } else if (intent.action == UiModeManager.ACTION_EXIT_CAR_MODE) {
                Logger.instance.info("[Device] ACTION_EXIT_CAR_MODE")
                setCarConnected(false)
            }
        }
    }

    /**
     * Car mode outranks Bluetooth: car=true with bt=true gives androidauto, car=false with bt=true
     * gives bluetooth, and both false gives local.
     */
    val routeType: String
        get() = if (carConnected) "androidauto" else if (bluetoothConnected) "bluetooth" else "local"

    fun startMonitoring(callback: (String) -> Unit) {
        currentDeviceCallback = callback
        // The callback is replaced before this check, so calling again while a receiver exists
        // only swaps the listener and neither re-registers nor re-polls.
        if (bluetoothReceiver != null) {
            return
        }

        Logger.instance.info("[Device] startMonitoring")

        unregisterReceivers()

        val btIntentFilter = IntentFilter().apply {
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        }

        val uiIntentFilter = IntentFilter().apply {
            addAction(UiModeManager.ACTION_ENTER_CAR_MODE)
            addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
        }

        carReceiver = CarModeReceiver()
        bluetoothReceiver = BluetoothReceiver()

        // The car-mode receiver is registered regardless of permissions; only the Bluetooth
        // receiver depends on the permission check.
        context.registerReceiver(carReceiver, uiIntentFilter)

        if (hasBluetoothPermission()) {
            context.registerReceiver(bluetoothReceiver, btIntentFilter)
        } else {
            Logger.instance.warning("[Device] Missing bluetooth permissions!", null)
        }

        // check if already connected
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            var contains = false
            // Only an A2DP output counts as Bluetooth here; other Bluetooth output types leave the
            // flag false.
            for (device in devices) {
                if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    contains = true
                    break
                }
            }
            setBluetoothConnected(contains)
        } else {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val a2dp = audio.isBluetoothA2dpOn
            setBluetoothConnected(a2dp)
        }

        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val uiMode = uiModeManager.currentModeType
        // Car mode is checked after Bluetooth, so when both differ the callback fires twice, the
        // second time with androidauto.
        setCarConnected(uiMode == Configuration.UI_MODE_TYPE_CAR)
    }

    /**
     * A repeated value is ignored, so the callback only ever sees transitions.
     */
    fun setBluetoothConnected(connected: Boolean) {
        if (bluetoothConnected != connected) {
            Logger.instance.info("[Device] Bluetooth connected: $connected")
            bluetoothConnected = connected

            currentDeviceCallback.invoke(routeType)
        }
    }

    fun setCarConnected(connected: Boolean) {
        if (carConnected != connected) {
            Logger.instance.info("[Device] Car connected: $connected")
            carConnected = connected

            currentDeviceCallback.invoke(routeType)
        }
    }

    private fun hasBluetoothPermission(): Boolean {
        // The same check gates both registering and unregistering the Bluetooth receiver.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Each field is cleared after unregistering, so a second call finds both null and does
     * nothing.
     */
    fun unregisterReceivers() {
        bluetoothReceiver?.also {
            // startMonitoring registers it only with the Bluetooth permission
            if (hasBluetoothPermission()) context.unregisterReceiver(it)
            bluetoothReceiver = null
        }

        carReceiver?.also {
            context.unregisterReceiver(it)
            carReceiver = null
        }
    }
}
