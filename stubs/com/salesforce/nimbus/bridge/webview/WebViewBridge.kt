// Stand-in for Nimbus's web view bridge (com.salesforce.nimbus.bridge.webview, not served): binds
// each plugin's methods into a WebView by name through one JavaScript interface, _nimbus, and hands
// the results and callback calls back to the page, where nimbus.js (its page half) settles them.
package com.salesforce.nimbus.bridge.webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.Runtime
import com.salesforce.nimbus.json

fun WebView.bridge(builder: WebViewBridge.() -> Unit): WebViewBridge =
    WebViewBridge(this).apply(builder).also { addJavascriptInterface(it, "_nimbus") }

class WebViewBridge(private val webView: WebView) : Runtime<WebView, String> {
    private val plugins = mutableMapOf<String, BindablePlugin>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun bind(plugin: BindablePlugin) {
        plugins[plugin.pluginName] = plugin
    }

    /** The bound methods' names by plugin name, as JSON. */
    @JavascriptInterface
    fun plugins(): String = json.writeValueAsString(plugins.mapValues { (_, plugin) -> plugin.boundMethods.map { it.name } })

    /** Calls [method] of [plugin] on the main thread and settles the page's promise [promiseId] with its result. */
    @JavascriptInterface
    fun invoke(plugin: String, method: String, args: String, promiseId: String) {
        mainHandler.post {
            val result = runCatching {
                plugins.getValue(plugin).boundMethods.first { it.name == method }.call(args) { callbackId, values ->
                    evaluate("__nimbus.callCallback(${json.writeValueAsString(callbackId)}, ${json.writeValueAsString(values)})")
                }
            }
            val error = json.writeValueAsString(result.exceptionOrNull()?.let { it.cause ?: it }?.toString())
            evaluate("__nimbus.resolvePromise(${json.writeValueAsString(promiseId)}, ${result.getOrDefault("null")}, $error)")
        }
    }

    private fun evaluate(script: String) {
        mainHandler.post { webView.evaluateJavascript(script, null) }
    }
}
