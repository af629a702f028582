/*
 * Checks the app's global data store on a Robolectric application: an update written through the
 * store reads back from its data flow, and input the serializer cannot parse is reported as a
 * DataStore CorruptionException.
 */
package com.obnerex.community.datastore

import androidx.datastore.core.CorruptionException
import java.io.ByteArrayInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GlobalDataSerializerTest {

    @Test
    fun writtenValueReadsBack() = runBlocking {
        val data = RuntimeEnvironment.getApplication().globalData
        // updateData rebuilds the current value with both fields set, so the first value the data
        // flow gives afterward must carry both.
        data.updateData { it.toBuilder().setLastBackgroundTimeMs(1234L).setIsLoginBarEnabled(true).build() }
        val read = data.data.first()
        assertEquals(1234L, read.lastBackgroundTimeMs)
        assertEquals(true, read.isLoginBarEnabled)
    }

    @Test
    fun unreadableFileIsCorruption() {
        assertThrows(CorruptionException::class.java) {
            // The one-byte input is one the serializer cannot parse, so readFrom must fail with
            // CorruptionException; runBlocking is needed because readFrom suspends.
            runBlocking { GlobalDataSerializer.readFrom(ByteArrayInputStream(byteArrayOf(0x08))) }
        }
    }
}
