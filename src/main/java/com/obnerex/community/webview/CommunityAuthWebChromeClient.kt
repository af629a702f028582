/*
 * A web chrome client that forwards the WebView's file-chooser request, along with the later
 * permission and picker results, to one FileChooserManager, so the whole chooser flow goes through
 * the same manager.
 */
package com.obnerex.community.webview

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class CommunityAuthWebChromeClient(val fileChooserManager: FileChooserManager) : WebChromeClient() {

    /**
     * Returns the manager's result, and true tells WebView that filePathCallback will be invoked
     * later.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ) = fileChooserManager.onShowFileChooser(webView, filePathCallback, fileChooserParams)

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        fileChooserManager.handlePermissionsResult(requestCode, grantResults)
    }

    fun onImageFileSelected(resultCode: Int, intent: Intent?) {
        fileChooserManager.onImageFileSelected(resultCode, intent)
    }
}
