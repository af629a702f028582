/*
 * Gives URL management data to callers. Every suspend read method throws
 * UnsupportedOperationException, so a caller gets an exception and never a list or pattern set.
 * The insert, delete and updateDestination methods return at once, without using urlQueries or
 * scope.
 */
package com.obnerex.community.activity

import com.obnerex.community.ailtn.data.UrlQueries
import com.obnerex.community.data.Url
import com.obnerex.community.playground.UrlManagementRepository
import com.obnerex.community.uri.ManagedUrlPatterns
import kotlinx.coroutines.CoroutineScope

class UrlManagementRepositoryImpl(
    private val urlQueries: UrlQueries,
    val scope: CoroutineScope,
) : UrlManagementRepository {

    override suspend fun getManagedUrlPatterns(): ManagedUrlPatterns {
        throw UnsupportedOperationException()
    }

    override suspend fun getByType(type: String): List<Url> {
        throw UnsupportedOperationException()
    }

    override suspend fun getAll(): List<Url> {
        throw UnsupportedOperationException()
    }

    override fun insert(value: String, destination: String) {
    }

    override fun delete(url: Url) {
    }

    override fun updateDestination(currentUrl: Url, newDestination: String) {
    }
}
