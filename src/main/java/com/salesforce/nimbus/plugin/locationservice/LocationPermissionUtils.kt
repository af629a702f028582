/*
 * Answers whether location can be used: the GPS provider must be enabled and both the fine and
 * coarse location permissions must be granted.
 */
package com.salesforce.nimbus.plugin.locationservice

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

object LocationPermissionUtils {

  private val minimal_required_location_permissions = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

  private fun areLocationServicePermissionsGranted(context: Context): Boolean {
    // Both permissions must be granted, so holding only coarse location counts as not granted.
    return isPermissionGranted(context, minimal_required_location_permissions[0]) &&
           isPermissionGranted(context, minimal_required_location_permissions[1])
  }

  fun isLocationServiceEnabled(context: Context): Boolean {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only the GPS provider is checked, so location that comes from the network alone counts as
    // disabled.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
  }

  fun hasAllLocationPerms(context: Context):Boolean {
    return isLocationServiceEnabled(context) && areLocationServicePermissionsGranted(context)
  }

  private fun isPermissionGranted(context: Context, permission: String): Boolean {
    val result = ContextCompat.checkSelfPermission(context, permission)
    return result == PackageManager.PERMISSION_GRANTED
  }
}
