/*
 * Sets a throwable as the error reason of an instrumentation event builder.
 */
package com.obnerex.community.downloads

import com.obnerex.community.marker.setErrorReason
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

private class ThrowableErrorMarker(private val t: Throwable) : (InstrumentationEventBuilder) -> Unit {
    override fun invoke(builder: InstrumentationEventBuilder) {
        builder.setErrorReason(t)
    }
}

/**
 * Builds the marker and invokes it on this builder at once, so the call returns Unit.
 */
internal fun InstrumentationEventBuilder.errorBlock(t: Throwable) = ThrowableErrorMarker(t)(this)
