package com.obnerex.community.webview

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.javascript.JavascriptEvaluator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONTokener
import java.util.concurrent.atomic.AtomicLong

/**
 * This JavaScript interface allows us to evaluate JavaScript code that returns a Promise, and
 * allows us to suspend until that Promise is resolved or rejected.
 */
class PromiseJsInterface(
    private val evaluator: JavascriptEvaluator,
    private val webView: WebView,
    private val scope: CoroutineScope,
) : CoroutineScope by scope, JsInterface {

    /**
     * JavaScript calls resolveJson and rejectJson through this name, and eval builds its callback
     * script from it.
     */
    override val jsName: String = "_NativePromise"

    private val id = AtomicLong(0L)
    private val results = Channel<PromiseResult>(Channel.UNLIMITED)

    init {
        launch {
            // Only this coroutine reads the map, so it needs no locking. Results for ids that were
            // never enqueued are ignored.
            val pending = mutableMapOf<Long, CompletableDeferred<PromiseResult>>()
            for (result in results) {
                when (result) {
                    is PromiseResult.Enqueue -> {
                        pending[result.id] = result.result
                    }
                    is PromiseResult.Resolved,
                    is PromiseResult.Rejected -> pending.remove(result.id)?.complete(result)
                }
            }
        }
    }

    @JavascriptInterface
    fun resolveJson(id: Long, json: String?) {
        // trySend never suspends on an unlimited channel, so this returns at once on the
        // JavaScript bridge thread. The json may be any JSON value, or null or undefined when the
        // promise settled with nothing.
        results.trySend(PromiseResult.Resolved(id, json?.let { JSONTokener(it).nextValue() }))
    }

    @JavascriptInterface
    fun rejectJson(id: Long, json: String?) {
        results.trySend(PromiseResult.Rejected(id, json?.let { JSONTokener(it).nextValue() }))
    }

    /**
     * Suspends and returns the result of a Promise.
     */
    suspend fun eval(jsThatEvaluatesToPromise: String): PromiseResult {
        return withContext(Dispatchers.Default) {
            // Ids start at 1 and are unique within this instance.
            val id = id.addAndGet(1)
            val enqueue = PromiseResult.Enqueue(id)
            // Sent before the script runs so that, on this first-in-first-out channel, the pending
            // entry is always registered before its Resolved or Rejected arrives.
            results.send(enqueue)

            // WebView evaluation must run on the main thread.
            withContext(Dispatchers.Main) {
                val js = """
                ${jsThatEvaluatesToPromise}.then(
                    function(value) { $jsName.resolveJson($id, JSON.stringify(value)); },
                    function(value) { $jsName.rejectJson($id, JSON.stringify(value)); })
            """
                evaluator.evaluateJavaScript(webView, js)
            }

            // Suspends until JavaScript calls resolveJson or rejectJson with this id.
            enqueue.result.await()
        }
    }
}
