/*
 * A WebViewClient whose signal completes on the first finished page. Later pages change nothing,
 * and awaiting after that returns at once.
 */
package com.obnerex.community.enhanceddomain

import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred

/** Reports when the tested page has loaded. */
interface DomainTesterClient {
    suspend fun awaitWebViewLoaded()
}

class DomainTestingWebViewClient : WebViewClient(), DomainTesterClient {
    private val loaded = CompletableDeferred<Unit>()

    override fun onPageFinished(view: WebView?, url: String?) {
        loaded.complete(Unit)
    }

    override suspend fun awaitWebViewLoaded() = loaded.await()
}
