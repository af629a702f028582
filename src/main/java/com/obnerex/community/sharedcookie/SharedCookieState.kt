/*
 * The state types of the shared-cookie browser: its page state and the web settings it applies.
 */
package com.obnerex.community.sharedcookie

/** The page of the shared-cookie browser: loading [url], or shown at [location] with [title]. */
sealed class SharedCookieState {
    data class Load(val url: String) : SharedCookieState()
    /**
     * Both are nullable because the web view can report a null url and a null title when a page
     * finishes.
     */
    data class Success(val location: String?, val title: String?) : SharedCookieState()
}

/** Web settings of the shared-cookie browser; [cacheMode] is a WebSettings cache mode. */
data class WebViewPolicy(
    val javaScriptEnabled: Boolean,
    val supportMultipleWindows: Boolean,
    val allowFileAccess: Boolean,
    val domStorageEnabled: Boolean,
    val cacheMode: Int,
    val acceptThirdPartyCookies: Boolean,
)
