/*
 * Watches the device's default network and reports it to `onStateChange` as a `NetworkStatus`,
 * always on the main looper. `start` looks up the `ConnectivityManager`, marks the monitor
 * registered under `lock`, pushes the current state and then registers `NetworkStateCallback`.
 * Every path, whether the initial read or a system callback, goes through `updateState`, which
 * drops repeats of `lastState`. `stop` clears the shared state under the lock and unregisters
 * outside it.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import app.crypto2.StringFogHolder

class NetworkStateMonitor {
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val networkCallback = NetworkStateCallback()

    private var connectivityManager: ConnectivityManager? = null
    private var registered = false
    private var lastState: NetworkStatus? = null

    var onStateChange: ((NetworkStatus) -> Unit)? = null

    fun start(context: Context) {
        val appContext = context.applicationContext
        // The service name comes from `StringFogHolder` at runtime. The safe cast means a null or
        // non-`ConnectivityManager` result takes the early-return branch below.
        val manager = appContext.getSystemService(
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(24, -28, 90, 1, -76, 18, 25, 80, 13, -30, 64, 22),
                byteArrayOf(123, -117, 52, 111, -47, 113, 109, 57)
            )
        ) as? ConnectivityManager
        if (manager == null) {
            // This posts `NONE` directly rather than through `updateState`, because `registered`
            // is still false and `updateState` would drop it. It is not deduplicated.
            mainHandler.post { onStateChange?.invoke(NetworkStatus.NONE) }
            return
        }

        synchronized(lock) {
            // A second `start` while registered returns here, so the callback is never registered
            // twice.
            if (registered) {
                return
            }
            connectivityManager = manager
            registered = true
        }

        // The current state is emitted before the callback is registered, so a listener gets a
        // value even if the system never calls back.
        updateState(currentState())
        runCatching {
            manager.registerDefaultNetworkCallback(networkCallback)
        }.onFailure {
            // Registration failure is swallowed, and `registered` stays true. Because
            // `updateState` skips a state equal to `lastState`, this re-read posts only if the
            // network changed in between.
            updateState(currentState())
        }
    }

    fun stop() {
        val manager: ConnectivityManager?
        synchronized(lock) {
            if (!registered) {
                return
            }
            registered = false
            manager = connectivityManager
            connectivityManager = null
            // Clearing `lastState` makes the next `start` report the state again, even if it is
            // unchanged.
            lastState = null
        }
        runCatching {
            manager?.unregisterNetworkCallback(networkCallback)
        }
    }

    fun currentState(): NetworkStatus {
        // Only the manager reference is read under the lock. The platform queries run outside it,
        // and an unregistered monitor yields `NONE`.
        val manager = synchronized(lock) { connectivityManager } ?: return NetworkStatus.NONE
        val network = manager.activeNetwork
        // With no active network the capabilities can be null, which `stateFromCapabilities` maps
        // to `UNAVAILABLE`.
        val capabilities = manager.getNetworkCapabilities(network)
        return stateFromCapabilities(capabilities)
    }

    fun updateState(state: NetworkStatus) {
        val callback: ((NetworkStatus) -> Unit)?
        synchronized(lock) {
            if (!registered) {
                return
            }
            if (lastState == state) {
                return
            }
            lastState = state
            // The listener is captured under the lock, so the posted runnable uses the listener
            // set at the moment the state was accepted.
            callback = onStateChange
        }
        mainHandler.post { callback?.invoke(state) }
    }

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // `onAvailable` and `onLost` ignore the `network` argument and re-query the active
            // default network instead.
            updateState(currentState())
        }

        override fun onLost(network: Network) {
            updateState(currentState())
        }

        override fun onUnavailable() {
            updateState(NetworkStatus.UNAVAILABLE)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            updateState(stateFromCapabilities(networkCapabilities))
        }
    }

    companion object {
        @JvmStatic
        fun stateFromCapabilities(capabilities: NetworkCapabilities?): NetworkStatus {
            if (capabilities == null) {
                return NetworkStatus.UNAVAILABLE
            }
            val wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            val ethernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            val cellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            return when {
                // Ethernet counts as `WIFI`, and Wi-Fi or Ethernet wins over cellular. For
                // example, capabilities with both Wi-Fi and cellular transports give `WIFI`, while
                // capabilities with neither give `NONE`.
                wifi || ethernet -> NetworkStatus.WIFI
                cellular -> NetworkStatus.CELLULAR
                else -> NetworkStatus.NONE
            }
        }
    }
}
