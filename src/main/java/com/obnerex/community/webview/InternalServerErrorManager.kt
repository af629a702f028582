/*
 * A two-step hand-off: onHttpError records the latest main-page HTTP error, and onDomReady uses it
 * up once to decide whether to mark a server error page. The marks go through the delegated
 * markerScope.
 */
package com.obnerex.community.webview

import android.app.Activity
import android.webkit.WebView
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setAttributes

/**
 * Keeps the last HTTP error of the main page until the page is ready, then tells whether it is a
 * server error page.
 */
class InternalServerErrorManager(
    activity: Activity,
    markerScope: MarkerScope<GlobalMarker>,
) : MarkerScope<GlobalMarker> by markerScope {
    /**
     * Only the latest error is kept; Volatile, so a value written in onHttpError is seen by
     * onDomReady on another thread.
     */
    @Volatile
    private var httpError: Pair<String?, Int?>? = null

    fun onHttpError(mimeType: String?, statusCode: Int?) {
        httpError = mimeType to statusCode
    }

    /** True when the finished page is a server error page; it is marked with its error id. */
    suspend fun onDomReady(view: WebView?): Boolean {
        val (mimeType, statusCode) = httpError ?: return false
        // Cleared before parsing, so each recorded error is judged only once, even when no server
        // error is found.
        httpError = null
        // A view of neither community type reaches the parser as null.
        val error = when (view) {
            is CommunityCordovaWebView -> parseInternalServerError(view, mimeType, statusCode)
            else -> parseInternalServerError(view as? CommunityWebView, mimeType, statusCode)
        } ?: return false
        mark(GlobalMarker.InternalServerErrorDisplayed) { setAttributes("gackId" to error.gackId) }
        return true
    }
}
