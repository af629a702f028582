/*
 * Exposes a WebView and a JavascriptEvaluator together, on top of the WebViewSettings it extends.
 */
package com.obnerex.community.webview

import android.webkit.WebView
import com.obnerex.community.javascript.JavascriptEvaluator

/** A community web view with its bridge interfaces and clients, Cordova or plain. */
interface CommunityWebViewEngineProvider : WebViewSettings {
    val webView: WebView
    val jsEvaluator: JavascriptEvaluator
}
