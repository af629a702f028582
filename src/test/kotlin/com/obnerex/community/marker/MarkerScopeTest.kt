/*
 * Checks GlobalMarkerScope, which pairs the start and end of a named marker into one analytics
 * event kept in the SDK's event store. end gives End.Marker with the event when the marker was
 * started and End.NotStarted otherwise; endError and markError add error attributes through a
 * builder block, and a marker's type picks the event schema. A session is started before the
 * marker so its id can be stamped on the event.
 */
package com.obnerex.community.marker

import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.ErrorType
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.SchemaType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkerScopeTest {

    @Test
    fun startedAndEndedMarkerStoresOneEventWithItsDurationAndSession() = runBlocking {
        GlobalServices.sessionManager.startSession()
        // The id is read now to compare with the one the event carries.
        val sessionId = GlobalServices.sessionManager.getCurrentSessionId()
        GlobalMarkerScope.start(GlobalMarker.PushPayloadParsed)
        // Sleeping 30 ms gives the lower bound for the event's duration checked below.
        Thread.sleep(30)

        val event = (GlobalMarkerScope.end(GlobalMarker.PushPayloadParsed) as End.Marker).event

        // The store is filtered by name because it may hold events of other markers; exactly one
        // match shows end stored the event once.
        val store = GlobalMarkerScope.markerManager.retrieveAnalyticsManager().eventStoreManager
        assertEquals(listOf(event), store.fetchAllEvents().filter { it.name == "PushPayloadParsed" })
        assertTrue(event.duration >= 30)
        assertNotNull(sessionId)
        assertEquals(sessionId, event.sessionId)
        // The first end cleared the marker, so a second end finds nothing started.
        assertEquals(End.NotStarted, GlobalMarkerScope.end(GlobalMarker.PushPayloadParsed))

        GlobalMarkerScope.start(GlobalMarker.PushPayloadParsed)
        // tryEnd ends a started marker like end, and afterwards isStarted is false.
        assertTrue(GlobalMarkerScope.tryEnd(GlobalMarker.PushPayloadParsed) {} is End.Marker)
        assertFalse(GlobalMarkerScope.isStarted(GlobalMarker.PushPayloadParsed))
    }

    @Test
    fun errorEndsCarryTheErrorReason() = runBlocking {
        GlobalMarkerScope.start(GlobalMarker.MarketingCloudFirebaseTokenReceived)
        // endError ends the marker and marks the event as an error; the block sets the reason
        // through the event attributes, which also get isError.
        val ended = GlobalMarkerScope.endError(GlobalMarker.MarketingCloudFirebaseTokenReceived) {
            setEventAttributes(buildErrorEvent("Firebase token null"))
        } as End.Marker
        // markError records a one-off error event with no start; setErrorReason stores the
        // exception's toString, class name then message.
        val marked = GlobalMarkerScope.markError(GlobalMarker.ImageCacheFailedToEvictAll) {
            setErrorReason(IllegalStateException("disk full"))
        }

        assertEquals(ErrorType.error, ended.event.errorType)
        assertEquals("Firebase token null", ended.event.attributes.getString("errorReason"))
        assertTrue(ended.event.attributes.getBoolean("isError"))
        assertEquals(ErrorType.error, marked.event.errorType)
        assertEquals("java.lang.IllegalStateException: disk full", marked.event.attributes.getString("errorReason"))
    }

    @Test
    fun theMarkersTypeChoosesTheEventSchema() = runBlocking {
        // ProcessCreated gives a performance event and AppDeepLink an interaction event, so each
        // marker's type decides the schema.
        assertEquals(SchemaType.LightningPerformance, GlobalMarkerScope.mark(GlobalMarker.ProcessCreated).event.schemaType)
        assertEquals(SchemaType.LightningInteraction, GlobalMarkerScope.mark(GlobalMarker.AppDeepLink).event.schemaType)
    }
}
