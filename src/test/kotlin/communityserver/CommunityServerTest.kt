/*
 * Checks the local community server over HTTP: the password grant signs in known users, and record
 * reads require their bearer token.
 */
package communityserver

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class CommunityServerTest {
    /**
     * Port 0 picks a free port; the server is stopped after each test.
     */
    private val server = CommunityServer.start(0, "stubs/communityserver/community.properties")
    private val base = "http://localhost:${server.address.port}/community"

    @After
    fun stop() = server.stop(0)

    /**
     * Pairs the status code with the body text and closes the response.
     */
    private fun call(request: Request) = OkHttpClient().newCall(request).execute().use { it.code to it.body!!.string() }

    private fun signIn(username: String) = call(
        Request.Builder().url("$base/services/oauth2/token")
            .post(FormBody.Builder().add("grant_type", "password").add("username", username).build()).build()
    )

    @Test
    fun answersARecordOfItsDataFileToASignedInUserOnly() {
        // An unknown user gets 400.
        assertEquals(400, signIn("mallory").first)
        val token = Regex("\"access_token\":\"([^\"]+)\"").find(signIn("alice").second)!!.groupValues[1]
        val record = Request.Builder().url("$base/services/data/v55.0/sobjects/ContentVersion/068000000000001?fields=Title")

        // Without the bearer token, the record read returns 401.
        assertEquals(401, call(record.build()).first)
        assertEquals(
            200 to """{"attributes":{"type":"ContentVersion"},"Id":"068000000000001","Title":"Quarterly report"}""",
            call(record.header("Authorization", "Bearer $token").build())
        )
    }
}
