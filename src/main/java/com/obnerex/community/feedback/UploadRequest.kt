/*
 * Describes a serializable upload payload that pairs a managed error with a plain-text attachment,
 * both carrying the same Device description. Timestamps, UUIDs, the attachment data and the locale
 * are each encoded through a custom serializer named on the property. The attachment refers to its
 * error through errorId, but nothing here checks that it matches managedError.id.
 */
package com.obnerex.community.feedback

import com.microsoft.appcenter.AppCenter
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Model classes for an upload request to App Center.
 */
@Serializable
class UploadRequest(val managedError: ManagedError,
                    val errorAttachment: ErrorAttachment) {

    @Serializable
    class ManagedError(@Serializable(with = Iso8601Serializer::class) val timestamp: Long,
                       @Serializable(with = Iso8601Serializer::class) val appLaunchTimestamp: Long,
                       @Serializable(with = UUIDSerializer::class) val id: UUID,
                       val processName: String,
                       val device: Device,
                       @Serializable(with = UUIDSerializer::class) val userId: UUID?,
                       val exception: ErrorException) {
        /**
         * Both values are fixed for every instance, and being defaults they are written only when
         * the format encodes default values.
         */
        val type: String = "managedError"
        val fatal: Boolean = true

        @Serializable
        class ErrorException(val type: String) {
            /**
             * Always an empty array, so no stack frames are sent.
             */
            val frames: Array<String> = arrayOf()
        }
    }

    @Serializable
    class ErrorAttachment(@Serializable(with = Iso8601Serializer::class) val timestamp: Long,
                          @Serializable(with = UUIDSerializer::class) val errorId: UUID,
                          @Serializable(with = Base64Serializer::class) val data: String,
                          val device: Device) {
        val type: String = "errorAttachment"
        val contentType: String = "text/plain"
    }

    @Serializable
    class Device(val appVersion: String,
                 val appBuild: String,
                 val osName: String,
                 val osVersion: String,
                 val model: String,
                 @Serializable(with = LocaleSerializer::class) val locale: Locale) {
        val sdkName: String = "appcenter.android"
        /**
         * Read from the App Center SDK each time a Device is constructed.
         */
        val sdkVersion: String = AppCenter.getSdkVersion()
    }
}
