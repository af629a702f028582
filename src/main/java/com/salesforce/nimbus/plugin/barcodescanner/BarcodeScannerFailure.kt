/*
 * Builds the failures a barcode capture can end with, each pairing a fixed code string with a
 * message that mostly comes from string resources. The factories are the only places codes are
 * chosen here. An invalid type list and a missing type list share the
 * INVALID_BARCODE_TYPE_REQUESTED code and differ only in their message.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.content.Context

/**
 * Why a capture failed, as the page receives it: a [code] of the barcode scanner's failure codes and a
 * message. Serializable, so the scanner activity can hand it over in its result intent.
 */
class BarcodeScannerFailure(val code: String, override val message: String) : Exception(message) {
    companion object {
        /**
         * Uses the given error text when there is one; a null error falls back to the resource
         * message.
         */
        fun serviceNotEnabled(context: Context, error: String?) =
            BarcodeScannerFailure("SERVICE_NOT_ENABLED", error ?: context.getString(R.string.failure_message_service_not_enabled))

        fun unknownReason(message: String) = BarcodeScannerFailure("UNKNOWN_REASON", message)

        /**
         * types is formatted into the resource string, so the message names what was asked for.
         */
        fun invalidBarcodeTypeRequested(context: Context, types: String) = BarcodeScannerFailure(
            "INVALID_BARCODE_TYPE_REQUESTED", context.getString(R.string.failure_message_invalid_barcode_types, types)
        )

        fun missingRequestedBarcodeTypes(context: Context) = BarcodeScannerFailure(
            "INVALID_BARCODE_TYPE_REQUESTED", context.getString(R.string.failure_message_missing_barcode_types)
        )

        fun userDeniedPermissionToCamera(context: Context) =
            BarcodeScannerFailure("USER_DENIED_PERMISSION", context.getString(R.string.failure_message_camera_denied))

        fun userDisabledPermissionsToCamera(context: Context) =
            BarcodeScannerFailure("USER_DISABLED_PERMISSION", context.getString(R.string.failure_message_camera_disabled))

        fun userDismissed(context: Context) =
            BarcodeScannerFailure("USER_DISMISSED_SCANNER", context.getString(R.string.failure_message_user_dismissed))
    }
}
