/*
 * Declares the background timer and a property delegate that keeps the stop time in the GlobalData
 * DataStore. Both of the delegate's accessors block the calling thread with runBlocking until the
 * store answers.
 */
package com.obnerex.community.activity

import androidx.datastore.core.DataStore
import com.obnerex.community.proto.GlobalData
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

/**
 * Tells how long the app has been in the background since it was last stopped.
 */
interface BgTimer {
    val timeInBackgroundMs: Long
    var stopTimeMs: Long
}

/**
 * The stop time, stored as lastBackgroundTimeMs in [data].
 */
class StopTimeMsProperty(private val data: DataStore<GlobalData>) : ReadWriteProperty<Any?, Long> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Long = runBlocking {
        // first() ends the DataStore collection after the first value the collector emits.
        flow { data.data.collect(StopTimeMsPropertyMapCollector(this)) }.first()
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
        runBlocking { data.updateData { it.withLastBackgroundTimeMs(value) } }
    }
}
