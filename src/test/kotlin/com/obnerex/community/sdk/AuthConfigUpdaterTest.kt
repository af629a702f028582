/*
 * Checks that the auth config updater fetches the My Domain auth config from a community server on
 * the facade's port and keeps it as its current value.
 */
package com.obnerex.community.sdk

import com.obnerex.community.app.GlobalServices
import communityserver.CommunityServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthConfigUpdaterTest {

    @Test
    fun theMyDomainAuthConfigIsFetchedForTheActiveSite() {
        // The server must bind port 8765, the port of the active site's URL; finally stops it even
        // when an assertion fails.
        val server = CommunityServer.start(8765, "stubs/communityserver/community.properties")
        try {
            val config = runBlocking { GlobalServices.authConfigUpdater.update() }
            assertEquals(config, GlobalServices.authConfigUpdater.authConfig.value)
            // The SSO URL list comes from the server's config for the active site's community.
            assertEquals(listOf("http://localhost:8765/community/sso/saml"), config.ssoUrls)
        } finally {
            server.stop(0)
        }
    }
}
