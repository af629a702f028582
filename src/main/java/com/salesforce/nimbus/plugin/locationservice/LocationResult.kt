/*
 * Converts an Android Location into the coordinates and timestamp handed to the page.
 */
package com.salesforce.nimbus.plugin.locationservice

import android.location.Location

/** A position as the page receives it: its coordinates and when it was taken (ms since the epoch). */
data class LocationResult(val coords: Coordinates, val timestamp: Long) {
    /**
     * Widens the Float accuracy to Double; the time is copied as it is.
     */
    constructor(location: Location) : this(
        Coordinates(location.latitude, location.longitude, location.accuracy.toDouble()),
        location.time
    )
}

/** Degrees, and the accuracy in metres. */
data class Coordinates(val latitude: Double, val longitude: Double, val accuracy: Double)
