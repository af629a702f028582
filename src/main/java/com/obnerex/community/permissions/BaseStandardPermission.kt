package com.obnerex.community.permissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Base implementation of [StandardPermission]. Handles the base behavior of [grant] and [onResult]
 * and provides callbacks that a concrete implementation must fill out. Does not handle the case where
 * the permission was already denied and Android should not show the rationale. User must enable the
 * permission in application level settings.
 *
 * @property name The [Manifest.permission]
 * @property code The integer request code use for the request and result callbacks.
 *
 */
abstract class BaseStandardPermission(val name: String, val code: Int):StandardPermission {
    override fun name():String = name
    override fun code():Int = code

    override fun grant(ctx: Activity) {
        when {
            // An already granted permission skips both rationale and request; false marks that no
            // dialog was shown.
            ContextCompat.checkSelfPermission(ctx, name()) == PackageManager.PERMISSION_GRANTED -> {
                onPermissionGranted(false)
            }
            // Checked before requesting, so a rationale is offered instead of asking again
            // straight away.
            ActivityCompat.shouldShowRequestPermissionRationale(ctx, name()) -> {
                this.onShouldShowRequestPermissionRationale()
            }
            else -> {
                ActivityCompat.requestPermissions(ctx, arrayOf(name()), code())
            }
        }
    }

    /**
     * requestCode is not checked here, so callers must route each result to the matching
     * permission.
     */
    override fun onResult(requestCode: Int, grantResults: IntArray, activity: Activity) {
        // Only the first result is read, since a single permission is requested; an empty array
        // counts as denied.
        val grantResult = grantResults.getOrNull(0)
        if (grantResult == null || grantResult == PackageManager.PERMISSION_DENIED) {
            onPermissionDenied(true)
        } else if (grantResult == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(true)
        }
    }

    /**
     * Handle the case where the permission request is denied.
     */
    abstract fun onPermissionDenied(isDialog:Boolean)

    /**
     * Handle the case where the user has granted permission.
     */
    abstract fun onPermissionGranted(isDialog: Boolean)

    /**
     * Handle the case where the user has denied permission, but we believe we should show
     * a rationale dialog before again asking for permission, or otherwise before handling the flow.
     * Note that if Android determines that it will never allow the permission to be granted then
     * this callback is not invoked. In that case, the user must enable the permission at the
     * application level settings.
     */
    abstract fun onShouldShowRequestPermissionRationale()
}
