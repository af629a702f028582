/*
 * Scans the map's entries in order on every lookup, so when keys differ only by case the first one
 * iterated wins.
 */
package com.obnerex.community.sdk

/**
 * Looks up a key of [map] with its case ignored.
 */
class CaselessMapSearch(private val map: Map<String, String>) {
    fun search(name: String): String? = map.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
