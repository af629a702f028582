/*
 * Asks for the camera permission when it is denied and hands the system's answer to the WebView
 * chrome client's file chooser. Results are forwarded inside a new MainScope coroutine, so they
 * reach the file chooser on the main thread. The request code and grant array are passed on
 * unchanged, and the file chooser decides how to proceed.
 */
package com.obnerex.community.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obnerex.community.navigation.NativeNavigationManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class CameraPermission(val nativeNavigationManager: NativeNavigationManager): StandardPermission {
    override fun name() = Manifest.permission.CAMERA
    override fun code(): Int = PermissionCodes.PERMISSIONS_REQUEST_CODE_CAMERA

    /**
     * When the permission is already granted, nothing is requested, so this call triggers no
     * onResult.
     */
    override fun grant(ctx: Activity) {
        if (ContextCompat.checkSelfPermission(
                ctx,
                name()
            ) == PackageManager.PERMISSION_DENIED
        ) {
            ActivityCompat.requestPermissions(ctx, arrayOf(name()), code())
        }
    }

    override fun onResult(requestCode: Int, grantResults: IntArray, activity: Activity) {
        // Use main scope to access main thread for fileChooserManager.
        MainScope().launch {
            // Forward the results to the ChromeClient so the file upload dialog can proceed.
            val chromeClient = nativeNavigationManager.getWebChromeClient()
            chromeClient.fileChooserManager.handlePermissionsResult(requestCode, grantResults)
        }
    }
}
