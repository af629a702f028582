/*
 * Builds location failures from a failure code, whose string resource supplies the message unless
 * a message is given.
 */
package com.salesforce.nimbus.plugin.locationservice

import android.content.Context

/** Why no position came, as the page receives it: a [code] and a message. */
class LocationServiceFailure(val code: LocationServiceFailureCode, override val message: String) : Exception(message) {
    /**
     * Looks up the message through the code's messageId; for example, USER_DENIED_PERMISSION gives
     * the location_failure_denied string.
     */
    constructor(context: Context, code: LocationServiceFailureCode) : this(code, context.getString(code.messageId))

    companion object {
        // A non-null error text takes precedence over the resource message.
        fun serviceNotEnabled(context: Context, error: String?) =
            LocationServiceFailure(LocationServiceFailureCode.SERVICE_NOT_ENABLED, error ?: context.getString(R.string.location_failure_not_enabled))
    }
}

/**
 * Each code carries the string resource id of its default message.
 */
enum class LocationServiceFailureCode(val messageId: Int) {
    LOCATION_SERVICE_DISABLED(R.string.location_failure_service_disabled),
    USER_DENIED_PERMISSION(R.string.location_failure_denied),
    USER_DISABLED_PERMISSION(R.string.location_failure_disabled),
    SERVICE_NOT_ENABLED(R.string.location_failure_not_enabled),
    UNKNOWN_REASON(R.string.location_failure_unknown)
}
