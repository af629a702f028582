/*
 * Builds Promises that share one WebView, evaluator and coroutine scope, all converting results
 * with BridgeJsonConverter.
 */
package com.obnerex.community.bridge

import android.webkit.WebView
import com.obnerex.community.javascript.JavascriptEvaluator
import kotlinx.coroutines.CoroutineScope

class BridgePromiseManager(
  private val scope: CoroutineScope,
  private val webView: WebView,
  private val evaluator: JavascriptEvaluator,
) {

  fun <T> promise(block: suspend () -> T) = Promise(webView, evaluator, BridgeJsonConverter, scope, block)

  /**
   * The promise's block just throws the given throwable, so it settles as an error.
   */
  fun reject(t: Throwable) = Promise<Nothing>(webView, evaluator, BridgeJsonConverter, scope) { throw t }
}
