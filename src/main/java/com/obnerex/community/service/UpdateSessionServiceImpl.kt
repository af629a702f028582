/*
 * Refreshes the session either on request or on a timer, and uses the refresh time held in the
 * data store to decide whether the timer call acts. updateSessionByTimer blocks its calling thread
 * while it reads the store and refreshes.
 */
package com.obnerex.community.service

import androidx.datastore.core.DataStore
import com.obnerex.community.proto.GlobalData
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Refreshes the session and keeps the time of the last refresh in [GlobalData], so that a timer
 * refresh within [refreshIntervalMs] of it is skipped.
 */
class UpdateSessionServiceImpl(
    private val tokenRefreshService: TokenRefreshServiceImpl,
    private val data: DataStore<GlobalData>,
    private val refreshIntervalMs: Long,
) {
    suspend fun updateSession() {
        // The time is stored only after a successful refresh, so a failed one leaves the refresh
        // still due on the next timer call.
        if (tokenRefreshService.refreshToken()) {
            val nowMs = System.currentTimeMillis()
            data.updateData { it.toBuilder().setLastSessionRefreshTimeMs(nowMs).build() }
        }
    }

    /**
     * @return the milliseconds left until the next refresh is due, or 0 when it was due and ran now.
     */
    fun updateSessionByTimer(): Long = runBlocking {
        // Example: with an interval of 600000 and a refresh 400000 ms ago, 200000 is returned;
        // with one 700000 ms ago the result is -100000, so it refreshes.
        val remainingMs = refreshIntervalMs - (System.currentTimeMillis() - data.data.first().lastSessionRefreshTimeMs)
        if (remainingMs > 0) {
            remainingMs
        } else {
            updateSession()
            0L
        }
    }
}
