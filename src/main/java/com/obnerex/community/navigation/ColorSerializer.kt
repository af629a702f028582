package com.obnerex.community.navigation

import android.graphics.Color
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for [Color] objects, which are just integers.
 *
 */
object ColorSerializer : KSerializer<Int> {

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("Color")

    override fun serialize(encoder: Encoder, value: Int) {
        // Colors are only deserialized; nothing is written here.
    }

    override fun deserialize(decoder: Decoder): Int {
        val str = decoder.decodeString()
        // parseColor accepts "#RRGGBB", "#AARRGGBB" or some color names; any other string throws
        // IllegalArgumentException, which fails decoding.
        return Color.parseColor(str)
    }
}
