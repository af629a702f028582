/*
 * Asks the page in a navigation context to refresh its notifications by running a JavaScript call
 * in that context's WebView. It first waits for the JS bridge to report ready, and the wait and
 * the evaluation share one 30 second limit.
 */
package com.obnerex.community.navigation

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.javascript.EvaluationResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class NotificationsRefresher(
  private val navContext: NavContext
) {

  suspend fun refresh() {
    // Nothing is attempted until the context has a location.
    if (navContext.location == null) {
      return
    }
    try {
      withTimeout(AWAIT_WEBVIEW_TIMEOUT_DURATION) {
        val engine = navContext.engine
        val internalBridgeJsInterface = engine.internalBridgeJsInterface
        internalBridgeJsInterface.awaitJSReady()
        val jsEvaluator = engine.jsEvaluator
        val webView = engine.webView

        val result = jsEvaluator.evaluateJavaScript(webView, JavaScriptAPI.refreshNotifications())
        // An evaluation error is only logged, and refresh still returns normally.
        if (result is EvaluationResult.Error) {
          GlobalServices.logger.e("JS call to ${JavaScriptAPI.refreshNotifications()} failed")
        }
      }
    } catch (e: TimeoutCancellationException) {
      // The timeout covers both awaitJSReady and the evaluation; it is logged and swallowed, so
      // callers never see it.
      GlobalServices.logger.i("WebView awaitJSReady() timed out. URL: ${navContext.location}", e)
    }
  }

  companion object {

    /**
     * 30 seconds as 30 000 ms, the Long form that withTimeout takes.
     */
    private val AWAIT_WEBVIEW_TIMEOUT_DURATION = TimeUnit.SECONDS.toMillis(30L)
  }
}
