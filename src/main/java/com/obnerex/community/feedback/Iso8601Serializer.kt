package com.obnerex.community.feedback

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object Iso8601Serializer : KSerializer<Long> {
    /**
     * UTC output at minute precision: seconds and milliseconds are dropped. Uploads may run at the
     * same time, and the formatter is not thread-safe, so each use holds its lock.
     */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("Date")

    override fun deserialize(decoder: Decoder): Long =
        synchronized(dateFormatter) { dateFormatter.parse(decoder.decodeString())!!.time }

    /**
     * SimpleDateFormat treats a Long as epoch milliseconds.
     */
    override fun serialize(encoder: Encoder, value: Long) {
        encoder.encodeString(synchronized(dateFormatter) { dateFormatter.format(value) })
    }
}
