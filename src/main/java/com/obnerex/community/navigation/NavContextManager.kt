/*
 * Routes each navigation and script call to the current NavContext, so callers can start before
 * the set of contexts is fixed. Until a freeze method runs, calls suspend until the first context
 * arrives. After that, they index the list with currentIdx. Freezing also fixes the Experience:
 * either a single context, or several contexts ending in an overflow one.
 */
package com.obnerex.community.navigation

import android.webkit.WebView
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.javascript.EvaluationResult
import com.obnerex.community.javascript.JavascriptEvaluator
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.navigation.urlloader.OpenRecordResult
import com.obnerex.community.webview.FileChooserProvider
import com.obnerex.community.webview.JsInterfaceManager
import com.obnerex.community.webview.PromiseResult
import java.net.URI
import kotlinx.coroutines.CompletableDeferred

class NavContextManager : CurrentNavDelegate, Iterable<NavContext> {
    lateinit var experience: Experience
        private set

    private val navContexts = mutableListOf<NavContext>()

    private var isFrozen = false

    /**
     * This index is not range-checked here. After freezing, it must stay between 0 and the list
     * size minus one, or getCurrent throws.
     */
    var currentIdx = 0

    /**
     * Callers that suspend in getCurrent before freezing resume with the context completed here.
     */
    private val first = CompletableDeferred<NavContext>()

    fun freeze(first: NavContext) {
        setFirst(first)
        experience = Experience.SingleContext
        isFrozen = true
    }

    fun freeze(contexts: List<NavContext>, overflow: NavContext) {
        // first() throws on an empty list, so at least one context is required.
        setFirst(first = contexts.first())
        navContexts.addAll(contexts.drop(1))
        navContexts.add(overflow)
        // Example: three contexts plus the overflow make a list of four. OverflowSupported gets 3,
        // the count without the overflow context, which sits at index 3.
        experience = Experience.OverflowSupported(navContexts.size - 1)
        isFrozen = true
    }

    override suspend fun getWebView(): WebView {
        return getCurrent().engine.webView
    }

    override suspend fun getJavascriptEvaluator(): JavascriptEvaluator {
        return getCurrent().engine.jsEvaluator
    }

    override suspend fun getWebChromeClient(): FileChooserProvider {
        return getCurrent().engine.webChromeClient
    }

    override suspend fun getJsInterfaceManager(): JsInterfaceManager {
        return getCurrent().engine.jsInterfaceManager
    }

    override suspend fun getInternalBridgeJsInterface(): InternalBridgeJsInterface {
        return getCurrent().engine.internalBridgeJsInterface
    }

    override suspend fun evaluateJavaScript(javaScript: String): EvaluationResult {
        return getJavascriptEvaluator().evaluateJavaScript(getWebView(), javaScript)
    }

    override suspend fun evaluatePromise(promiseJavaScript: String): PromiseResult {
        return getCurrent().engine.promiseJsInterface.eval(promiseJavaScript)
    }

    // Until frozen, waits for the first context to be registered.
    internal suspend fun getCurrent(): NavContext = when {
        isFrozen -> navContexts[currentIdx]
        else -> first.await()
    }

    /**
     * Readiness reflects only freezing. The first context may already serve calls before then.
     */
    override fun isReady(): Boolean = isFrozen

    override suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult {
        return getCurrent().loadUrl(mode)
    }

    override suspend fun openRecord(
        pageRef: String,
        startPage: URI,
    ): OpenRecordResult {
        return getCurrent().openRecord(pageRef, startPage)
    }

    override suspend fun reset() {
        getCurrent().reset()
    }

    override suspend fun awaitBootstrapped(): String? {
        return getCurrent().awaitBootstrapped()
    }

    override suspend fun awaitJSReady() {
        getCurrent().awaitJSReady()
    }

    /**
     * Before freezing, this yields at most the first context.
     */
    override fun iterator(): Iterator<NavContext> = navContexts.iterator()

    private fun setFirst(first: NavContext) {
        // Completing and appending together keeps the first context at index 0.
        this.first.complete(first)
        navContexts.add(first)
    }
}
