/*
 * Coroutine scope on the Default dispatcher, capped at ten coroutines running at once, under a
 * SupervisorJob so that one failing child does not cancel its siblings.
 */
package com.obnerex.community.app

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object InstrumentationScope : CoroutineScope {

    private var job: CompletableJob = SupervisorJob()
    private val dispatcher = Dispatchers.Default.limitedParallelism(10) + job

    override val coroutineContext: CoroutineContext
        get() = dispatcher
}
