/*
 * Records timed instrumentation events keyed by enum markers and routes each public call onto
 * InstrumentationScope's coroutine context. Starting a marker puts a builder into
 * markerManager.markers, and the end methods later take it back out. Each end variant stamps the
 * end time and error type, runs the caller's block, removes the marker, then builds, stores and
 * logs the event. The mark variants skip the map: they build an event that starts and ends at
 * once.
 */
package com.obnerex.community.marker

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.InstrumentationScope
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import kotlinx.coroutines.withContext

/**
 * markerType defaults to Performance and is only exposed for the interface; nothing in this class
 * reads it.
 */
class CommunitiesMarkerScope<M : Enum<M>>(
  override val markerManager: CommunitiesMarkerManager<M>,
  override val markerType: MarkerType = MarkerType.Performance,
) : MarkerScope<M> {

  /**
   * Stays true from start until an end variant or tryEnd removes the marker.
   */
  override fun isStarted(marker: M): Boolean = markerManager.contains(marker)

  /**
   * Returns End.NotStarted when no builder is stored for the marker.
   */
  override suspend fun end(marker: M, block: (InstrumentationEventBuilder.() -> Unit)?): End =
    withContext(InstrumentationScope.coroutineContext) {
      endErrorType(marker, InstrumentationEvent.ErrorType.info, block)
    }

  override suspend fun endError(marker: M, block: (InstrumentationEventBuilder.() -> Unit)?): End =
    withContext(InstrumentationScope.coroutineContext) {
      endErrorType(marker, InstrumentationEvent.ErrorType.error, block)
    }

  override suspend fun endWarn(marker: M, block: (InstrumentationEventBuilder.() -> Unit)?): End =
    withContext(InstrumentationScope.coroutineContext) {
      endErrorType(marker, InstrumentationEvent.ErrorType.warn, block)
    }

  override suspend fun mark(marker: M, block: (InstrumentationEventBuilder.() -> Unit)?) =
    withContext(InstrumentationScope.coroutineContext) {
      markErrorType(marker, InstrumentationEvent.ErrorType.info, block)
    }

  override suspend fun mark(
    marker: M,
    isSuccess: Boolean,
    block: (InstrumentationEventBuilder.() -> Unit)?
  ): End.Marker =
    withContext(InstrumentationScope.coroutineContext) {
      // For example, isSuccess false logs the event as FAIL at error level.
      val type = if (isSuccess) {
        InstrumentationEvent.ErrorType.info
      } else {
        InstrumentationEvent.ErrorType.error
      }

      markErrorType(marker, type, block)
    }

  override suspend fun markError(marker: M, block: (InstrumentationEventBuilder.() -> Unit)?) =
    withContext(InstrumentationScope.coroutineContext) {
      markErrorType(marker, InstrumentationEvent.ErrorType.error, block)
    }

  override suspend fun markWarn(marker: M, block: (InstrumentationEventBuilder.() -> Unit)?) =
    withContext(InstrumentationScope.coroutineContext) {
      markErrorType(marker, InstrumentationEvent.ErrorType.warn, block)
    }

  override suspend fun start(
    marker: M,
    mode: StartMode,
    block: (InstrumentationEventBuilder.() -> Unit)?
  ) = withContext(InstrumentationScope.coroutineContext) {
    // Without StartMode.Always, a second start keeps the first builder and its start time; Always
    // replaces it with a fresh one.
    if (!markerManager.markers.containsKey(marker) || mode == StartMode.Always) {
      val builder = markerManager.createEvent(marker)

      builder.name(marker.getEventName())

      // The start time is taken before the block runs, so work done in the block counts toward the
      // duration.
      builder.startNow()
      block?.invoke(builder)

      markerManager.markers[marker] = builder
    }
  }

  override suspend fun tryEnd(
    marker: M,
    block: InstrumentationEventBuilder.() -> Unit,
  ): End = withContext(InstrumentationScope.coroutineContext) {
    markerManager.get(marker)?.run {
      try {
        errorType(InstrumentationEvent.ErrorType.info)
        block()
      } catch (e: Throwable) {
        errorType(InstrumentationEvent.ErrorType.error)
      }

      // Here the end time comes after the block, so the block's work is inside the duration.
      endNow()

      // Removed before storing, as endErrorType does, so the marker counts as ended.
      markerManager.remove(marker)

      end()
    } ?: End.NotStarted
  }

  private suspend fun endErrorType(
    marker: M,
    errorType: InstrumentationEvent.ErrorType,
    block: (InstrumentationEventBuilder.() -> Unit)?
  ): End = withContext(InstrumentationScope.coroutineContext) {
    markerManager.get(marker)?.run {
      // The end time comes before the block, so the block isn't timed; because the block runs
      // after errorType, it can still change the type.
      endNow()
      errorType(errorType)
      block?.invoke(this)

      markerManager.remove(marker)

      end()
    } ?: End.NotStarted
  }

  private suspend fun InstrumentationEventBuilder.end(): End.Marker = withContext(
    InstrumentationScope.coroutineContext
  ) {
    // Uses the session current at end time, not at start time.
    val sessionId = GlobalServices.sessionManager.getCurrentSessionId()

    sessionId(sessionId)

    val event = buildEvent()

    // The event is stored before it is logged, so a failing store also skips the log line.
    markerManager.retrieveAnalyticsManager().getEventStoreManager().storeEvent(event)

    with(event) {
      logEvent()
    }

    End.Marker(event)
  }

  private suspend fun markErrorType(
    marker: M,
    errorType: InstrumentationEvent.ErrorType,
    block: (InstrumentationEventBuilder.() -> Unit)?
  ) = withContext(InstrumentationScope.coroutineContext) {
    // This builder never enters markers, so isStarted and the end methods never see it.
    val builder = markerManager.createEvent(marker)

    builder.name(marker.getEventName())

    builder.startAndEndNow()
    builder.errorType(errorType)
    block?.invoke(builder)

    builder.end()
  }

  private fun InstrumentationEvent.logEvent() {
    val logger = GlobalServices.logger

    // A zero duration prints no suffix; 120 prints "+120ms".
    val durationText = if (duration == 0L) {
      ""
    } else {
      "+${duration}ms"
    }

    // Copying into a HashMap prints the attributes as {key=value}, so name "login" with attribute
    // a=1 and 120ms gives "login{a=1} +120ms".
    val eventString = if (attributes != null && attributes.length() > 0) {
      val attributesMap = HashMap<String, Any>()

      for (attributeKey in attributes.keys()) {
        attributesMap[attributeKey] = attributes[attributeKey]
      }

      "$name$attributesMap $durationText"
    } else {
      "$name $durationText"
    }

    // A missing error type is logged as a warning prefixed "????".
    when (errorType) {
      null -> logger.w("???? $eventString")
      InstrumentationEvent.ErrorType.info -> logger.i("OKAY $eventString")
      InstrumentationEvent.ErrorType.warn -> logger.w("WARN $eventString")
      InstrumentationEvent.ErrorType.error -> logger.e("FAIL $eventString")
    }
  }
}
