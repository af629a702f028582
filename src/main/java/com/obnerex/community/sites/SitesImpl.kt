/*
 * Backs both site views with SQLDelight queries and their change listeners. active is a state flow
 * kept up to date by one listener held for the object's lifetime. allSites builds a new query and
 * listener for each collector and removes them when that collection ends.
 */
package com.obnerex.community.sites

import com.obnerex.community.sites.data.SiteQueries
import com.squareup.sqldelight.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow

class SitesImpl(private val siteQueries: SiteQueries) : Sites {

    /**
     * One query object is kept, so the same instance both runs and carries the listener.
     */
    private val activeQuery = siteQueries.selectActive()

    /**
     * Read once when built, then again each time a write to the sites table commits.
     */
    override val active: StateFlow<Site?> = MutableStateFlow(activeQuery.executeAsOneOrNull()?.asSite()).also { flow ->
        activeQuery.addListener(object : Query.Listener {
            override fun queryResultsChanged() {
                // Runs the query again on the notifying thread; executeAsOneOrNull throws if more
                // than one row comes back.
                flow.value = activeQuery.executeAsOneOrNull()?.asSite()
            }
        })
    }

    /**
     * Emits every site now and again after each change, until the collector stops.
     */
    override fun allSites(): Flow<List<Site>> = callbackFlow {
        val query = siteQueries.selectAll()
        val listener = object : Query.Listener {
            override fun queryResultsChanged() {
                // trySend cannot suspend inside the listener, so if the channel cannot take the
                // list, this update is dropped.
                trySend(query.executeAsList().map { it.asSite() })
            }
        }
        // The listener is added before the first read, so a change between the two is not missed.
        query.addListener(listener)
        send(query.executeAsList().map { it.asSite() })
        // Keeps the flow open until the collector cancels, then detaches the listener.
        awaitClose { query.removeListener(listener) }
    }
}
