package app.core.receiver

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Callback for network connectivity change(App needs ACCESS_NETWORK_STATE permission).
 * @param [networkMonitor] Reference to NetworkMonitor class owner.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class ConnectivityCallback(private val networkMonitor: NetworkMonitor) : ConnectivityManager.NetworkCallback() {

    /**
     * Called when new network is available.
     */
    override fun onAvailable(network: Network) {
        // The network argument is ignored. State is re-derived from the active network instead.
        NetworkMonitor.refreshState(networkMonitor)
    }

    /**
     * Called when network is lost.
     */
    override fun onLost(network: Network) {
        // Losing a network that is not the active one may still report connected, because the
        // recheck looks only at the active network.
        NetworkMonitor.refreshState(networkMonitor)
    }
}
