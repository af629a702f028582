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
     * Writes a CustomPush as its id, so decoding restores it; any other type reads back as StandardPush.
     */
    override fun serialize(encoder: Encoder, value: NotificationType) {
        encoder.encodeString(((value as? NotificationType.CustomPush)?.id ?: value).toString())
    }
}
