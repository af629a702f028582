package com.obnerex.community.data

/**
 * A REST request as OkHttpRestService sends it: body and media type are optional.
 */
data class NetworkRequest(
    val method: String,
    val headers: Map<String, String>,
    val path: String,
    val body: String? = null,
    val mediaType: String? = null
)
