/*
 * Lets marker enums declare which schema their events get, through markerType.
 */
package com.obnerex.community.marker

/**
 * What a marker enum tells about each of its entries.
 */
interface Metadata {
  val markerType: MarkerType
}

/** The AILTN schema an event is given: performance or interaction. */
enum class MarkerType {
  Performance,
  Interaction
}

/** A marker kept from the app's earlier event names. */
@Retention(AnnotationRetention.SOURCE)
annotation class Legacy
