/*
 * Gives InstrumentationEventBuilder named push properties, such as title or error. They are stored
 * through putAttribute and getAttribute, so each assignment adds to that builder's attributes.
 */
package com.obnerex.community.push

import com.obnerex.community.marker.getAttribute
import com.obnerex.community.marker.putAttribute
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import kotlin.reflect.KProperty

/**
 * A push marker's attribute, named as its property and kept as a string; the attributes set in one
 * marker block add up to the event's attributes.
 */
private object PushAttribute {
    /**
     * Returns the stored string, not the assigned object, or null if the property was never set on
     * this builder.
     */
    operator fun getValue(builder: InstrumentationEventBuilder, property: KProperty<*>): Any? = builder.getAttribute(property.name)

    /**
     * For example, sourceId = id stores "sourceId" mapped to id.toString(); assigning null removes
     * the key, as JSONObject.put does with null.
     */
    operator fun setValue(builder: InstrumentationEventBuilder, property: KProperty<*>, value: Any?) =
        builder.putAttribute(property.name, value?.toString())
}

/**
 * One delegate serves every property; only the property name tells them apart.
 */
internal var InstrumentationEventBuilder.type: Any? by PushAttribute
internal var InstrumentationEventBuilder.title: Any? by PushAttribute
internal var InstrumentationEventBuilder.body: Any? by PushAttribute
internal var InstrumentationEventBuilder.sourceId: Any? by PushAttribute
internal var InstrumentationEventBuilder.sourceObjectName: Any? by PushAttribute
internal var InstrumentationEventBuilder.targetPageRef: Any? by PushAttribute
internal var InstrumentationEventBuilder.targetPageUrl: Any? by PushAttribute
internal var InstrumentationEventBuilder.error: Any? by PushAttribute
