/*
 * Reports whether the default network can reach the internet, either on demand through isOnline or
 * as a flow through changes. The flow first emits the current state, then re-checks on every
 * capability change or loss of the default network, and drops repeated values. A network counts as
 * online only when it has both the internet and validated capabilities.
 */
package zalleren.app.webview.feature

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.content.getSystemService
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Observes default-network reachability as a Flow. */
class Connectivity(context: Context) {

    private val manager =
        context.getSystemService<ConnectivityManager>()!!

    fun isOnline(): Boolean {
        val caps = manager.getNetworkCapabilities(manager.activeNetwork)
        return caps != null && isOnline(caps)
    }

    fun changes(): Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                trySend(isOnline(caps))
            }

            override fun onLost(network: Network) {
                // A lost network has no capabilities left to inspect, so the state is re-read from
                // whatever network is active now.
                trySend(isOnline())
            }
        }
        trySend(isOnline())
        manager.registerDefaultNetworkCallback(callback)
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    private fun isOnline(caps: NetworkCapabilities) =
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
