/*
 * Keeps Permission objects keyed by their request code, grants them by name, and routes Android
 * permission results back by code. requestPermission sends each request under permission.code(),
 * so onRequestPermissionsResult can find the same entry in the map. Results for codes that are not
 * registered, or that belong to other Permission types, go to the navigation manager on an
 * AppScope coroutine.
 */
package com.obnerex.community

import android.app.Activity
import android.webkit.PermissionRequest
import com.obnerex.community.navigation.NativeNavigationManager
import com.obnerex.community.permissions.Permission
import com.obnerex.community.permissions.PermissionManager
import com.obnerex.community.permissions.SimplePermission
import com.obnerex.community.permissions.StandardPermission
import com.obnerex.community.permissions.WebPermission
import com.obnerex.community.scopes.AppScope
import kotlinx.coroutines.launch

class CommunitiesWebviewPermissionManager(
    val nativeNavigationManager: NativeNavigationManager
) : PermissionManager {
    /**
     * mutableMapOf keeps insertion order, and getPermission scans in that order.
     */
    private val permissionList : MutableMap<Int, Permission> = mutableMapOf(

    )
    override fun addPermissions(vararg permissions: Permission) {
        permissions.forEach { addPermission(it) }
    }

    override fun addPermission(permission: Permission) {
        // A second permission with the same code replaces the first.
        permissionList[permission.code()] = permission
    }

    override fun removePermission(permission: Permission) {
        // Removes whatever entry is registered under this code, even if it is a different object.
        permissionList.remove(permission.code())
    }

    override fun getPermission(name: String): Permission? {
        // Case-insensitive linear scan that returns the first match, or null.
        return permissionList.values.find { it.name().lowercase() == name.lowercase() }
    }

    override fun grantPermission(
        activity: Activity,
        permissionRequest: PermissionRequest?,
        name: String
    ) {
        val perm = getPermission(name)
        // Only a WebPermission with a non-null request gets the request-aware grant. An unknown
        // name does nothing.
        if (permissionRequest != null && perm is WebPermission) {
            perm.grant(activity, permissionRequest)
        } else if (perm != null) {
            perm.grant(activity)
        }
    }

    override fun grantPermissions(
        activity: Activity,
        permissionRequest: PermissionRequest?,
        vararg names: String
    ) {
        names.forEach { grantPermission(activity, permissionRequest, it) }
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        val found = permissionList[requestCode]
        // The branches are tried in order, and the first type that matches handles the result.
        // Only StandardPermission gets the codes and grant results.
        when (found) {
            is StandardPermission -> {
                found.onResult(requestCode, grantResults, activity)
            }

            is SimplePermission -> {
                found.onResult()
            }

            else -> {
                // The forward is asynchronous, so this method returns before the navigation
                // manager handles the result.
                AppScope.launch {
                    nativeNavigationManager.onRequestPermissionResult(requestCode, permissions, grantResults)
                }
            }
        }
    }

}

fun Activity.requestPermission(permission: Permission) {
    // Sends a single permission request, using the permission's name as the Android permission
    // string and its code as the request code.
    this.requestPermissions(arrayOf(permission.name()), permission.code())
}
