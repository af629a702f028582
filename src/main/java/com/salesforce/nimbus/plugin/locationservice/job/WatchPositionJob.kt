/*
 * Registers for repeated location updates and forwards each one as a LocationResult until cleanup
 * removes the registration.
 */
package com.salesforce.nimbus.plugin.locationservice.job

import android.content.Context
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.salesforce.nimbus.plugin.locationservice.LocationResult
import com.salesforce.nimbus.plugin.locationservice.LocationResultCallback
import com.salesforce.nimbus.plugin.locationservice.LocationServiceFailureCode
import com.salesforce.nimbus.plugin.locationservice.LocationServiceOptions

/** Answers with each new position until cleaned up. */
class WatchPositionJob(
    client: FusedLocationProviderClient,
    options: LocationServiceOptions?,
    context: Context,
    callback: LocationResultCallback
) : Job(client, options, context, callback) {
    /**
     * Kept as a field so that cleanup passes the same listener instance that run registered; a new
     * lambda would not match it.
     */
    private val listener = LocationListener { callback(LocationResult(it), null) }

    override fun run() {
        val request = LocationRequest.create().also {
            it.priority = priority
            // Asks for an update about every 1000 ms at the job's priority.
            it.interval = WATCH_INTERVAL_MS
        }
        // Updates are delivered on the main looper. Only a failed registration reaches the failure
        // path; a missing fix does not.
        client.requestLocationUpdates(request, listener, Looper.getMainLooper())
            .addOnFailureListener { failToRun(LocationServiceFailureCode.UNKNOWN_REASON) }
    }

    override fun cleanup() {
        client.removeLocationUpdates(listener)
    }

    private companion object {
        const val WATCH_INTERVAL_MS = 1000L
    }
}
