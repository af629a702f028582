/*
 * Helpers for download calls. get is a typed request over CallWithNetworkRequest that turns every
 * failure into onError plus null. doIfSuccess runs a block only on a non-null result.
 * withActiveSiteUrl builds the request's REST URL on the active site.
 */
package com.obnerex.community.downloads

import com.obnerex.community.app.mapper
import com.obnerex.community.data.NetworkRequest
import com.obnerex.community.service.CallWithNetworkRequest
import com.obnerex.community.sites.Sites
import com.obnerex.community.uri.withoutSlashS
import com.salesforce.androidsdk.rest.RestRequest
import java.net.URI

enum class CacheStrategy {
    /** Always ask the server; nothing is read from or kept in a cache. */
    Ignore
}

class CallFailedException(val msg: String?) : Exception(msg)

/**
 * Sends the request and decodes a successful response body as T. A failed call (as a
 * CallFailedException carrying the response body or the error's message) or a body that does not
 * decode goes to onError and gives null.
 */
internal suspend inline fun <reified T> CallWithNetworkRequest.get(
    cacheStrategy: CacheStrategy,
    networkRequest: NetworkRequest,
    onError: (Throwable) -> Unit
): T? {
    val response = sendSyncForString(networkRequest)
    return try {
        // The error's message wins over the body; when there is neither, the exception's message
        // is null.
        if (!response.successful) throw CallFailedException(response.error?.message ?: response.data)
        mapper.decodeFromString<T>(response.data)
    } catch (e: Throwable) {
        onError(e)
        null
    }
}

/**
 * Returns the value unchanged, so the call can be chained after get; null skips the block.
 */
internal inline fun <T> T?.doIfSuccess(block: (T) -> Unit): T? {
    if (this != null) block(this)
    return this
}

/**
 * The request's REST path on the active site without its /s, e.g. "https://host/community/s/" and
 * "/services/data/v55.0/sobjects/..." give "https://host/community/services/data/v55.0/sobjects/...".
 */
internal fun withActiveSiteUrl(request: RestRequest, sites: Sites): String =
    URI(requireNotNull(sites.active.value) { "No active site" }.url).withoutSlashS.toString().trimEnd('/') + request.path
