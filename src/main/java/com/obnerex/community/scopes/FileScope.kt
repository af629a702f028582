/*
 * A process-wide scope for file work, which runs on a one-at-a-time slice of the IO pool.
 */
package com.obnerex.community.scopes

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object FileScope : CoroutineScope {

    /**
     * SupervisorJob keeps one failed file task from cancelling the others.
     */
    private var job: CompletableJob = SupervisorJob()

    /**
     * File work runs one coroutine at a time, so reads and writes of the same file never overlap.
     */
    private val dispatcher = Dispatchers.IO.limitedParallelism(1) + job

    /**
     * Every launch gets the same serial dispatcher and job.
     */
    override val coroutineContext: CoroutineContext
        get() = dispatcher
}
