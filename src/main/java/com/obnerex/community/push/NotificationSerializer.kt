package com.obnerex.community.push

import com.obnerex.community.sfdcid.SfdcId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object NotificationSerializer : KSerializer<NotificationType> {
    override fun deserialize(decoder: Decoder): NotificationType {
        val value = decoder.decodeString()
        // Ids with this key prefix identify custom push notifications
        return if (value.startsWith(prefix = "0ML", ignoreCase = true)) {
            NotificationType.CustomPush(SfdcId.from(value))
        } else {
            // Any value without that prefix becomes StandardPush instead of failing decoding.
            NotificationType.StandardPush
        }
    }

    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("NotificationSerializer")

    /**
     * Writes toString(), so decoding restores CustomPush only if that string keeps the prefix.
     */
    override fun serialize(encoder: Encoder, value: NotificationType) {
        encoder.encodeString(value.toString())
    }
}
