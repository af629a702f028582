package com.obnerex.community.feedback

import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import java.util.WeakHashMap
import org.json.JSONObject

/**
 * The attributes set in one feedback marker block; [type] and [data] add up to the event's
 * attributes.
 */
private val feedbackAttributes = WeakHashMap<InstrumentationEventBuilder, JSONObject>()

private fun InstrumentationEventBuilder.attribute(name: String, value: Any) = synchronized(feedbackAttributes) {
    attributes(feedbackAttributes.getOrPut(this) { JSONObject() }.put(name, value))
}

/** The kind of failure a feedback marker reports. */
internal var InstrumentationEventBuilder.type: String
    get() = synchronized(feedbackAttributes) { feedbackAttributes[this]?.optString("type").orEmpty() }
    set(value) {
        attribute("type", value)
    }

/** Sets the marker's data to the reports named in [block]. */
internal fun InstrumentationEventBuilder.data(block: FeedbackData.() -> Unit) {
    attribute("data", FeedbackData().apply(block).reports)
}

/** Named reports, each a map of strings. */
internal class FeedbackData {
    val reports = JSONObject()

    infix fun String.report(values: Map<String, String>) {
        reports.put(this, JSONObject(values))
    }

    infix fun String.report(block: MutableMap<String, String>.() -> Unit) = report(mutableMapOf<String, String>().apply(block))
}
