/*
 * Event decorator like DefaultEventAttributesMarker, except that buildEventAttr is given the
 * global user manager, so the attributes are built with access to the current user state.
 */
package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.setEventAttributes
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

internal data object ResumeEventAttributesMarker : (InstrumentationEventBuilder) -> Unit {
    override operator fun invoke(event: InstrumentationEventBuilder) {
        event.setEventAttributes(buildEventAttr(GlobalServices.userManager))
    }
}
