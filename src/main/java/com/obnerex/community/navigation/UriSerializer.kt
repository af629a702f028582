/*
 * Encodes java.net.URI as its string form and decodes it back, so URI fields can go through
 * kotlinx.serialization; URI.create throws IllegalArgumentException when the decoded text isn't a
 * valid URI, which fails the decode.
 */
package com.obnerex.community.navigation

import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UriSerializer : KSerializer<URI> {

  override val descriptor: SerialDescriptor
    get() = buildClassSerialDescriptor("URI")

  override fun serialize(encoder: Encoder, value: URI) {
    encoder.encodeString(value.toString())
  }

  override fun deserialize(decoder: Decoder): URI {
    val string = decoder.decodeString()
    return URI.create(string)
  }
}
