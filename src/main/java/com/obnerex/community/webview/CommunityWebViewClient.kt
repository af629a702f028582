/*
 * Steers this app's WebView: every resource request is answered by a global interceptor, link
 * clicks may be taken over by an override manager, each new URL is tracked for authentication, and
 * script sources are injected again as pages start and become visible. AuthRequiredManager is the
 * shared state: it is told the URL through onUrlSet before onCheckAuth runs. Pages that finish
 * loading are inspected for a server error, which can raise an alert. Coroutines run in the
 * activity's scope.
 */
package com.obnerex.community.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.managers.AuthRequiredManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.uri.MatchLocation2
import com.obnerex.community.uri.urlloader.AuthRequiredCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Marker calls go to markerScope and coroutine calls go to the activity, so a bare launch uses the
 * activity's scope. AuthRequiredCallback is met through awaitIsAuthRequired.
 */
class CommunityWebViewClient(
    private val activity: CommunitiesWebviewActivity,
    private val userManager: CommunityUserManager,
    private val jsInterfaceManager: JsInterfaceManager,
    private val markerScope: MarkerScope<GlobalMarker>,
) : WebViewClient(), MarkerScope<GlobalMarker> by markerScope, CoroutineScope by activity,
    AuthRequiredCallback {
    /**
     * Built lazily on the first HTTP error or finished page. The error alert below is also created
     * only when needed.
     */
    private val internalServerErrorManager by lazy {
        InternalServerErrorManager(activity, markerScope)
    }

    private val overrideUrlLoadingManager by lazy {
        OverrideUrlLoadingManager(activity, userManager, markerScope)
    }

    private val internalServerErrorAlert by lazy {
        InternalServerErrorAlert(activity)
    }

    /**
     * Built eagerly because page start and every URL override call it.
     */
    private val authRequiredManager = AuthRequiredManager(
        userManager,
        MatchLocation2,
        AppServices.authConfigUpdater
    )

    /**
     * Blocks the webview thread until the global request interceptor has produced a response.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        // Whatever the interceptor returns is passed straight back; a null response lets the
        // WebView load the resource itself.
        return runBlocking { GlobalServices.requestInterceptor.respond(request) }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // The URL is recorded first; the string overload then calls onCheckAuth, so that check
        // sees this new URL.
        authRequiredManager.onUrlSet(request?.url.toString())
        return shouldOverrideUrlLoading(view, request?.url.toString())
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?
    ): Boolean {
        authRequiredManager.onCheckAuth()
        // A null URL is never taken over. Otherwise the manager decides, and true stops the
        // WebView from loading the page.
        val willOverrideUrlLoading =
            url != null && overrideUrlLoadingManager.shouldOverrideUrlLoading(url)

        return if (willOverrideUrlLoading.not()) {
            super.shouldOverrideUrlLoading(view, url)
        } else {
            true
        }
    }

    /**
     * Load errors are ignored here, in both overloads; only HTTP errors are passed on below.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {

    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {

    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // The MIME type and status code may each be null when no response is given.
        internalServerErrorManager.onHttpError(errorResponse?.mimeType, errorResponse?.statusCode)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // Inject the sources again once the page content is visible
        activity.launch {
            jsInterfaceManager.injectSources()
        }
    }

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {
        // The URL is set before the check, in the same order as in shouldOverrideUrlLoading.
        authRequiredManager.onUrlSet(url)
        authRequiredManager.onCheckAuth()
        super.onPageStarted(view, url, favicon)
        activity.launch {
            jsInterfaceManager.injectSources()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        launch {
            // The alert appears only when the DOM check reports an error.
            if (internalServerErrorManager.onDomReady(view)) {
                internalServerErrorAlert.showAlertOnError()
            }
        }
    }

    /**
     * Suspends until the auth manager knows whether the current URL needs login.
     */
    override suspend fun awaitIsAuthRequired() = authRequiredManager.awaitIsAuthRequired()
}
