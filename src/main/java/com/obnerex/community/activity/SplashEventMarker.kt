/*
 * Fills an instrumentation event with the attributes from buildEventAttr, and can be passed
 * anywhere a function from event builder to Unit is expected.
 */
package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.marker.setEventAttributes
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

internal object SplashEventMarker : (InstrumentationEventBuilder) -> Unit {
    override fun invoke(event: InstrumentationEventBuilder) {
        event.setEventAttributes(buildEventAttr())
    }
}
