/*
 * Routes WebView browser-side events to app managers: geolocation prompts, file choosers, WebRTC
 * permission requests and console output. Geolocation is granted at once when both location
 * permissions are held; otherwise the origin and callback are parked on GeoLocationPermission
 * until it resolves the request. File chooser work, and the permission and activity results it
 * depends on, is forwarded to FileChooserManager, so the hosting activity must pass those results
 * to handlePermissionsResult and onImageFileSelected.
 */
package com.obnerex.community.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.obnerex.community.data.Logger
import com.obnerex.community.permissions.GeoLocationPermission
import com.obnerex.community.permissions.PermissionManager

class CommunityWebChromeClient(
    val activity: Activity,
    val permissionManager: PermissionManager,
    private val logger: Logger,
    override val fileChooserManager: FileChooserManager
) : WebChromeClient(), FileChooserProvider {
    companion object {
        private const val PERMISSIONS_REQUEST_CODE_LOCATION = 60
    }

    val geoLocation = GeoLocationPermission()

    /**
     * gets called by js navigator.geolocation
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        // Both coarse and fine location must be granted; if either is missing the request goes
        // through the prompt path.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
            // retain is false, so WebView does not remember the grant and asks again on later
            // requests from this origin.
            callback.invoke(origin, true, false)
        } else {
            // Origin and callback are stored before grant so the pending request can be answered
            // once the user responds.
            geoLocation.origin = origin
            geoLocation.callback = callback
            geoLocation.grant(activity)
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathsCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        return fileChooserManager.onShowFileChooser(webView, filePathsCallback, fileChooserParams)
    }


    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        // Console messages are not logged
    }

    /**
     * Returning true marks the message handled, so WebView does not log it itself.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Console messages are not logged
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // A null request is ignored; otherwise every resource the page asked for is passed to the
        // permission manager.
        request?.let { webRtcRequest ->
            permissionManager.grantPermissions(activity, webRtcRequest, *webRtcRequest.resources)
        }
    }

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        fileChooserManager.handlePermissionsResult(requestCode, grantResults)
    }

    fun onImageFileSelected(resultCode: Int, intent: Intent?) {
        fileChooserManager.onImageFileSelected(resultCode, intent)
    }
}
