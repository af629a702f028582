/*
 * A Cordova-based WebChromeClient that answers page geolocation prompts by checking or requesting
 * the two location permissions through the engine's CordovaInterface. It passes file chooser
 * requests, and the permission and activity results that follow them, to fileChooserManager. It
 * hands WebView permission requests to permissionManager and swallows console messages.
 */
package com.obnerex.community.webview

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.obnerex.community.data.Logger
import com.obnerex.community.permissions.PermissionManager
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewEngine

import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.engine.SystemWebChromeClient

class CordovaWebChromeClient(
  val activity: Activity,
  val permissionManager: PermissionManager,
  private val logger: Logger,
  override val fileChooserManager: FileChooserManager,
  parentEngine: SalesforceWebViewEngine
) : SystemWebChromeClient(parentEngine), FileChooserProvider {

  /**
   * Lazy, so parentEngine.cordovaInterface is read only when the first geolocation prompt arrives.
   */
  private val cordovaInterface: CordovaInterface by lazy { parentEngine.cordovaInterface }

  companion object {
    /**
     * Tags the location request so the result callback acts only on its own answer; results with
     * any other code never invoke the geolocation callback.
     */
    private const val PERMISSIONS_REQUEST_CODE_LOCATION = 60
  }

  override fun onGeolocationPermissionsShowPrompt(
    origin: String,
    callback: GeolocationPermissions.Callback
  ) {
    // Both permissions must already be held; invoke grants the origin with retain set to false, so
    // the WebView does not remember the decision.
    if (cordovaInterface.hasPermission(ACCESS_COARSE_LOCATION) && cordovaInterface.hasPermission(ACCESS_FINE_LOCATION)) {
      callback.invoke(origin, true, false)
    } else {
      val permissionRequests = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
      cordovaInterface.requestPermissions(object : CordovaPlugin()
      {
        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionResult(
          requestCode: Int,
          permissions: Array<String>?,
          grantResults: IntArray?
        ) {
          if (requestCode == PERMISSIONS_REQUEST_CODE_LOCATION) {
            // A null array also fails this check, because null differs from 2, so the origin is
            // denied.
            if (permissions?.size != permissionRequests.size || grantResults?.size != permissionRequests.size) {
              callback.invoke(origin, false, false)
            }
            else if (ACCESS_COARSE_LOCATION == permissions[0] && ACCESS_FINE_LOCATION == permissions[1] &&
              PackageManager.PERMISSION_GRANTED == grantResults[0] && PackageManager.PERMISSION_GRANTED == grantResults[1]) {
              callback.invoke(origin, true, false)
            } else {
              callback.invoke(origin, false, false)
            }
          }
        }
      }, PERMISSIONS_REQUEST_CODE_LOCATION, permissionRequests)
    }
  }

  override fun onShowFileChooser(
    webView: WebView?,
    filePathsCallback: ValueCallback<Array<Uri>>?,
    fileChooserParams: WebChromeClient.FileChooserParams?
  ): Boolean {
    return fileChooserManager.onShowFileChooser(webView, filePathsCallback, fileChooserParams)
  }

  /**
   * Returning true marks every message as handled, so the WebView does not log it itself.
   */
  override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
    return true
  }

  override fun onPermissionRequest(request: PermissionRequest?) {
    // A null request is dropped without being granted or denied.
    if (request == null) return

    // Passes every resource the page asked for, in one call.
    permissionManager.grantPermissions(activity, request, *request.resources)
  }

  @SuppressLint("NewApi")
  override fun onConsoleMessage(
    message: String?,
    lineNumber: Int,
    sourceID: String?
  ) {
  }

  fun handlePermissionsResult(
    requestCode: Int,
    grantResults: IntArray
  ) {
    // Forwards the code and results unchanged; this method does no filtering.
    fileChooserManager.handlePermissionsResult(requestCode, grantResults)
  }

  fun onImageFileSelected(
    resultCode: Int,
    data: Intent?
  ) {
    // Forwards the activity result unchanged.
    fileChooserManager.onImageFileSelected(resultCode, data)
  }

}
