/*
 * Intercepts the scanner page's navigations to its own scheme.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The custom scanner UI's web view client: the page's own controls navigate to
 * barcodescanner://close to dismiss the scanner; other links stay in the web view.
 */
class CustomSchemeHandler(private val activity: BarcodeScannerActivity) : WebViewClient() {
    /**
     * Returning false lets the web view load ordinary URLs. Every URL of the scheme is consumed,
     * but only the close host cancels the scan, so any other host does nothing.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.url.scheme != "barcodescanner") return false
        if (request.url.host == "close") activity.cancelScan()
        return true
    }
}
