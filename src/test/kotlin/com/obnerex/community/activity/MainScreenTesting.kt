package com.obnerex.community.activity

import android.os.Looper
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** Records the web views that load a page; every page loads successfully, as a reachable one would. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @RealObject
    lateinit var webView: WebView

    @Implementation
    override fun loadUrl(url: String) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
        loaded += webView
    }

    companion object {
        val loaded = mutableListOf<WebView>()
    }
}

/** Runs the main looper until [value] gives something, for at most [timeoutMs]. */
fun <T : Any> pumpUntil(timeoutMs: Long = 20_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}
