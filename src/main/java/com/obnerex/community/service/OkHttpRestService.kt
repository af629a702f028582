/*
 * Turns NetworkRequest values into OkHttp Requests, runs them synchronously on the background
 * coroutine context and wraps the results as string or stream NetworkResponses. withClient must be
 * called before any send, because client is lateinit and handleSend reads it. The NetworkRequest
 * overloads build a Request and then call the Request overloads, which go through sendSync and
 * handleSend. Exceptions are not thrown to the caller; each one becomes a failed response with
 * code 500.
 */
package com.obnerex.community.service

import com.obnerex.community.data.Logger
import com.obnerex.community.data.NetworkRequest
import com.obnerex.community.data.NetworkResponse
import com.obnerex.community.scopes.BackgroundScope
import com.salesforce.androidsdk.rest.RestClient
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.headersOf
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection

class OkHttpRestService(
    private val logger: Logger,
    private val updater: () -> Unit
) : RestWithClient<OkHttpClient>, CallWithNetworkRequest, RestCall<Request> {

    /**
     * Set only by withClient; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var client: OkHttpClient

    /**
     * Returns this so that construction and client setup can be chained.
     */
    override fun withClient(client: OkHttpClient): OkHttpRestService {
        this.client = client
        return this
    }

    override suspend fun sendSyncForString(restRequest: NetworkRequest): NetworkResponse.StringResponse =
        try {
            // Errors raised while building the request, such as an invalid URL, are caught here
            // and become a failed string response.
            sendSyncForString(requestBuilder(restRequest))
        } catch (throwable: Throwable) {
            failedStringResponse(throwable)
        }

    override suspend fun sendSyncForStream(restRequest: NetworkRequest): NetworkResponse.StreamResponse =
        try {
            sendSyncForStream(requestBuilder(restRequest))
        } catch (throwable: Throwable) {
            failedStreamResponse(throwable)
        }

    override suspend fun sendSyncForString(restRequest: Request): NetworkResponse.StringResponse =
        sendSync(restRequest)

    override suspend fun sendSyncForStream(restRequest: Request): NetworkResponse.StreamResponse =
        sendSync(restRequest)

    fun requestBuilder(request: NetworkRequest): Request {
        var requestBody: RequestBody? = null
        request.body?.let {
            // toMediaTypeOrNull gives null for a missing or unparsable type, so the body is then
            // sent without a content type.
            requestBody = it.toRequestBody(request.mediaType?.toMediaTypeOrNull())
        }
        // Flattened name/value pairs
        val headers = mutableListOf<String>()
        // Headers with empty values are dropped; for example, {Accept: json, X: ""} flattens to
        // [Accept, json], which headersOf reads as name/value pairs.
        request.headers.keys.forEach { key ->
            request.headers[key]?.let { value ->
                if (value.isNotEmpty()) {
                    headers.add(key)
                    headers.add(value)
                }
            }
        }

        return Request.Builder()
            .url(request.path)
            .method(method = request.method, body = requestBody)
            .headers(headersOf(*headers.toTypedArray()))
            .build()
    }

    // The response class name tells handleSend which kind of response to build
    private suspend inline fun <reified T : NetworkResponse> sendSync(restRequest: Request): T =
        withContext(BackgroundScope.coroutineContext) {
            handleSend(T::class.java.canonicalName ?: "", restRequest) as T
        }

    private fun handleSend(type: String, restRequest: Request): NetworkResponse =
        try {
            // execute blocks the calling thread, which is why sendSync switches to the background
            // context first.
            val response = client.newCall(restRequest).execute()
            val code = response.code
            val success = response.isSuccessful
            logger.i("sendSync with return type $type success: $success")
            when (type) {
                NetworkResponse.STRING_TYPE -> NetworkResponse.StringResponse(
                    code,
                    null,
                    success,
                    response.body?.string().orEmpty()
                )
                NetworkResponse.STREAM_TYPE -> NetworkResponse.StreamResponse(
                    code,
                    null,
                    success,
                    response.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
                )
                else -> NetworkResponse.StringResponse(code, null, success, "")
            }
        } catch (err: RestClient.RefreshTokenRevokedException) {
            // A revoked refresh token is logged without the exception and otherwise handled like
            // any other failure.
            logger.w("Refresh token failed")
            failedResponse(type, err)
        } catch (err: Throwable) {
            logger.w("sendSync with return type $type failed", err)
            failedResponse(type, err)
        }

    /**
     * Chooses the failure shape from the same type string, so a caller expecting a stream still
     * gets a StreamResponse.
     */
    private fun failedResponse(type: String, err: Throwable) =
        if (type == NetworkResponse.STREAM_TYPE) failedStreamResponse(err) else failedStringResponse(err)

    private fun failedStringResponse(err: Throwable) =
        NetworkResponse.StringResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, err, false, "")

    private fun failedStreamResponse(err: Throwable) =
        NetworkResponse.StreamResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, err, false, ByteArrayInputStream(ByteArray(0)))

    /**
     * Runs the updater lambda that was passed in at construction.
     */
    override fun updateRestClient() = updater()
}
