/*
 * A kotlinx serializer that stores a string as Base64 text using Kotlin's default UTF-8 charset;
 * for example "hi" is written as "aGk=", and decoding reverses it.
 */
package com.obnerex.community.feedback

import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a text as the Base64 of its UTF-8 bytes.
 */
object Base64Serializer : KSerializer<String> {
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("Base64")

    override fun serialize(encoder: Encoder, value: String) =
        encoder.encodeString(Base64.getEncoder().encodeToString(value.toByteArray()))

    /**
     * Input that is not valid Base64 throws IllegalArgumentException.
     */
    override fun deserialize(decoder: Decoder): String = String(Base64.getDecoder().decode(decoder.decodeString()))
}
