/*
 * Declares storage for managed URLs: suspending reads of all entries, entries filtered by type,
 * and URL patterns, plus non-suspending insert, update and delete.
 */
package com.obnerex.community.playground

import com.obnerex.community.data.Url
import com.obnerex.community.uri.ManagedUrlPatterns

interface UrlManagementRepository {
    suspend fun getAll(): List<Url>
    suspend fun getByType(type: String): List<Url>
    suspend fun getManagedUrlPatterns(): ManagedUrlPatterns
    fun insert(value: String, destination: String)
    fun updateDestination(currentUrl: Url, newDestination: String)
    fun delete(url: Url)
}
