package com.obnerex.community.ailtn

import com.obnerex.community.app.GlobalServices

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach

interface NetworkConnectivity {

    enum class Connection {
        NoConnection,
        WiFi,
        Cellular,
        Ethernet,
        Unknown
    }

    val connection: Connection

    /**
     * A very rough estimate of network download speed for the current connection
     *
     * @return kilobits per second
     */
    val speed: Int

    val isOnline: StateFlow<Boolean>

    fun writeLog()
}

/**
 * Logs on every distinct isOnline value, including the initial one. Repeats of the same state are
 * not logged, because StateFlow drops equal values.
 */
fun NetworkConnectivity.logForever() {
    GlobalServices.globalCollect(isOnline.onEach { writeLog() })
}
