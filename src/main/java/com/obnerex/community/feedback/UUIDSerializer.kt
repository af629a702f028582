/*
 * Writes a UUID as its canonical hyphenated string and parses it back, so a UUID travels as one
 * string value in any kotlinx.serialization format.
 */
package com.obnerex.community.feedback

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UUIDSerializer : KSerializer<UUID> {
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("UUID")

    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())

    /**
     * UUID.fromString throws IllegalArgumentException on text that is not in UUID form, so a
     * malformed value makes decoding fail.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}
