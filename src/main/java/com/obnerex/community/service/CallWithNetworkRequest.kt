/*
 * Sends a network request and suspends until the whole response is back, as text or as a stream.
 */
package com.obnerex.community.service

import com.obnerex.community.data.NetworkRequest
import com.obnerex.community.data.NetworkResponse

interface CallWithNetworkRequest {
    suspend fun sendSyncForString(restRequest: NetworkRequest): NetworkResponse.StringResponse
    suspend fun sendSyncForStream(restRequest: NetworkRequest): NetworkResponse.StreamResponse
}
