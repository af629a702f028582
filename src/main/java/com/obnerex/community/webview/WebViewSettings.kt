/*
 * Configures a WebView in place and returns the same settings object, so calls can chain. The
 * setup default method attaches the given clients, drops obscured touches, turns off content
 * debugging, allows third-party cookies and enables JavaScript. It then builds a combined user
 * agent and hands it to the WebkitManager, which parses the Chrome version from it.
 */
package com.obnerex.community.webview

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.bridge.BridgePromiseManager
import com.obnerex.community.uri.urlloader.AuthRequiredCallback

interface WebViewSettings {

    val bridgePromiseManager: BridgePromiseManager
    val bridgeJsInterface: BridgeJsInterface
    val internalBridgeJsInterface: InternalBridgeJsInterface
    val promiseJsInterface: PromiseJsInterface
    val jsInterfaceManager: JsInterfaceManager
    val webChromeClient: FileChooserProvider
    val webviewClient: AuthRequiredCallback
    val rootView: View

    fun setup(
        webView: WebView,
        chrome: WebChromeClient,
        client: WebViewClient,
        webkitManager: WebkitManager,
    ): WebViewSettings {
        with(webView) {
            webViewClient = client
            webChromeClient = chrome
            // Touches are ignored while another window covers the view.
            filterTouchesWhenObscured = true
            setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

            WebView.setWebContentsDebuggingEnabled(false)

            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            with(settings) {
                javaScriptEnabled = true
                setSupportMultipleWindows(false)
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                offscreenPreRaster = true
                val revisedUserAgent = "${GlobalServices.sdkManager.userAgent} Hybrid"
                // The WebView's own agent is kept after the SDK prefix, so its Chrome token stays
                // in the string that gets searched.
                userAgentString = "$revisedUserAgent $userAgentString CommunityHybridContainer/11.0.1"

                // WebkitManager keeps only the first version it is given until reset is called.
                webkitManager.setVersionFromUserAgent(userAgentString)
            }
        }
        return this
    }
}
