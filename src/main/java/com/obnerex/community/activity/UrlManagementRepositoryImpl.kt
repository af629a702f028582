package com.obnerex.community.activity

import com.obnerex.community.ailtn.data.UrlQueries
import com.obnerex.community.data.Url
import com.obnerex.community.playground.UrlManagementRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

class UrlManagementRepositoryImpl(
    private val urlQueries: UrlQueries,
    val scope: CoroutineScope,
) : UrlManagementRepository {

    override suspend fun getManagedUrlPatterns(): Flow<List<Url>> {
        throw UnsupportedOperationException()
    }

    override suspend fun getByType(type: String): Url {
        throw UnsupportedOperationException()
    }

    override suspend fun getAll(): Flow<List<Url>> {
        throw UnsupportedOperationException()
    }

    override fun insert(value: String, destination: String) {
    }

    override fun delete(url: Url) {
    }

    override fun updateDestination(currentUrl: Url, newDestination: String) {
    }
}
