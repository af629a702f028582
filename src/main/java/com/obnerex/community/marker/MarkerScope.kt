/*
 * Declares how markers of an enum type M become instrumentation events. Each call takes an
 * optional block that runs on the InstrumentationEventBuilder to add attributes before the event
 * is built. The end calls return End, so callers can tell a stored event from a marker that was
 * never started; the mark calls always return End.Marker, as their type requires. The builders of
 * started markers are kept in markerManager.
 */
package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Records markers of type [M] as instrumentation events: a started marker is stored when it
 * ends, a mark is stored at once.
 */
interface MarkerScope<M : Enum<M>> {
  val markerManager: MarkerManager<M>
  val markerType: MarkerType

  fun isStarted(marker: M): Boolean

  suspend fun start(
    marker: M,
    mode: StartMode = StartMode.Always,
    block: (InstrumentationEventBuilder.() -> Unit)? = null
  )

  suspend fun end(marker: M, block: (InstrumentationEventBuilder.() -> Unit)? = null): End

  suspend fun endError(marker: M, block: (InstrumentationEventBuilder.() -> Unit)? = null): End

  suspend fun endWarn(marker: M, block: (InstrumentationEventBuilder.() -> Unit)? = null): End

  /**
   * Unlike the other end calls, this one requires its block.
   */
  suspend fun tryEnd(marker: M, block: InstrumentationEventBuilder.() -> Unit): End

  suspend fun mark(marker: M, block: (InstrumentationEventBuilder.() -> Unit)? = null): End.Marker

  /**
   * isSuccess selects between a normal mark and an error mark.
   */
  suspend fun mark(
    marker: M,
    isSuccess: Boolean,
    block: (InstrumentationEventBuilder.() -> Unit)? = null
  ): End.Marker

  suspend fun markError(marker: M, block: (InstrumentationEventBuilder.() -> Unit)? = null): End.Marker

  suspend fun markWarn(marker: M, block: (InstrumentationEventBuilder.() -> Unit)? = null): End.Marker
}

enum class StartMode {
  /** Starts again even when the marker is already started. */
  Always,
  IfNotStarted
}

/**
 * Lets callers act on the stored event or skip the case where nothing had been started.
 */
sealed class End {
  /** The marker was ended and [event] was stored. */
  data class Marker(val event: InstrumentationEvent) : End()

  object NotStarted : End()
}
