/*
 * Keeps a per-URI record of the last connectivity outcome in NetworkCheckQueries, so callers can
 * skip a probe when a success is recent. check is true only for a stored success younger than
 * lastCheckBuffer, which is 30 minutes by default. A recorded failure always makes check return
 * false. remember stores outcomes and forget deletes every record.
 */
package com.obnerex.community.faultcheck

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.NetworkCheck
import com.obnerex.community.network.data.NetworkCheckQueries
import java.net.URI
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Helper class for remembering if a URI is connectable or not
 */
class UriMemoryManager(
    private val networkQueries: NetworkCheckQueries,
    private val lastCheckBuffer: Long = TimeUnit.MINUTES.toMillis(30L)
) {

    /**
     * A null URI is never treated as cached.
     */
    fun check(url: URI?): Boolean {
        return when (url) {
            null -> false
            else -> check(selectNetworkResult(url))
        }
    }

    /**
     * The timestamp is taken at the moment of recording, so freshness runs from this call.
     */
    fun remember(url: URI, successful: Boolean) {
        networkQueries.insert(
            url = url.toString(),
            lastUpdated = Instant.now().toEpochMilli(),
            successful = successful
        )
    }

    fun forget() {
        networkQueries.removeAll()
    }

    /**
     * If no row exists, a placeholder row with lastUpdated 0 and successful false is inserted and
     * read back inside one transaction. The caller therefore always gets a row, which check treats
     * as not cached.
     */
    private fun selectNetworkResult(url: URI): NetworkCheck? {
        return networkQueries.select(url.toString()).executeAsOneOrNull()
            ?: networkQueries.transactionWithResult {
                networkQueries.insert(
                    url = url.toString(),
                    lastUpdated = 0L,
                    successful = false
                )
                networkQueries.select(url.toString()).executeAsOne()
            }
    }

    private fun check(check: NetworkCheck?): Boolean {
        return when {
            (check != null && !check.successful) -> {
                false
            }
            else -> {
                // Example: a success stored at 10:00 with the 30-minute buffer stays fresh until
                // 10:30, so a check at 10:20 returns true and one at 10:31 returns false.
                val freshCheck = Instant.ofEpochMilli(
                    (check?.lastUpdated ?: 0L) + lastCheckBuffer
                ).isAfter(Instant.now())
                if (freshCheck) {
                    GlobalServices.logger.i("NetworkCacheCheck: ${check?.url} is still fresh")
                } else {
                    GlobalServices.logger.i("NetworkCacheCheck: ${check?.url} is stale")
                }

                freshCheck
            }
        }
    }
}
