package com.obnerex.community.ailtn

import com.obnerex.community.data.Logger
import com.obnerex.community.service.CommunityUserManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.transform.AILTNTransform
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds AILTN payloads from the stored instrumentation events and keeps track of the
 * event ids sent for each transaction so they can be deleted afterwards.
 */
class CommunityEventStoreManager(
    val logger: Logger,
    val userManager: CommunityUserManager
) {
    /**
     * Maps a transaction id to the ids of events sent under it. Building again with the same id
     * replaces the earlier list.
     */
    private var eventStore = HashMap<String, List<String>>()

    /**
     * This will retrieve the entire event storage and build a JSON representation of
     * [InstrumentationEvent] objects. This will store the
     * [eventIDs][InstrumentationEvent.eventId] along with the `transactionID`
     * provided until they are deleted by calling [deleteEvents].
     *
     * @param transactionId the value used to associate the events captured
     * @return the built JSON object, or null if there were no events stored at the time of
     * calling or the creation of the payload failed
     */
    fun buildAllEventsPayload(transactionId: String): JSONObject? = try {
        val analyticsManager = userManager.analyticsManager.value
        // A missing analytics or event store manager gives an empty list, so the result is null.
        val events = analyticsManager?.eventStoreManager?.fetchAllEvents().orEmpty()
        buildAllEventsPayload(transactionId, events)
    } catch (throwable: Throwable) {
        logger.e("The event payload could not be built", throwable)
        // return nothing instead of throwing
        null
    }

    /**
     * This will iterate through the [events] provided and build a JSON representation of
     * [InstrumentationEvent] objects. This will store the
     * [eventIDs][InstrumentationEvent.eventId] along with the `transactionID`
     * provided until they are deleted by calling [deleteEvents].
     *
     * @param transactionId the value used to associate the events captured
     * @param events the list of [InstrumentationEvent]s captured for AILTN
     * @return the built JSON object or null if [events] is empty
     * @throws JSONException if the creation of the payload fails in any way
     */
    @Throws(JSONException::class)
    fun buildAllEventsPayload(
        transactionId: String,
        events: List<InstrumentationEvent>
    ): JSONObject? {
        // No entry is stored here either, so deleting this transaction later only logs a warning.
        if (events.isEmpty()) return null

        val logLines = JSONArray()
        val eventIds = mutableListOf<String>()
        val transformer = AILTNTransform()

        events.forEach { event ->
            val eventId = event.eventId
            // The id is kept even when the transform yields nothing, so events without a log line
            // are still deleted with the transaction.
            eventIds.add(eventId)
            transformer.transform(event)?.let {
                // the schema type moves out of the payload into the data object
                val data = JSONObject().apply {
                    // Reading the key throws if the transform left it out, which fails the whole
                    // payload.
                    put(SCHEMA_TYPE, it[SCHEMA_TYPE])
                    it.remove(SCHEMA_TYPE)
                    // The rest is nested as a string, e.g.
                    // {"code":"ailtn","data":{"schemaType":…,"payload":"{…}"}}.
                    put(PAYLOAD, it.toString())
                }

                val logLine = JSONObject()
                logLine.put(CODE, AILTN)
                logLine.put(DATA, data)

                logLines.put(logLine)
            }
        }

        // keep the event ids in memory until the events of this transaction are deleted
        eventStore[transactionId] = eventIds

        return JSONObject().apply {
            put(LOG_LINES, logLines)
        }
    }

    fun deleteEvents(transactionId: String) {
        if (eventStore.containsKey(transactionId)) {
            userManager.analyticsManager.value
                ?.eventStoreManager?.deleteEvents(eventStore[transactionId])
            // The entry is dropped even when no analytics manager could delete the events.
            eventStore.remove(transactionId)
        } else {
            logger.w("Failed to delete events. Events not in store")
        }
    }

    /**
     * Only forgets the ids; the stored events stay and are fetched again by the next build.
     */
    fun cleanupStore() {
        eventStore.clear()
    }

    fun hasEventsFor(transactionId: String): Boolean {
        return eventStore.containsKey(transactionId)
    }

    companion object {
        private const val CODE = "code"
        private const val DATA = "data"
        private const val PAYLOAD = "payload"
        private const val LOG_LINES = "logLines"
        private const val SCHEMA_TYPE = "schemaType"
        private const val AILTN = "ailtn"
    }
}
