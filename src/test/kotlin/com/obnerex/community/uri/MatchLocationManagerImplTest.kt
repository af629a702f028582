/*
 * Checks how MatchLocationManagerImpl sorts URLs into Location2 kinds. It uses a
 * ManagedUrlManagerImpl over patterns set on a mutable source, with a community base of
 * /community/s/ on a local host. Relative patterns are read against that base and absolute ones as
 * given. Anything no pattern or built-in rule claims falls to the facade's default location. One
 * test serves a local community server so that a real My Domain auth config can supply SSO URLs.
 */
package com.obnerex.community.uri

import com.obnerex.community.uri.AbsoluteUrlResult.AbsoluteUrl
import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern.AbsoluteUrlPattern
import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern.RelativeUrlPattern
import com.salesforce.androidsdk.util.AuthConfigUtil
import com.salesforce.mysalesforce.facade.build.buildFacade
import communityserver.CommunityServer
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchLocationManagerImplTest {
    /**
     * Host and path only; the shared manager's base is this plus /s/.
     */
    private val community = "http://localhost:8765/community"
    private val source = MutableManagedUrlSourceImpl().apply {
        // Relative patterns sit under the base, so /help covers $community/s/help/... and /shared
        // covers $community/s/shared/....
        current = ManagedUrlPatterns(
            inAppBrowser = listOf(RelativeUrlPattern("/help")),
            externalBrowser = listOf(AbsoluteUrlPattern(URI("https://maps.example.org/"))),
            inAppSharedCookieBrowser = listOf(RelativeUrlPattern("/shared")),
        )
    }
    private val manager = MatchLocationManagerImpl(
        ManagedUrlManagerImpl(buildFacade, source, MutableStateFlow(URI("$community/s/")))
    )

    private fun url(text: String) = AbsoluteUrl(URI(text))

    @Test
    fun eachKindOfUrlIsRoutedToItsLocation() {
        // A path-only URL is made absolute against the community origin before matching:
        // /community/s/help/article becomes $community/s/help/article, which falls inside /help.
        assertEquals(Location2.Managed.InAppBrowser(url("$community/s/help/article")), manager.matchLocation("/community/s/help/article", null))
        assertEquals(Location2.Managed.ExternalBrowser(url("https://maps.example.org/place")), manager.matchLocation("https://maps.example.org/place", null))
        assertEquals(Location2.Managed.SharedCookie(url("$community/s/shared/doc")), manager.matchLocation("$community/s/shared/doc", null))
        // frontdoor.jsp is taken as FrontDoor, with no URL carried, even when it has a query.
        assertEquals(Location2.FrontDoor, manager.matchLocation("$community/secur/frontdoor.jsp?sid=1", null))
        assertEquals(Location2.Managed.Logout(URI("$community/secur/logout.jsp")), manager.matchLocation("$community/secur/logout.jsp", null))
        // A non-http scheme comes back as the raw string and is not parsed into an AbsoluteUrl.
        assertEquals(Location2.Managed.External("mailto:someone@example.org"), manager.matchLocation("mailto:someone@example.org", null))
    }

    @Test
    fun ssoUrlsOfTheAuthConfigGoThroughFrontdoor() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = CommunityServer.start(0, "stubs/communityserver/community.properties")
        try {
            val config = AuthConfigUtil.getMyDomainAuthConfig("http://localhost:${server.address.port}/community")
            assertEquals(Location2.FrontDoor, manager.matchLocation("$community/sso/saml?SAMLRequest=1", config))
            // A path under /s/ that merely names sso is not an SSO URL of the config, so it gets
            // the default location.
            assertEquals(Location2.Managed.WithinApp(url("$community/s/sso")), manager.matchLocation("$community/s/sso", config))
        } finally {
            // Stopped in finally, so a failed assertion still frees the port.
            server.stop(0)
        }
    }

    @Test
    fun unmatchedUrlsTakeTheFacadesDefaultLocation() {
        // facade.json: "urlManagement": { "defaultLocation": "WithinApp" }
        assertEquals(Location2.Managed.WithinApp(url("$community/s/topic/1")), manager.matchLocation("/community/s/topic/1", null))
        assertEquals(Location2.Managed.WithinApp(url("https://other.example.com/page")), manager.matchLocation("https://other.example.com/page", null))
    }

    @Test
    fun hostsOfTheCommunityDomainStayWithinTheApp() {
        val onDomain = ManagedUrlManagerImpl(buildFacade, MutableManagedUrlSourceImpl(), MutableStateFlow(URI("https://acme.example.com/s/")))
        assertTrue(onDomain.isStrictlyWithinApp(URI("https://www.example.com/x")))
        assertFalse(onDomain.isStrictlyWithinApp(URI("https://example.org/x")))
    }
}
