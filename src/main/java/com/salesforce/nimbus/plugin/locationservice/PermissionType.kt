/*
 * Groups location permissions that are checked and requested together.
 */
package com.salesforce.nimbus.plugin.locationservice

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** A set of permissions asked for together. */
sealed class PermissionType(private val perms: Array<String>) {
    /** Fine and coarse location. */
    class CoarseFine : PermissionType(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION))

    /**
     * Returns the array itself, not a copy, so it can be passed to a permission request.
     */
    fun getPerms() = perms

    /**
     * Counts as granted only when every permission in the set is granted.
     */
    fun isGranted(context: Context) =
        perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * True if the system asks for a rationale for any one permission in the set.
     */
    fun shouldShowRequestPermissionRationale(activity: Activity) =
        perms.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
}
