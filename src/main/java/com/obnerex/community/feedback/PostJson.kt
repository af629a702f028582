/*
 * Posts an UploadRequest as JSON with OkHttp. The caller's block builds the request, the shared
 * mapper encodes it into an object whose jobs array carries it, and the result is sent to url.
 */
package com.obnerex.community.feedback

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.mapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Runs the block and the blocking call on the IO dispatcher. Any failure, including one thrown by
 * the block, is logged and rethrown.
 */
suspend fun OkHttpClient.postJson(url: String, block: suspend () -> UploadRequest): Response = withContext(Dispatchers.IO) {
    try {
        val req = block.invoke()
        val json = buildJsonObject {
            // The array always holds two entries: the managed error first, then its attachment.
            putJsonArray("jobs") {
                add(mapper.encodeToJsonElement(req.managedError))
                add(mapper.encodeToJsonElement(req.errorAttachment))
            }
        }.toString()
        val request = Request.Builder()
                .url(url)
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
        // This call blocks. The caller owns the returned Response and must close it.
        newCall(request).execute()
    } catch (t: Throwable) {
        // Logged at info level. Every throwable, cancellation included, still reaches the caller.
        GlobalServices.logger.i("Failed to postJson", t)
        throw t
    }
}
