/*
 * Each Promise takes a process-wide id from the shared counter, starting at 1, and starts its
 * block in the given scope as soon as it is constructed. When the block ends, the settle call is
 * evaluated in the web view. The call passes the id, whether the block resolved, and the converted
 * result. On success the value is wrapped, turned to text and quoted as a JSON string literal; a
 * thrown error becomes Result.Error.
 */
package com.obnerex.community.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.obnerex.community.javascript.JavascriptEvaluator
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Runs [block] in [scope] and settles the page's promise number [id] with its result:
 * window._NativeBridgeSettle(id, isResolved, json), defined by bridge-interface.js.
 */
class Promise<T>(
    private val webView: WebView,
    private val evaluator: JavascriptEvaluator,
    private val converter: JsonConverter,
    scope: CoroutineScope,
    block: suspend () -> T,
) {
    private val id = ids.incrementAndGet()

    /**
     * The annotation lets page script read the id when this object is exposed to the web view.
     */
    @JavascriptInterface
    fun id(): Long = id

    init {
        scope.launch {
            val result = try {
                // An action that returns nothing (Unit wraps to null) resolves with null.
                Result.Ok(JSONObject.quote((JSONObject.wrap(block()) ?: JSONObject.NULL).toString()))
            } catch (t: Throwable) {
                Result.Error(t)
            }
            evaluator.evaluateJavaScript(
                webView,
                "window._NativeBridgeSettle($id, ${result is Result.Ok}, ${converter.convert(result)})"
            )
        }
    }

    private companion object {
        val ids = AtomicLong()
    }
}
