/*
 * Links a WebView audio capture request to Android runtime permissions for camera, audio recording
 * and audio settings. The request-taking grant stores the request, then either grants it at once
 * when nothing is denied or asks the system for the missing permissions. onResult later retries
 * the stored grant, so the request must be stored first.
 */
package com.obnerex.community.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obnerex.community.app.GlobalServices

class AudioVideoCapturePermission: WebPermission {

    /**
     * Set only by the request-taking grant, and checked for initialization before any grant is
     * attempted.
     */
    lateinit var webRequest: PermissionRequest

    private val manifestPermissions = mutableListOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.MODIFY_AUDIO_SETTINGS
    )

    override fun code():Int {
        return PermissionCodes.REQUEST_WEBVIEW_AUDIO_RECORD
    }

    override fun name(): String {
        return "android.webkit.resource.AUDIO_CAPTURE"
    }

    override fun grant(ctx: Activity, request: PermissionRequest) {
        webRequest = request
        val filteredManifestPermissions = manifestPermissions.filter { perm ->
            ContextCompat.checkSelfPermission(
                ctx,
                perm
            ) == PackageManager.PERMISSION_DENIED
        }
        if (filteredManifestPermissions.isEmpty()) {
            // permissions for RECORD_AUDIO/VIDEO granted, grant the webview request
            safeTryWebRequestGrant()
        } else {
            // The system answer returns through onResult, which takes no results and goes straight
            // to granting the stored request.
            ActivityCompat.requestPermissions(ctx, filteredManifestPermissions.toTypedArray(), code())
        }
    }

    /**
     * No WebView request is stored here, so a later onResult grants only a request kept from an
     * earlier call, if any.
     */
    override fun grant(ctx: Activity) {
        val filteredManifestPermissions = manifestPermissions.filter { perm ->
            ContextCompat.checkSelfPermission(
                ctx,
                perm
            ) == PackageManager.PERMISSION_DENIED
        }
        if (filteredManifestPermissions.isNotEmpty()) {
            // request only the permissions that are not granted yet
            ActivityCompat.requestPermissions(ctx, filteredManifestPermissions.toTypedArray(), code())
        }
    }

    override fun onResult() {
        safeTryWebRequestGrant()
    }

    private fun safeTryWebRequestGrant() {
        if (this::webRequest.isInitialized) {
            try {
                webRequest.grant(webRequest.resources)
                GlobalServices.logger.i("Granted permission for ${name()}")
            } catch (e: IllegalStateException) {
                GlobalServices.logger.i("Error granting permission for ${name()}")
            }
        }
    }
}
