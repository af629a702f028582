/*
 * Runs the Salesforce SDK's RestClient against a local community server. A test SDK manager is
 * made the shared instance, and a user account with a stale access token is made current. The
 * client's requests then go through its own OkHttp client, which has to refresh the token or fail.
 * A refresh token is first obtained from the server's password grant.
 */
package com.salesforce.androidsdk.rest

import android.content.Context
import androidx.core.os.bundleOf
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import communityserver.CommunityServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RestClientTest {
    private class Sdk(context: Context) : SalesforceSDKManager(context, null, null) {
        init {
            // Made the shared instance before initNative, so code that looks the manager up
            // reaches this one.
            INSTANCE = this
            initNative(context, null, null)
        }
    }

    private val sdk = Sdk(RuntimeEnvironment.getApplication())
    /**
     * Port 0 picks a free port, which is read back into base; the server is stopped after each
     * test.
     */
    private val server = CommunityServer.start(0, "stubs/communityserver/community.properties")
    private val base = "http://localhost:${server.address.port}/community"

    @After
    fun stop() = server.stop(0)

    /**
     * The login and instance servers both point at the local server, so both requests and token
     * refreshes go there.
     */
    private fun signIn(refreshToken: String?): UserAccount {
        val account = UserAccount(
            bundleOf(
                UserAccount.AUTH_TOKEN to "stale", UserAccount.REFRESH_TOKEN to refreshToken,
                UserAccount.LOGIN_SERVER to base, UserAccount.INSTANCE_SERVER to base, UserAccount.USER_ID to "005000000000001",
            )
        )
        sdk.userAccountManager.setCurrentUser(account)
        return account
    }

    private fun refreshToken(): String {
        val request = Request.Builder().url("$base/services/oauth2/token")
            .post(FormBody.Builder().add("grant_type", "password").add("username", "alice").build()).build()
        val tokens = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        // Pulls the refresh_token value out of the JSON; !! fails the test when the response has
        // none.
        return Regex("\"refresh_token\":\"([^\"]+)\"").find(tokens)!!.groupValues[1]
    }

    @Test
    fun requestReachesTheInstanceWithTheBearerTokenRefreshedOnce() {
        val client = sdk.clientManager.peekRestClient(signIn(refreshToken()))
        val request = client.buildRequest(RestRequest(RestRequest.RestMethod.GET, ApiVersionStrings.getBaseSObjectPath() + "user/005000000000001"))

        // The relative sObject path is put under the instance server together with the API
        // version.
        assertEquals("$base/services/data/v55.0/sobjects/user/005000000000001", request.url.toString())
        // The request leaves with the stored stale token; only the call below brings in a new one.
        assertEquals("Bearer stale", request.header("Authorization"))
        val body = client.okHttpClient.newCall(request).execute().use { it.body!!.string() }
        assertEquals(true, body.contains("\"ContactId\":\"003000000000001\""))
        // The stored token has changed, so the client refreshed it with the refresh token during
        // the call.
        assertNotEquals("stale", sdk.userAccountManager.currentUser.authToken)
    }

    @Test
    fun revokedSessionAndForeignAccountFail() {
        val client = sdk.clientManager.peekRestClient(signIn("revoked"))
        val request = client.buildRequest(RestRequest(RestRequest.RestMethod.GET, ApiVersionStrings.getBaseSObjectPath()))

        // The server refuses this refresh token, and the failure surfaces from execute as
        // RefreshTokenRevokedException.
        assertThrows(RestClient.RefreshTokenRevokedException::class.java) { client.okHttpClient.newCall(request).execute() }
        assertThrows(ClientManager.AccountInfoNotFoundException::class.java) {
            // An account that carries only an unknown user id has no stored account info.
            sdk.clientManager.peekRestClient(UserAccount(bundleOf(UserAccount.USER_ID to "005000000000002")))
        }
    }
}
