/*
 * Checks how community URLs with an /s/ segment map to their login and community forms. It also
 * checks that the built facade exposes community and sandbox servers.
 */
package com.meltafen.facade.extensions

import com.salesforce.mysalesforce.facade.build.buildFacade
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.servers.Server
import java.net.URI
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {

    @Test
    fun slashSCommunityUrlsMapBetweenLoginAndCommunity() {
        val page = URI("https://example.com/forum/s/topic/1")
        // The login form drops /s/ and everything after it, while the community form keeps the
        // path up to and including s/.
        assertEquals(URI("https://example.com/forum"), page.toLogin(true))
        assertEquals(URI("https://example.com/forum/s/"), page.toCommunity(true))
        // With the flag false, the URL is left as it is.
        assertEquals(URI("https://example.com/forum/"), URI("https://example.com/forum/").toCommunity(false))
    }

    @Test
    fun trailingSlashSOverridesTheFlag() {
        val server = Server("x", URL("https://example.com/forum/s/"), false, false)
        // A URL that already ends in /s/ is resolved as having it, even though both flags passed
        // are false.
        assertEquals(URL("https://example.com/forum/s/"), server.resolvedUrl.url)
        assertEquals(true, server.resolvedUrl.hasSlashS)
    }

    @Test
    fun facadeGivesCommunityAndSandboxServers() {
        val publisher = buildFacade.buildTypeX as BuildTypeX.Publisher
        assertEquals("http://localhost:8765/community/s/", publisher.communityServer.url.toString())
        assertEquals("http://localhost:8765/sandbox/s/", publisher.sandboxServer!!.url.toString())
    }
}
