/*
 * Helpers for Boolean LiveData: all is true only while every source's latest value is true; not
 * negates one source.
 */
package com.obnerex.community.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.map

fun all(vararg sources: LiveData<Boolean>): LiveData<Boolean> {
    val data: MediatorLiveData<Boolean> = MediatorLiveData()
    // Starts all false, so for two sources [true, false] yields false until the second emits true.
    val lastValues = BooleanArray(sources.size)

    sources.forEachIndexed { position, source ->
        data.addSource(source) { nextMediatorValue ->
            lastValues[position] = nextMediatorValue
            data.value = lastValues.all {
                it // if all sources are true, then let observers know it
            }
        }
    }

    return data
}


operator fun LiveData<Boolean>.not(): LiveData<Boolean>{
    return map { input: Boolean -> !input }
}
