/*
 * Marks an instrumentation event as failed because an id's entity type is unsupported, using an
 * error reason that embeds the id.
 */
package com.obnerex.community.downloads

import com.obnerex.community.marker.setErrorReason
import com.obnerex.community.sfdcid.SfdcId
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

private class UnknownEntityTypeMarker(private val id: SfdcId) : (InstrumentationEventBuilder) -> Unit {
    override fun invoke(builder: InstrumentationEventBuilder) {
        builder.setErrorReason("UnknownEntityType: $id")
    }
}

/**
 * Sets the reason directly on this builder and returns Unit.
 */
internal fun InstrumentationEventBuilder.unsupportedBlock(id: SfdcId) = UnknownEntityTypeMarker(id)(this)
