package com.obnerex.community.push

import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import java.util.WeakHashMap
import kotlin.reflect.KProperty
import org.json.JSONObject

/**
 * A push marker's attribute, named as its property and kept as a string; the attributes set in one
 * marker block add up to the event's attributes.
 */
private object PushAttribute {
    private val attributes = WeakHashMap<InstrumentationEventBuilder, JSONObject>()

    operator fun getValue(builder: InstrumentationEventBuilder, property: KProperty<*>): Any? =
        synchronized(attributes) { attributes[builder]?.opt(property.name) }

    operator fun setValue(builder: InstrumentationEventBuilder, property: KProperty<*>, value: Any?) {
        synchronized(attributes) {
            builder.attributes(attributes.getOrPut(builder) { JSONObject() }.put(property.name, value?.toString()))
        }
    }
}

internal var InstrumentationEventBuilder.type: Any? by PushAttribute
internal var InstrumentationEventBuilder.title: Any? by PushAttribute
internal var InstrumentationEventBuilder.body: Any? by PushAttribute
internal var InstrumentationEventBuilder.sourceId: Any? by PushAttribute
internal var InstrumentationEventBuilder.sourceObjectName: Any? by PushAttribute
internal var InstrumentationEventBuilder.targetPageRef: Any? by PushAttribute
internal var InstrumentationEventBuilder.targetPageUrl: Any? by PushAttribute
internal var InstrumentationEventBuilder.error: Any? by PushAttribute
