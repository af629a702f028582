/*
 * Connects a web page's file input to a system chooser. onShowFileChooser keeps the page's
 * callback and a content intent. It opens the chooser at once if the camera permission is granted,
 * and otherwise asks for the permission. The host activity must pass the permission result to
 * handlePermissionsResult and the chooser's activity result to onImageFileSelected. The stored
 * callback receives the selection, or null when a newer request replaces it.
 */
package com.obnerex.community.managers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obnerex.community.permissions.PermissionCodes
import com.obnerex.community.webview.FileChooserManager

/**
 * Opens a chooser titled [appName] for the page's file input, with a camera capture when the
 * camera may be used; the activity hands back its result and the camera permission result.
 */
class CommunityFileChooserManager(
    override val activity: Activity,
    private val appName: String,
) : FileChooserManager {

    override val superOnShowFileChooser: (WebView?, ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean =
        { _, _, _ -> false }

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var contentIntent: Intent? = null

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A chooser still open is cancelled.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        // Without params the chooser offers content of any type.
        contentIntent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        // When the camera is already allowed, the chooser opens with a capture option and no
        // permission prompt.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startChooser(true)
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), PermissionCodes.PERMISSIONS_REQUEST_CODE_CAMERA)
        }
        // Returning true tells the WebView that the callback will be answered later.
        return true
    }

    override fun onImageFileSelected(resultCode: Int, intent: Intent?) {
        // parseResult gives null for a result other than RESULT_OK, so a cancelled pick reaches
        // the page as no file; the callback is then cleared so a second result reaches nothing.
        filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
        filePathCallback = null
    }

    override fun handlePermissionsResult(requestCode: Int, grantResults: IntArray?) {
        // Acts only while an intent is waiting. A denial, or a null or empty grant array, still
        // opens the chooser, just without the camera option.
        if (requestCode == PermissionCodes.PERMISSIONS_REQUEST_CODE_CAMERA && contentIntent != null) {
            startChooser(grantResults?.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    private fun startChooser(withCamera: Boolean) {
        val chooser = Intent.createChooser(contentIntent, appName)
        if (withCamera) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
        // Clearing the intent keeps a later permission result from opening a second chooser.
        contentIntent = null
        activity.startActivityForResult(chooser, PermissionCodes.INPUT_FILE_REQUEST_CODE)
    }
}
