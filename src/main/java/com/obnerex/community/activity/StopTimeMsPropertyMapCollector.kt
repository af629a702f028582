/*
 * Forwards each GlobalData value's lastBackgroundTimeMs to a Long collector, and a non-GlobalData
 * value throws ClassCastException.
 */
package com.obnerex.community.activity

import com.obnerex.community.proto.GlobalData
import kotlinx.coroutines.flow.FlowCollector

class StopTimeMsPropertyMapCollector<T>(
    private val collector: FlowCollector<Long>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        collector.emit((value as GlobalData).lastBackgroundTimeMs)
    }
}
