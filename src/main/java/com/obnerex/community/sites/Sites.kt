/*
 * Declares flow-based read access to sites, plus a helper that narrows a site-list flow to one
 * site.
 */
package com.obnerex.community.sites

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/**
 * The stored sites, kept up to date as the sites table changes.
 */
interface Sites {
    /** The active site, or null while none is active. */
    val active: StateFlow<Site?>

    /**
     * Pair it with withId to follow one site; ids are compared exactly, and if ids repeat the
     * first match wins.
     */
    fun allSites(): Flow<List<Site>>
}

/**
 * Each list mapped to its site with the given id, or null when the list has none.
 */
fun Flow<List<Site>>.withId(id: String): Flow<Site?> = map { sites -> sites.firstOrNull { it.id == id } }
