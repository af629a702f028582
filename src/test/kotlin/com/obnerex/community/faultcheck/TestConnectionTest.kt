/*
 * Checks that testConnection tells a reply from a local community server apart as success, an HTTP
 * error with its status, or an unknown host. Each test instance starts its own server on a free
 * port and stops it after the test.
 */
package com.obnerex.community.faultcheck

import com.sun.net.httpserver.HttpServer
import communityserver.CommunityServer
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestConnectionTest {
    // A free port on localhost, so a community server already running on the facade's port is left alone.
    private val server: HttpServer = CommunityServer.start(0, "stubs/communityserver/community.properties")
    /**
     * Reads the port the server actually bound, since port 0 lets the system pick one.
     */
    private val host = "http://localhost:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun successHttpErrorAndUnknownHostAreToldApart() {
        assertEquals(TestConnectionResult.Success, testConnection(URI("$host/community/s/")))
        // The server answers but the path is no site, so the status code 404 is kept in the error.
        assertEquals(TestConnectionResult.Error.HttpError(404), testConnection(URI("$host/no-such-site/s/")))
        // A host under the .invalid top-level domain never resolves, so the lookup fails before
        // any request is sent.
        assertEquals(TestConnectionResult.Error.UnknownHost, testConnection(URI("http://no-such-host.invalid/s/")))
    }
}
