/*
 * Requests coarse and fine location together and reports the outcome to a WebView geolocation
 * callback. The caller sets callback and origin before the result arrives. onResult then invokes
 * the callback with allowed true only when both entries are granted, and never asks the WebView to
 * retain the choice.
 */
package com.obnerex.community.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.GeolocationPermissions
import androidx.core.app.ActivityCompat

class GeoLocationPermission : StandardPermission {
    override fun code(): Int = PermissionCodes.PERMISSIONS_REQUEST_CODE_LOCATION
    override fun name() = Manifest.permission.ACCESS_FINE_LOCATION

    var callback: GeolocationPermissions.Callback? = null
    var origin: String? = null

    private val permissionRequests = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    override fun onResult(requestCode: Int, grantResults: IntArray, activity: Activity) {
        // Results with other request codes are ignored, and a partial grant such as [GRANTED,
        // DENIED] still reports false.
        if (requestCode == PermissionCodes.PERMISSIONS_REQUEST_CODE_LOCATION) {
            // An interrupted request returns no results and is treated as denied.
            if (grantResults.size >= 2 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED
            ) {
                callback?.invoke(origin, true, false)
            } else {
                callback?.invoke(origin, false, false)
            }
        }
    }

    override fun grant(ctx: Activity) {
        ActivityCompat.requestPermissions(ctx, permissionRequests, code())
    }
}
