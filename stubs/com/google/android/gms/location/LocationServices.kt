// Stand-in for Google Play services' location API (com.google.android.gms.location): the served
// client needs Play services on the device, so this one answers from Android's own LocationManager,
// and the settings check from whether the provider a request needs is enabled.
package com.google.android.gms.location

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(activity: Activity) = SettingsClient(activity)
}

class LocationRequest {
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    var interval = 0L

    /** The provider that serves this request: GPS for high accuracy, else the network. */
    internal val provider get() = if (priority == PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}

fun interface LocationListener {
    fun onLocationChanged(location: Location)
}

class FusedLocationProviderClient(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationListener, android.location.LocationListener>()

    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        val source = TaskCompletionSource<Location?>()
        val provider = LocationRequest().also { it.priority = priority }.provider
        // The cancellation token is never read, so cancelling it leaves the task to finish on its
        // own, whereas in Play services a cancelled token cancels the request.
        manager.getCurrentLocation(provider, null, ContextCompat.getMainExecutor(context)) { source.setResult(it) }
        return source.task
    }

    fun requestLocationUpdates(request: LocationRequest, listener: LocationListener, looper: Looper?): Task<Void?> {
        val platformListener = android.location.LocationListener { listener.onLocationChanged(it) }
        listeners[listener] = platformListener
        manager.requestLocationUpdates(request.provider, request.interval, 0f, platformListener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(listener: LocationListener): Task<Void?> {
        listeners.remove(listener)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}

class LocationSettingsRequest private constructor(internal val requests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        /**
         * The argument is ignored in this stub, while in Play services it changes how the
         * resolution dialog is shown.
         */
        fun setAlwaysShow(alwaysShow: Boolean) = this

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }

        fun build() = LocationSettingsRequest(requests)
    }
}

object LocationSettingsStatusCodes {
    const val RESOLUTION_REQUIRED = 6
}

class SettingsClient(private val activity: Activity) {
    /** Fails with a resolution (the location settings screen) while a provider the requests need is off. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<Void?> {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (request.requests.all { manager.isProviderEnabled(it.provider) }) return Tasks.forResult(null)
        val settings = PendingIntent.getActivity(
            activity, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE
        )
        return Tasks.forException(
            ResolvableApiException(Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings))
        )
    }
}
