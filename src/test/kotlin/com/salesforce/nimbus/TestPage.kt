/*
 * Binds plugins to a WebView through the Nimbus bridge and records every script the bridge
 * evaluates instead of running it. call() goes through the _nimbus interface with a fresh promise
 * id and drains the main looper. As a result, replies the plugin posts are already in scripts when
 * it returns.
 */
package com.salesforce.nimbus

import android.app.Activity
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.nimbus.bridge.webview.WebViewBridge
import com.salesforce.nimbus.bridge.webview.bridge
import com.salesforce.nimbus.instrumentation.NimbusAILTNLogger
import org.robolectric.Shadows.shadowOf

/** A page in a web view bridged to plugins: calls them as nimbus.js does and keeps what comes back. */
class TestPage(activity: Activity, plugins: (NimbusAILTNLogger) -> List<BindablePlugin>) {
    val scripts = mutableListOf<String>()
    private var ids = 0
    /**
     * evaluateJavascript only records the script; result callbacks are never called.
     */
    private val webView = object : WebView(activity) {
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            scripts += script
        }
    }

    init {
        val logger = NimbusAILTNLogger(activity, SalesforceAnalyticsManager.getUnauthenticatedInstance())
        webView.bridge { plugins(logger).forEach { bind(it) } }
    }

    /** Calls [method] of [plugin] with [args] (JSON; a callback is its id) and returns the promise id. */
    fun call(plugin: String, method: String, vararg args: String): String {
        // Ids run p1, p2 and so on, counted per page.
        val promiseId = "p${++ids}"
        val bridge = shadowOf(webView).getJavascriptInterface("_nimbus") as WebViewBridge
        // The arguments are joined into one JSON array; for example, a and b give [a,b].
        bridge.invoke(plugin, method, args.joinToString(",", "[", "]"), promiseId)
        shadowOf(Looper.getMainLooper()).idle()
        return promiseId
    }
}
