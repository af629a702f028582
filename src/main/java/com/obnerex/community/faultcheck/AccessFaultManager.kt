/*
 * Decides whether the signed-in user can reach the REST API and reports the outcome as an
 * AccessResult. performApiAccessCheck runs on the network coroutine context and skips guests. For
 * a signed-in user it builds a GET for the base sObject path and asks UriMemoryManager whether
 * that URL had a recent success. Only if it did not is the request actually sent. setResult then
 * maps the response to a result and records success or failure for the URL, so later checks can
 * reuse it.
 */
package com.obnerex.community.faultcheck

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.data.NetworkResponse
import com.obnerex.community.model.User
import com.obnerex.community.scopes.NetworkScope
import com.obnerex.community.service.CommunityUserManager
import com.salesforce.androidsdk.rest.ApiVersionStrings
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.rest.RestRequest
import okhttp3.Request
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection

class AccessFaultManager(
    private val userManager: CommunityUserManager,
    private val logger: Logger
) {

    /**
     * Each variant reports one outcome of the check. FAIL keeps the HTTP code; every other variant
     * is a singleton.
     */
    sealed class AccessResult {
        /**
         * The API is enabled for the user
         */
        object SUCCESS : AccessResult()
        /**
         * The api enabled check was unsuccessful with the given HTTP code
         */
        data class FAIL(val code: Int) : AccessResult()
        /**
         * The user has no access to the API (HTTP 403)
         */
        object NOACCESS : AccessResult()
        /**
         * An error occurred while checking if the API is enabled for the user
         */
        object ERROR : AccessResult()
        /**
         * The API access check is not needed because the user is a guest
         */
        object UNCHECKED : AccessResult()
    }

    /**
     * Builds the probe request through the injected user manager's rest client. Any exception
     * thrown here is caught and logged by testAccessOnEndpoint.
     */
    private suspend fun buildRequest(): Request {
        val restClient = userManager.getRestClient()
        val request = RestRequest(
            RestRequest.RestMethod.GET,
            ApiVersionStrings.getBaseSObjectPath()
        )

        return restClient.buildRequest(request)
    }

    /**
     * Guests never hit the network and get UNCHECKED. Signed-in users go through
     * testAccessOnEndpoint on NetworkScope's context.
     */
    suspend fun performApiAccessCheck(): AccessResult =
        withContext(NetworkScope.coroutineContext) {
            when (userManager.user) {
                is User.LoggedIn -> testAccessOnEndpoint()
                is User.Guest -> AccessResult.UNCHECKED
            }
        }

    private suspend fun testAccessOnEndpoint(): AccessResult {
        // Stays null if building fails. Every later step must cope with a null request, which
        // always ends in ERROR.
        var request: Request? = null
        try {
            request = buildRequest()
        } catch (e: Throwable) {
            logger.w("Failed to build access test request", error = e)
        }

        return try {
            // A null request gives a null URI, for which check returns false. So a failed build
            // falls through to the null branch below rather than to SUCCESS.
            if (GlobalServices.uriMemoryManager.check(request?.url?.toUri())) {
                AccessResult.SUCCESS
            } else {
                val client = GlobalServices.userManager.getRestClient()
                if (request == null) {
                    logger.e("Error testing API access, client was null")
                    // Passing a null response makes setResult log and return ERROR without
                    // remembering anything.
                    setResult(request, null)
                } else {
                    setResult(
                        request,
                        GlobalServices.okHttpRestService
                            .withClient(client.okHttpClient)
                            .sendSyncForString(request)
                    )
                }
            }
        } catch (e: ClientManager.AccountInfoNotFoundException) {
            // The request is still passed on, but because the response is null the result is ERROR
            // and no URL is recorded.
            logger.e("Error testing API access: user logging out", error = e)
            setResult(request, null)
        } catch (e: Throwable) {
            logger.e("Error testing API access", error = e)
            setResult(null, null)
        }
    }

    /**
     * A null response means the check could not be completed and gives ERROR. Otherwise the
     * response's successful flag picks the branch. Example: a failed response with httpCode 403
     * gives NOACCESS, and one with 500 gives FAIL(500). Both are recorded as failures when the
     * request is known.
     */
    fun setResult(
        request: Request? = null,
        response: NetworkResponse?
    ): AccessResult {
        // The elvis operator returns ERROR straight out of the function when the response is null,
        // so the branches below always see a non-null response.
        return when (response?.successful ?: return AccessResult.ERROR.also {
            logger.e("Unable to test API access")
        }) {
            true -> {
                logger.i("API enabled check successful.")
                // Recording success lets later calls skip the network while UriMemoryManager still
                // treats the entry as fresh.
                request?.url?.toUri()?.also { url ->
                    GlobalServices.uriMemoryManager.remember(url, true)
                }
                AccessResult.SUCCESS
            }
            false -> {
                val error = response.httpCode
                logger.e("API enabled check failed with error: $error")
                request?.url?.toUri()?.also { url ->
                    GlobalServices.uriMemoryManager.remember(url, false)
                }
                when (error) {
                    HttpURLConnection.HTTP_FORBIDDEN -> AccessResult.NOACCESS
                    else -> AccessResult.FAIL(error)
                }
            }
        }
    }
}
