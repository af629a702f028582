package com.obnerex.community.activity.login

import com.obnerex.community.proto.GlobalData
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards the login bar flag of each emitted [GlobalData] to the wrapped collector.
 */
class LoginBarEnabledCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<GlobalData> {

    /**
     * Suspends until the wrapped collector accepts the flag, so upstream emission waits on it.
     */
    override suspend fun emit(value: GlobalData) {
        collector.emit(value.isLoginBarEnabled)
    }
}
