/*
 * Serializes an SfdcId as the plain string of its id and parses it back through SfdcId.from, so
 * decoding trims, validates and widens 15-character ids to 18, and throws IllegalArgumentException
 * on invalid text.
 */
package com.obnerex.community.sfdcid

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SfdcIdSerializer : KSerializer<SfdcId> {
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("SfdcIdSerializer")

    override fun deserialize(decoder: Decoder) = SfdcId.from(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: SfdcId) = encoder.encodeString(value.id)
}
