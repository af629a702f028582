/*
 * Lets a DataStore keep GlobalData on disk as protobuf bytes. Bytes that fail to parse become a
 * CorruptionException, which DataStore passes to its corruption handler if one is set, and
 * otherwise throws to the reader.
 */
package com.obnerex.community.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.google.protobuf.InvalidProtocolBufferException
import com.obnerex.community.proto.GlobalData
import java.io.InputStream
import java.io.OutputStream

/**
 * Reads and writes GlobalData as its protobuf bytes; an absent file reads as the default message.
 */
object GlobalDataSerializer : Serializer<GlobalData> {
    override val defaultValue: GlobalData = GlobalData.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): GlobalData = try {
        GlobalData.parseFrom(input)
    } catch (e: InvalidProtocolBufferException) {
        throw CorruptionException("Cannot read globalData.pb.", e)
    }

    /**
     * Writes the message's bytes with no length prefix, so the file holds exactly one message.
     */
    override suspend fun writeTo(t: GlobalData, output: OutputStream) = t.writeTo(output)
}
