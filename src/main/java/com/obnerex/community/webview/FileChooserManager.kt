/*
 * Defines how a WebChromeClient hands file-chooser requests to an activity, including the later
 * activity result and permission result that complete the request.
 */
package com.obnerex.community.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

interface FileChooserManager {
    /**
     * Holds the default chooser behaviour so that an implementation can fall back to it.
     */
    val superOnShowFileChooser: (
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) -> Boolean
    val activity: Activity
    fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean

    fun onImageFileSelected(resultCode: Int, intent: Intent?)

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray?)
}
