/*
 * Extensions that fill feedback instrumentation events with a type attribute and a data attribute.
 * The data attribute is a JSON object of named reports, each a JSON object of strings built from a
 * map or from a map-building block.
 */
package com.obnerex.community.feedback

import com.obnerex.community.marker.getAttribute
import com.obnerex.community.marker.putAttribute
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import org.json.JSONObject

/** The kind of failure a feedback marker reports; it and [data] add up to the event's attributes. */
internal var InstrumentationEventBuilder.type: String
    get() = getAttribute("type")?.toString().orEmpty()
    set(value) {
        putAttribute("type", value)
    }

/** Sets the marker's data to the reports named in [block]. */
internal fun InstrumentationEventBuilder.data(block: FeedbackData.() -> Unit) {
    putAttribute("data", FeedbackData().apply(block).reports)
}

/** Named reports, each a map of strings. */
internal class FeedbackData {
    val reports = JSONObject()

    infix fun String.report(values: Map<String, String>) {
        // A repeated name replaces the earlier report.
        reports.put(this, JSONObject(values))
    }

    infix fun String.report(block: MutableMap<String, String>.() -> Unit) = report(mutableMapOf<String, String>().apply(block))
}
