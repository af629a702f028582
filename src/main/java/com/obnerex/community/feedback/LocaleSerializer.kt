/*
 * Serializes a Locale as one string holding its language tag and rebuilds it with
 * Locale.forLanguageTag, so a locale travels as a plain string value in any kotlinx.serialization
 * format.
 */
package com.obnerex.community.feedback

import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class LocaleSerializer : KSerializer<Locale> {
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("Locale")

    override fun serialize(encoder: Encoder, value: Locale) = encoder.encodeString(value.toLanguageTag())

    override fun deserialize(decoder: Decoder): Locale = Locale.forLanguageTag(decoder.decodeString())
}
