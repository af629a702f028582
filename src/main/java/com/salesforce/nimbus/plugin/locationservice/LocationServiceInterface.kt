/*
 * Declares the location calls the page makes: a one-off position, or a watch that keeps reporting
 * until it is stopped with the id that startWatchingPosition returned.
 */
package com.salesforce.nimbus.plugin.locationservice

/** The location service's methods as the page calls them. */
interface LocationServiceInterface {
    fun getCurrentPosition(options: LocationServiceOptions?, callback: LocationResultCallback)

    fun startWatchingPosition(options: LocationServiceOptions?, callback: LocationResultCallback): WatchId

    fun stopWatchingPosition(watchId: WatchId)
}

/** Receives a position, or the failure that kept it from being found. */
typealias LocationResultCallback = (result: LocationResult?, failure: LocationServiceFailure?) -> Unit

/** Names a watch started by startWatchingPosition. */
typealias WatchId = Int
