/*
 * Checks that the enhanced-domain manager moves the active site when the community's page lands on
 * another domain. The RedirectingWebView shadow replaces every WebView's loadUrl so a test can
 * choose where the page ends up, then calls the client's onPageFinished at once. updateActiveSite
 * runs the manager's suspend call on a worker thread while the test thread pumps the main looper
 * until a result is set.
 */
package com.obnerex.community.enhanceddomain

import android.webkit.WebView
import com.obnerex.community.activity.pumpUntil
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.service.AppServices
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** A web view that lands where the community's server redirects it: to [landing] when one is set. */
@Implements(WebView::class)
class RedirectingWebView : ShadowWebView() {
    @RealObject
    lateinit var webView: WebView

    @Implementation
    override fun loadUrl(url: String) {
        // With landing set, the given URL is dropped and the view records landing as its URL, as a
        // server redirect would leave it.
        super.loadUrl(landing ?: url)
        // The finished callback gets the view's current URL, which is landing when set, so the
        // client sees where the load ended.
        webViewClient.onPageFinished(webView, webView.url)
    }

    companion object {
        /**
         * Shared by all web views in the process; updateActiveSite always sets it first, so each
         * call sees the landing it asked for.
         */
        var landing: String? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RedirectingWebView::class])
class EnhancedDomainManagerTest {

    private fun updateActiveSite(landing: String?): Boolean {
        RedirectingWebView.landing = landing
        var moved: Boolean? = null
        // runBlocking on this thread would stop pumpUntil from pumping the main looper, so the
        // call runs on a worker thread and publishes its result in moved.
        thread { moved = runBlocking { GlobalServices.enhancedDomainManager.updateActiveSite(RuntimeEnvironment.getApplication()) } }
        return pumpUntil { moved }
    }

    private fun activeUrl() = runBlocking { AppServices.sites.active.first() }?.url

    @Test
    fun aCommunityRedirectedToAnotherDomainMovesTheActiveSiteThere() {
        // With no redirect the page stays on the stored site, so nothing moves and the active URL
        // keeps the site root.
        assertEquals(false, updateActiveSite(landing = null))
        assertEquals("http://localhost:8765/community/s/", activeUrl())

        // A landing on another host makes the manager return true and store the landing URL as the
        // active site's URL.
        assertEquals(true, updateActiveSite(landing = "http://obnerex.my.localhost:8765/community/s/"))
        assertEquals("http://obnerex.my.localhost:8765/community/s/", activeUrl())
    }
}
