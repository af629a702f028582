package com.obnerex.community.navigation

import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.scopes.AppScope
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NavContextWebViewUrlLoader(private val navContext: NavContext) : WebViewUrlLoader {

	/**
	 * [loadUrl] runs in the AppScope's coroutine context.
	 * [openRecord] evaluates the navigation script on the main thread.
	 */
	override suspend fun loadUrl(url: URI) = withContext(AppScope.coroutineContext) {
		navContext.engine.webView.loadUrl(url.toString())
	}

	override suspend fun openRecord(pageRef: String) {
		// Android WebView methods must be called on the UI thread, so evaluation switches to
		// Dispatchers.Main whatever the caller's context.
		withContext(Dispatchers.Main) {
			navContext.run {
				engine.run {
					jsEvaluator.evaluateJavaScript(webView, JavaScriptAPI.navigateTo(pageRef))
				}
			}
		}
	}
}
