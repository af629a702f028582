/*
 * Models a network result as one of two sealed variants, a text body or a possibly null stream,
 * each carrying an HTTP code, an error and a success flag.
 */
package com.obnerex.community.data

import java.io.InputStream

/**
 * The private constructor keeps the nested classes as the only subclasses, so a when over
 * NetworkResponse can be exhaustive.
 */
sealed class NetworkResponse private constructor(
    val httpCode: Int,
    val error: Throwable?,
    val successful: Boolean
) {
    /**
     * The subclass fields repeat the base values under other names, so code and httpCode always
     * read the same number.
     */
    data class StringResponse(
        val code: Int,
        val err: Throwable?,
        val success: Boolean,
        val data: String
    ) : NetworkResponse(code, err, success)

    data class StreamResponse(
        val code: Int,
        val err: Throwable?,
        val success: Boolean,
        val data: InputStream?
    ) : NetworkResponse(code, err, success)

    companion object {
        /**
         * Canonical names use dots for nesting, e.g.
         * com.obnerex.community.data.NetworkResponse.StringResponse.
         */
        val STRING_TYPE = StringResponse::class.java.canonicalName
        val STREAM_TYPE = StreamResponse::class.java.canonicalName
    }
}
