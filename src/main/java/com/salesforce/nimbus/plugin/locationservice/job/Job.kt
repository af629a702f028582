/*
 * Holds what every location request shares: the client, the options and the callback, a
 * process-wide id, the priority derived from the options, and the way to report a failure.
 * Subclasses start their work in run and undo it in cleanup.
 */
package com.salesforce.nimbus.plugin.locationservice.job

import android.content.Context
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.salesforce.nimbus.plugin.locationservice.LocationResultCallback
import com.salesforce.nimbus.plugin.locationservice.LocationServiceFailure
import com.salesforce.nimbus.plugin.locationservice.LocationServiceFailureCode
import com.salesforce.nimbus.plugin.locationservice.LocationServiceOptions
import java.util.concurrent.atomic.AtomicInteger

/** A request for positions, answered through [callback]; it runs once location permission is there. */
abstract class Job(
    protected val client: FusedLocationProviderClient,
    protected val options: LocationServiceOptions?,
    protected val context: Context,
    protected val callback: LocationResultCallback
) {
    /**
     * Ids come from one AtomicInteger shared by all jobs. The first job gets 1, and ids stay
     * distinct across threads.
     */
    val jobId = nextJobId.incrementAndGet()

    /**
     * Null options and enableHighAccuracy false both give balanced power accuracy.
     */
    protected val priority
        get() = if (options?.enableHighAccuracy == true) LocationRequest.PRIORITY_HIGH_ACCURACY
        else LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

    abstract fun run()

    /** Stops what [run] started. */
    open fun cleanup() {}

    fun failToRun(code: LocationServiceFailureCode) {
        callback(null, LocationServiceFailure(context, code))
    }

    private companion object {
        val nextJobId = AtomicInteger()
    }
}
