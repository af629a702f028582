/*
 * Connects the Cordova/Salesforce WebView engine to the app's community services by overriding
 * WebView navigation, request and page lifecycle callbacks. Every subresource request goes through
 * RequestInterceptor, and HTTP errors feed InternalServerErrorManager, which inspects the DOM once
 * a page finishes and can raise an alert. Navigations and page starts record the URL with
 * AuthRequiredManager before asking it to check auth, and awaitIsAuthRequired exposes that
 * manager's result. JS sources are injected on page start and again on commit, with coroutines
 * launched in the activity's scope.
 */
package com.obnerex.community.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.managers.AuthRequiredManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.uri.MatchLocation2
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewClient
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.apache.cordova.CordovaWebViewEngine

class CommunityCordovaWebViewClient(
        parentEngine: CordovaWebViewEngine,
        private val activity: CommunitiesWebviewActivity,
        private val userManager: CommunityUserManager,
        private val requestInterceptor: RequestInterceptor,
        private val jsInterfaceManager: JsInterfaceManager,
        markerScope: MarkerScope<GlobalMarker>
) : SalesforceWebViewClient(parentEngine as SalesforceWebViewEngine), MarkerScope<GlobalMarker> by markerScope, AuthRequiredCallback, CoroutineScope by activity {

    /**
     * Lazy delegates build these helpers on first use, so a page with no HTTP errors or overridden
     * links never creates them.
     */
    private val internalServerErrorManager: InternalServerErrorManager
            by lazy { InternalServerErrorManager(activity, markerScope) }

    private val overrideUrlLoadingManager
            by lazy { OverrideUrlLoadingManager(activity, userManager, markerScope) }

    private val internalServerErrorAlert
            by lazy { InternalServerErrorAlert(activity) }

    /**
     * Built eagerly because the navigation and page-start callbacks use it from the first load.
     */
    private val authRequiredManager: AuthRequiredManager =
            AuthRequiredManager(userManager, MatchLocation2, AppServices.authConfigUpdater)

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // Intentionally ignored
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Intentionally ignored
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        // Both values may be null when the response is null; the manager only records them here,
        // and the check happens in onPageFinished.
        internalServerErrorManager.onHttpError(errorResponse?.mimeType, errorResponse?.statusCode)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // The WebView calls this off the main thread and needs a synchronous answer, so the
        // suspend interceptor is bridged with runBlocking; a null result lets the WebView load the
        // request normally.
        return runBlocking {
            requestInterceptor.respond(request)
        }
    }

    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // The URL is recorded before delegating because the string overload calls onCheckAuth,
        // which then sees the new URL.
        authRequiredManager.onUrlSet(request?.url.toString())
        return shouldOverrideUrlLoading(view, request?.url.toString())
    }

    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        authRequiredManager.onCheckAuth()
        // Returning true cancels the WebView load because the manager handled the URL; a null URL
        // always falls through to the Salesforce default.
        return if (url != null && overrideUrlLoadingManager.shouldOverrideUrlLoading(url)) {
            true
        } else {
            super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // Injection also runs on page start, so injectSources may run twice per load.
        activity.launch { jsInterfaceManager.injectSources() }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        authRequiredManager.onUrlSet(url)
        authRequiredManager.onCheckAuth()
        super.onPageStarted(view, url, favicon)
        activity.launch { jsInterfaceManager.injectSources() }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // launch uses the activity scope through the delegated CoroutineScope, so the DOM check
        // ends with the activity.
        launch {
            if (internalServerErrorManager.onDomReady(view)) {
                internalServerErrorAlert.showAlertOnError()
            }
        }
    }

    override suspend fun awaitIsAuthRequired(): Boolean {
        return authRequiredManager.awaitIsAuthRequired()
    }
}
