/*
 * Keeps started markers in one map keyed by enum constant. The default methods read and change
 * that same map, so contains, get and remove see what implementations put there.
 */
package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Holds the builders of the started markers until they end.
 */
interface MarkerManager<M : Enum<M>> {
  val markers: MutableMap<M, InstrumentationEventBuilder>

  suspend fun retrieveAnalyticsManager(): AnalyticsManager

  suspend fun createEvent(metadata: M): InstrumentationEventBuilder

  fun contains(marker: M): Boolean = markers.containsKey(marker)

  fun get(marker: M): InstrumentationEventBuilder? = markers[marker]

  /**
   * Returns the removed builder so the caller can finish its event; null if the marker was never
   * started.
   */
  fun remove(marker: M): InstrumentationEventBuilder? = markers.remove(marker)
}
