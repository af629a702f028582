package com.obnerex.community.enhanceddomain

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.meltafen.facade.extensions.toCommunity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.uri.hasSlashS
import com.obnerex.community.uri.isTest
import com.salesforce.androidsdk.util.AuthConfigUtil
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Implementation of [EnhancedDomainManager]
 */
class EnhancedDomainManagerImpl : EnhancedDomainManager {

    /**
     * Tracks the current domain type. Calling [testDomainIfNeeded]
     * will test and update this variable. If it is considered untested,
     * it can be tested again.
     */
    internal var domainType: DomainState = DomainState.Untested
        private set

    private val shouldTestForEnhancedDomain: Boolean
        get() = domainType == DomainState.Untested

    private fun reset() {
        domainType = DomainState.Untested
    }

    /**
     * [EnhancedDomainManager.testDomainIfNeeded]
     *
     * This method uses the following process:
     * 1. It tests whether we should test the domain via [shouldTestForEnhancedDomain]. If it has been
     * tested already or a test is in progress it will not test again.
     * 2. [testDomain] is called and the coroutine for this method is suspended
     * until the test is complete.
     * 3. The test state is cached and returned.
     */
    override suspend fun testDomainIfNeeded(
        context: Context,
        url: URI?,
    ): DomainState {
        // While a test is running this returns Testing.
        if (!shouldTestForEnhancedDomain) return domainType
        val community = url ?: withContext(BackgroundScope.coroutineContext) { fetchDomainUrl() }
        testDomain(context, community)
        return domainType
    }

    override suspend fun testUrl(context: Context, url: URI): URI {
        // Does not touch the cached domainType.
        val domainState = testDomain(context, url, shouldCache = false)
        return if (domainState is DomainState.RedirectedDomain) domainState.domainUrl else url
    }

    override suspend fun updateActiveSite(context: Context): Boolean {
        val activeSite = AppServices.sites.active.filterNotNull().first()
        val url = URI(activeSite.url)
        val domainState = testDomain(context, url, shouldCache = false)
        // Returns false for both OriginalDomain and a failed test.
        val newUrl = (domainState as? DomainState.RedirectedDomain)?.domainUrl ?: return false
        AppServices.mutableSites.updateActiveUrl(newUrl.toCommunity(newUrl.hasSlashS()).toString())
        GlobalServices.markerScope.mark(GlobalMarker.EnhancedDomainUrlRedirect) {
            attributes(JSONObject().put("domainUrl", newUrl.toString()))
        }
        return true
    }

    /**
     * [testDomain] checks if a community is in Enhanced Domain Mode or not.
     *
     * It will determine if the community in question is
     * 1. On its original domain (DomainState.OriginalDomain) or
     * 2. Contains a cross origin redirect (DomainState.RedirectedDomain) or
     * 3. The test timed out or failed and now can't be determined (DomainState.Untested)
     *
     * [testDomain] will suspend until a determination has been made.
     */
    private suspend fun testDomain(
        context: Context,
        url: URI,
        testingClient: DomainTesterClient = DomainTestingWebViewClient(),
        shouldCache: Boolean = true,
    ): DomainState {
        // Marks the test as in progress so that testDomainIfNeeded calls arriving meanwhile return
        // Testing instead of starting another WebView load.
        if (shouldCache) {
            domainType = DomainState.Testing
        }
        // Create an invisible WebView whose client will determine if the community url has been
        // redirected cross origin or not.
        val webView = withContext(Dispatchers.Main) {
            WebView(context).apply {
                visibility = View.INVISIBLE
                layoutParams = ViewGroup.LayoutParams(200, 200)
                // The tester must also be a WebViewClient, or this cast throws before the timeout
                // and catch are in place.
                webViewClient = testingClient as WebViewClient
            }
        }

        // If the auth config is already available, the community url has already
        // been redirected
        val authConfig = withContext(BackgroundScope.coroutineContext) {
            // A failed lookup yields null, which falls through to the WebView test rather than
            // failing.
            runCatching {
                // URLs with /s and test URLs never use the auth config lookup and are always
                // tested by loading them.
                if (!url.hasSlashS() && !url.isTest()) {
                    AuthConfigUtil.getMyDomainAuthConfig(url.toString())
                } else {
                    null
                }
            }.getOrNull()
        }
        // If a login page url is already available, it has already been
        // redirected, otherwise test the community url
        val result = if (authConfig?.loginPageUrl != null) {
            // A known login page means the given url is already the redirected one, so it is
            // reported as is.
            DomainState.RedirectedDomain(url).also {
                if (shouldCache) {
                    domainType = it
                }
            }
        } else {
            try {
                // The 15000 ms limit covers the load and the wait for it together.
                withTimeout(TimeUnit.SECONDS.toMillis(15)) {
                    withContext(Dispatchers.Main) {
                        webView.loadUrl(url.toString())
                    }
                    withContext(BackgroundScope.coroutineContext) {
                        testingClient.awaitWebViewLoaded()
                    }
                    val urlResult = withContext(Dispatchers.Main) {
                        webView.url
                    }
                    determineDomainType(
                        URI(urlResult),
                        url,
                    ).also {
                        if (shouldCache) {
                            domainType = it
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any failure lands here, including the 15-second timeout and a null WebView url,
                // which makes URI() throw. Untested lets testDomainIfNeeded try again later.
                DomainState.Untested.also {
                    if (shouldCache) {
                        domainType = it
                    }
                }
            }
        }

        // We clear the webview after completion freeing up resources.
        AppScope.launch {
            webView.clearCache(true)
            webView.removeAllViews()
            webView.destroy()
        }
        return result
    }

    /**
     * Determine if the [loadedCommunityUrl] has been redirected based on the already known
     * [communityUrl]. If [loadedCommunityUrl] does not have the same domain as [communityUrl],
     * it has been redirected.
     */
    fun determineDomainType(loadedCommunityUrl: URI, communityUrl: URI): DomainState {
        return if (loadedCommunityUrl.authority == communityUrl.authority) {
            DomainState.OriginalDomain
        } else {
            DomainState.RedirectedDomain(loadedCommunityUrl)
        }
    }
}
