package com.obnerex.community.permissions

import android.Manifest
import android.app.Activity
import android.webkit.PermissionRequest
import androidx.core.app.ActivityCompat

/**
 * A runtime permission: its name and the request code its result comes back with.
 */
interface Permission {
    fun code(): Int
    fun name(): String
    fun grant(ctx: Activity)
}

/**
 * A permission whose result is read from the grant results.
 */
interface StandardPermission : Permission {
    fun onResult(requestCode: Int, grantResults: IntArray, activity: Activity)
}

/**
 * A permission that only needs to know a result arrived.
 */
interface SimplePermission : Permission {
    fun onResult()
}

/**
 * A permission asked for by a page in the web view.
 */
interface WebPermission : SimplePermission {
    fun grant(ctx: Activity, request: PermissionRequest)
}

interface PermissionManager {
    fun addPermissions(vararg permissions: Permission)
    fun addPermission(permission: Permission)
    fun removePermission(permission: Permission)
    fun getPermission(name: String): Permission?
    fun grantPermission(activity: Activity, permissionRequest: PermissionRequest?, name: String)
    fun grantPermissions(activity: Activity, permissionRequest: PermissionRequest?, vararg names: String)
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}

/**
 * The biometric permission for the biometric lock.
 */
class BiometricsPermission : SimplePermission {
    override fun code() = PermissionCodes.REQUEST_FINGERPRINT_PERMISSION
    override fun name() = Manifest.permission.USE_BIOMETRIC

    override fun grant(ctx: Activity) {
        ActivityCompat.requestPermissions(ctx, arrayOf(name()), code())
    }

    override fun onResult() = Unit
}
