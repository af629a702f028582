/*
 * Suspending, so an implementation can fetch or read its response before returning it.
 */
package com.obnerex.community.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

interface RequestInterceptor {
    /** The response for [request], or null to let the web view load it. */
    suspend fun respond(request: WebResourceRequest?): WebResourceResponse?
}
