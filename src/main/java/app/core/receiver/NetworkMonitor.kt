package app.core.receiver

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import fm.backtracks.analytics.android.log.Logger

/**
 * Monitor for network connectivity(App needs ACCESS_NETWORK_STATE permission).
 * @param [context] Context of application.
 * @param [listener] Listener for receiving network connectivity state changes.
 */
@SuppressLint("MissingPermission")
class NetworkMonitor(private var context: Context, var listener: ConnectivityListener?) {

    /**
     * Listener for receiving network connectivity state changes.
     * @see onConnectivityChange
     */
    interface ConnectivityListener {

        /**
         * Callback method when network state changes.
         * @param [connected] true if network is available.
         */
        fun onConnectivityChange(connected: Boolean)
    }

    /**
     * Evaluated at construction with the constructor's context. startMonitoring may replace that
     * context later.
     */
    var connected = checkConnectivity()
    private val broadcastReceiver by lazy {
        ActionReceiver(this)
    }
    private val networkCallback by lazy {
        ConnectivityCallback(this)
    }
    private var monitoring = false

    /**
     * Starts monitoring for network state changes.
     * @param [context] Context of application.
     */
    @SuppressLint("NewApi")
    fun startMonitoring(context: Context) {
        // A second start registers again under the new context, not twice.
        if (monitoring) stopMonitoring()
        monitoring = true
        this.context = context
        // Below Lollipop, only the connectivity broadcast is registered. From M onward, the
        // idle-mode broadcast is registered next to the network callback. Lollipop up to M uses
        // the callback alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            context.registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.registerReceiver(broadcastReceiver, IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
            this.getConnectivityManager()?.apply {
                NetworkRequest.Builder().apply {
                    // Matches only unrestricted networks with internet capability. Each
                    // availability change then triggers a full recheck of the active network.
                    addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                }.run {
                    registerNetworkCallback(build(), networkCallback)
                }
            }
        } else {
            this.getConnectivityManager()?.apply {
                NetworkRequest.Builder().apply {
                    addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                }.run {
                    registerNetworkCallback(build(), networkCallback)
                }
            }
        }
    }

    /**
     * Stops monitoring, undoing what startMonitoring registered; does nothing when not monitoring.
     */
    @SuppressLint("NewApi")
    fun stopMonitoring() {
        if (!monitoring) return
        monitoring = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.unregisterReceiver(broadcastReceiver)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getConnectivityManager()?.unregisterNetworkCallback(networkCallback)
        }
    }

    /**
     * @return Returns the ConnectivityManager associated with the provided application context.
     */
    private fun getConnectivityManager(): ConnectivityManager? {
        return context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    /**
     * @return true if there is internet connectivity on wifi, mobile or other type of transport layer connection.
     */
    @Suppress("DEPRECATION")
    fun checkConnectivity(): Boolean {
        val connectionState = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
        // The active network can be read only with the network state permission.
        if (connectionState != PackageManager.PERMISSION_GRANTED) {
            Logger.instance.debug("Network state access is not granted, cannot detect network connectivity")
            return false
        }
        getConnectivityManager()?.apply {
            // Before M, only a connected Wi‑Fi or mobile network counts. Other network types, such
            // as Ethernet, are reported as disconnected.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return this.activeNetworkInfo?.let {
                    it.isConnected && (it.type == ConnectivityManager.TYPE_WIFI || it.type == ConnectivityManager.TYPE_MOBILE)
                }
                        ?: false
            } else {
                // From M onward, a cellular, Wi‑Fi or VPN transport counts as connected. Whether
                // the network has been validated is not checked.
                val activeNetwork = this.activeNetwork
                val capabilities = this.getNetworkCapabilities(activeNetwork)
                return activeNetwork != null
                        && capabilities != null
                        && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            }
        }
        // Reached only when no ConnectivityManager could be obtained.
        return false
    }

    companion object {

        /**
         * Re-checks connectivity status and notifies registered listeners.
         * @param [monitor] Instance of network connectivity monitor.
         */
        @JvmStatic
        fun refreshState(monitor: NetworkMonitor) {
            // The listener is notified on every refresh, even when the state is unchanged.
            monitor.connected = monitor.checkConnectivity()
            monitor.listener?.onConnectivityChange(connected = monitor.connected)
        }
    }
}
