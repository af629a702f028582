/*
 * Turns enum markers into SDK instrumentation event builders. Both suspend methods run in
 * InstrumentationScope's coroutine context. createEvent calls retrieveAnalyticsManager again for
 * every event, and that call suspends until the user manager publishes a non-null analytics
 * manager, so no event is built before then.
 */
package com.obnerex.community.marker

import android.app.Application
import com.obnerex.community.app.InstrumentationScope
import com.obnerex.community.service.CommunityUserManager
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * M's constants must also implement Metadata, because createEvent casts to it and a failed cast
 * throws ClassCastException.
 */
class CommunitiesMarkerManager<M : Enum<M>>(
    val application: Application,
    private val lazyUserManager: Lazy<CommunityUserManager>
) : MarkerManager<M> {

    /**
     * Starts empty; nothing in this class adds to it.
     */
    override val markers: MutableMap<M, InstrumentationEventBuilder> =
        mutableMapOf()

    /**
     * Waits for the user manager to provide a non-null analytics manager and returns the SDK
     * [AnalyticsManager] it wraps.
     */
    @Suppress("DEPRECATION")
    override suspend fun retrieveAnalyticsManager(): AnalyticsManager =
        withContext(InstrumentationScope.coroutineContext) {
            // Reading value initialises the Lazy on first use. first() suspends until a non-null
            // element arrives and then stops collecting, so a flow that never emits one leaves the
            // caller suspended until it is cancelled.
            lazyUserManager.value.analyticsManager
                .filterNotNull()
                .first()
                .analyticsManager
        }

    override suspend fun createEvent(metadata: M): InstrumentationEventBuilder =
        withContext(InstrumentationScope.coroutineContext) {
            // Matched on the marker's metadata type. Interaction markers get the interaction
            // schema with an empty page.
            when ((metadata as Metadata).markerType) {
                // Only Performance takes this branch; every other type, not just Interaction,
                // falls to else.
                MarkerType.Performance ->
                    InstrumentationEventBuilder.getInstance(retrieveAnalyticsManager(), application)
                        .schemaType(InstrumentationEvent.SchemaType.LightningPerformance)
                        .eventType(InstrumentationEvent.EventType.user)
                else ->
                    InstrumentationEventBuilder.getInstance(retrieveAnalyticsManager(), application)
                        .schemaType(InstrumentationEvent.SchemaType.LightningInteraction)
                        .eventType(InstrumentationEvent.EventType.user)
                        .page(emptyPage)
            }
    }
}
