/*
 * Event decorator that fills an instrumentation event's attributes from buildEventAttr called with
 * no arguments; one shared object instance.
 */
package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.marker.setEventAttributes
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

internal data object DefaultEventAttributesMarker : (InstrumentationEventBuilder) -> Unit {
    override operator fun invoke(event: InstrumentationEventBuilder) {
        event.setEventAttributes(buildEventAttr())
    }
}
