package com.obnerex.community.navigation

import android.webkit.WebView
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.javascript.EvaluationResult
import com.obnerex.community.javascript.JavascriptEvaluator
import com.obnerex.community.navigation.urlloader.UrlLoader2
import com.obnerex.community.webview.FileChooserProvider
import com.obnerex.community.webview.JsInterfaceManager
import com.obnerex.community.webview.PromiseResult

/**
 * The current navigation delegate.
 *
 */
interface CurrentNavDelegate : UrlLoader2, UrlLoaderAwaitLoadedCallback {

    /**
     * Whether this navigation delegate is ready.
     */
    fun isReady(): Boolean

    /**
     * Return the [WebView] associated with this navigation delegate.
     */
    suspend fun getWebView(): WebView

    /**
     * Return the [JavascriptEvaluator] associated with this navigation delegate.
     */
    suspend fun getJavascriptEvaluator(): JavascriptEvaluator

    /**
     * Return the [FileChooserProvider] associated with this navigation delegate.
     */
    suspend fun getWebChromeClient(): FileChooserProvider

    /**
     * Return the [InternalBridgeJsInterface] associated with this navigation delegate.
     */
    suspend fun getInternalBridgeJsInterface(): InternalBridgeJsInterface

    /**
     * Return the [JsInterfaceManager] associated with this navigation delegate.
     */
    suspend fun getJsInterfaceManager(): JsInterfaceManager

    /**
     * Evaluate the given [javaScript] in this navigation delegate's context and return the
     * evaluation result.
     */
    suspend fun evaluateJavaScript(javaScript: String): EvaluationResult

    /**
     * Evaluate the given [promiseJavaScript] in this navigation delegate's context and return the
     * promise result.
     */
    suspend fun evaluatePromise(promiseJavaScript: String): PromiseResult
}
