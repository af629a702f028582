/*
 * Captures one network's capabilities when constructed and reports them as string key/value pairs,
 * to the app logger and to App Center Analytics. Both report methods rebuild the same map from the
 * stored snapshot and return this, so they can be chained as writeLog does. Keys are the companion
 * constants. Values are "true"/"false" or numbers rendered as text. Some keys are added only on
 * newer API levels, so the set of keys varies by device.
 */
package com.obnerex.community.ailtn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

import com.microsoft.appcenter.analytics.Analytics
import com.obnerex.community.app.GlobalServices

class NetworkLogDetail(network: Network?, connectivityManager: ConnectivityManager) {

    companion object {
        const val NETWORK_DETAILS = "Network Details"
        const val VALIDATED_NETWORK = "ValidatedNetwork"
        const val TRUSTED_NETWORK = "TrustedNetwork"
        const val CONGESTED_NETWORK = "NetworkCongested"
        const val INTERNET_CAPABLE = "InternetCapable"
        const val SIGNAL_STRENGTH = "SignalStrength"
        const val DOWNSTREAM_BANDWIDTH = "DownstreamBandwidthKbps"
        const val UPSTREAM_BANDWIDTH = "UpstreamBandwidthKbps"
        const val BLUETOOTH = "Bluetooth"
        const val ETHERNET = "Ethernet"
        const val CELLULAR = "Cellular"
        const val WIFI = "Wifi"
        const val VPN = "VPN"
        const val ENTERPRISE_NETWORK = "EnterpriseNetwork"
    }

    /**
     * Read once here, so later reports describe the network as it was at construction. It is null
     * when the manager has no capabilities for the network.
     */
    private val capabilities = connectivityManager.getNetworkCapabilities(network)

    /**
     * Prints out the details of the network capabilities to the console
     */
    fun toConsole(): NetworkLogDetail {
        // Any exception while building or writing the text is caught and logged at info level
        // instead. toAppcenter has no such guard.
        runCatching {
            val node = toNode()
            val logBuilder = StringBuffer().apply {
                appendLine(NETWORK_DETAILS)
                // mutableMapOf keeps insertion order, so lines follow the put order in toNode,
                // e.g. "ValidatedNetwork : true" first.
                node.keys.forEach { key ->
                    appendLine("$key : ${node[key]}")
                }
            }

            GlobalServices.logger
                .i(logBuilder.toString())
        }.getOrElse {
            GlobalServices.logger
                .i("Error logging network state", it)
        }

        return this
    }

    /**
     * Logs analytics about the network to appcenter
     */
    fun toAppcenter(): NetworkLogDetail {
        val node = toNode()

        // toNode always puts at least eight entries, so the event is sent on every call.
        if (node.isNotEmpty()) {
            Analytics.trackEvent(NETWORK_DETAILS, node)
        }

        return this
    }

    private fun toNode(): Map<String, String> {
        return mutableMapOf<String, String>().apply {
            // Without capabilities only these eight flags are sent, all "false"; bandwidth, signal
            // strength, congestion and enterprise keys are absent.
            if (capabilities == null) {
                put(VALIDATED_NETWORK, "false")
                put(TRUSTED_NETWORK, "false")
                put(INTERNET_CAPABLE, "false")
                put(BLUETOOTH, "false")
                put(ETHERNET, "false")
                put(CELLULAR, "false")
                put(WIFI, "false")
                put(VPN, "false")
            } else {
                put(VALIDATED_NETWORK, capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).toString())
                put(TRUSTED_NETWORK, capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED).toString())
                put(INTERNET_CAPABLE, capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).toString())

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // signalStrength is read only from Android Q (API 29) onward.
                    put(SIGNAL_STRENGTH, capabilities.signalStrength.toString())
                }

                put(DOWNSTREAM_BANDWIDTH, capabilities.linkDownstreamBandwidthKbps.toString())
                put(UPSTREAM_BANDWIDTH, capabilities.linkUpstreamBandwidthKbps.toString())

                put(BLUETOOTH, capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH).toString())
                put(ETHERNET, capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET).toString())
                put(CELLULAR, capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR).toString())
                put(WIFI, capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI).toString())
                put(VPN, capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN).toString())

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Negated so the key reads as "congested": a network lacking NOT_CONGESTED
                    // reports "true".
                    put(CONGESTED_NETWORK, (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)).toString())
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The enterprise capability is queried only on Android S (API 31) and later.
                    put(ENTERPRISE_NETWORK, capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_ENTERPRISE).toString())
                }
            }
        }
    }
}
