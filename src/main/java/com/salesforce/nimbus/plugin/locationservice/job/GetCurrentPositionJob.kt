/*
 * Asks the fused location provider once for a fresh location. It answers the callback with a
 * result, or with an UNKNOWN_REASON failure when no location arrives.
 */
package com.salesforce.nimbus.plugin.locationservice.job

import android.content.Context
import com.google.android.gms.location.FusedLocationProviderClient
import com.salesforce.nimbus.plugin.locationservice.LocationResult
import com.salesforce.nimbus.plugin.locationservice.LocationResultCallback
import com.salesforce.nimbus.plugin.locationservice.LocationServiceFailureCode
import com.salesforce.nimbus.plugin.locationservice.LocationServiceOptions

/** Answers once with the current position. */
class GetCurrentPositionJob(
    client: FusedLocationProviderClient,
    options: LocationServiceOptions?,
    context: Context,
    callback: LocationResultCallback
) : Job(client, options, context, callback) {
    override fun run() {
        // A successful task can still carry a null location, and that case ends in UNKNOWN_REASON
        // just like a failed task. The null token means no cancellation is wired in.
        client.getCurrentLocation(priority, null)
            .addOnSuccessListener { location ->
                if (location != null) callback(LocationResult(location), null)
                else failToRun(LocationServiceFailureCode.UNKNOWN_REASON)
            }
            .addOnFailureListener { failToRun(LocationServiceFailureCode.UNKNOWN_REASON) }
    }
}
