package com.salesforce.nimbus.plugin.locationservice

/** How a position is wanted: [enableHighAccuracy] asks for GPS rather than the network. */
data class LocationServiceOptions(val enableHighAccuracy: Boolean = false)
