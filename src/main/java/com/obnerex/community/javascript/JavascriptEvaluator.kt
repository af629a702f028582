/*
 * Lets a web view run scripts as suspend calls and toggle a loading indicator laid over it.
 * Evaluation switches to the main thread and returns at once if the view is marked destroyed.
 * Otherwise it suspends until the WebView callback delivers the JSON-encoded result, which it maps
 * to Empty or Object. Bundled asset scripts go into one process-wide cache that every evaluator
 * shares, so each path is read from assets at most once and kept from then on.
 */
package com.obnerex.community.javascript

import android.view.View
import android.webkit.WebView
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.webview.LoadingView
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** The bundled scripts read so far, by asset path. */
private val assetScripts = ConcurrentHashMap<String, String>()

/** A web view that runs scripts and shows a loading indicator over itself. */
interface JavascriptEvaluator : LoadingView {
    // Once this is true, evaluateJavaScript returns WebViewDestroyed without calling into the
    // view.
    var isDestroyed: Boolean

    //if loadingIndicator has been set, show it on the app scope
    fun showLoadingIndicator() {
        // launch returns at once, so the indicator shows later, on AppScope, not before this call
        // returns.
        AppScope.launch {
            loadingIndicator?.visibility = View.VISIBLE
        }
    }

    //if loadingIndicator has been set, hide it on the app scope
    fun hideLoadingIndicator() {
        // Runs on AppScope, not the view's own scope, so it still runs after that scope is
        // cancelled.
        AppScope.launch {
            loadingIndicator?.visibility = View.GONE
        }
    }

    /** Runs [javaScript] in [webView] on the main thread and returns what it evaluated to. */
    suspend fun evaluateJavaScript(webView: WebView, javaScript: String): EvaluationResult =
        withContext<EvaluationResult>(Dispatchers.Main) {
            // Checked on the main thread, just before the view is used.
            if (isDestroyed) return@withContext EvaluationResult.Error.WebViewDestroyed
            // The callback gets JSON text: 1 + 1 gives "2", which becomes Object("2"), and a
            // string result keeps its quotes. A result of null or undefined arrives as "null" and
            // maps to Empty. If the caller is cancelled first, the later resume is ignored.
            suspendCancellableCoroutine { continuation ->
                webView.evaluateJavascript(javaScript) { value ->
                    continuation.resume(
                        if (value == null || value == "null" || value.isEmpty()) EvaluationResult.JavaScript.Empty
                        else EvaluationResult.JavaScript.Object(value)
                    )
                }
            }
        }

    /** Runs the script of the bundled asset [script]; each asset is read once. */
    suspend fun evaluateJavaScript(webView: WebView, script: File): EvaluationResult =
        evaluateJavaScript(webView, assetScripts.getOrPut(script.path) {
            // The asset is read in the caller's context, before the switch to the main thread, and
            // is keyed by its path.
            webView.context.assets.open(script.path).bufferedReader().use { it.readText() }
        })

    /** Runs [javaScript] in this web view. */
    suspend fun evaluateJavaScript(javaScript: String): EvaluationResult = evaluateJavaScript(this as WebView, javaScript)
}
