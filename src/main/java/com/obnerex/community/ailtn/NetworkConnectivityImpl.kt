/*
 * Answers connectivity questions by reading the capabilities of the active network from
 * ConnectivityManager each time connection or speed is read, and keeps a live online flag in
 * isOnline. That flag is a StateFlow started eagerly in the given scope when the object is
 * constructed. It is seeded by a synchronous capability check, then updated by a default-network
 * callback. writeLog hands the current active network to NetworkLogDetail, which reports it to the
 * console and then to App Center.
 */
package com.obnerex.community.ailtn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.awaitClose

class NetworkConnectivityImpl(
    scope: CoroutineScope,
    private val connectivityManager: ConnectivityManager
) : NetworkConnectivity {

    override val connection: NetworkConnectivity.Connection
        get() {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?: return NetworkConnectivity.Connection.NoConnection

            // Branch order decides the result when several transports are present: a network with
            // both WiFi and cellular reports WiFi.
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkConnectivity.Connection.WiFi
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkConnectivity.Connection.Cellular
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkConnectivity.Connection.Ethernet
                else -> NetworkConnectivity.Connection.Unknown
            }
        }

    override val speed: Int
        get() {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?: return 0

            // When there are no capabilities for the active network, the getter returns 0 rather
            // than failing.
            return capabilities.linkDownstreamBandwidthKbps
        }

    /**
     * Because stateIn uses SharingStarted.Eagerly, the callback is registered at construction and
     * stays registered until the scope is cancelled, when awaitClose unregisters it.
     */
    private val isOnlineFlow: StateFlow<Boolean> = callbackFlow {

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Fires for any new default network whatever its transport, so a Bluetooth-only
            // default network would later set the flag to true.
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }

            override fun onUnavailable() {
                trySend(false)
            }
        }

        connectivityManager.registerDefaultNetworkCallback(callback)

        awaitClose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }.stateIn(
        scope = scope,
        initialValue = run {
            // The starting value is true only for cellular, WiFi or Ethernet transports. For
            // example, no active network gives null capabilities and so false.
            val currentNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            currentNetwork != null &&
                    (currentNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            currentNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            currentNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        },
        started = SharingStarted.Eagerly
    )

    override val isOnline: StateFlow<Boolean>
        get() = isOnlineFlow

    override fun writeLog() {
        // Both reports are built from one capabilities snapshot taken when NetworkLogDetail is
        // constructed.
        NetworkLogDetail(connectivityManager.activeNetwork, connectivityManager)
            .toConsole()
            .toAppcenter()
    }
}
