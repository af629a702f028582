/*
 * Like CallWithNetworkRequest, but generic over the request type an implementation accepts.
 */
package com.obnerex.community.service

import com.obnerex.community.data.NetworkResponse

interface RestCall<T> {
    suspend fun sendSyncForString(restRequest: T): NetworkResponse.StringResponse
    suspend fun sendSyncForStream(restRequest: T): NetworkResponse.StreamResponse
}
