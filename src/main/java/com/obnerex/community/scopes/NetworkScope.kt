/*
 * Provides a coroutine scope for network calls on the IO dispatcher, limited to 10 parallel tasks,
 * so network work uses at most 10 IO threads. Each child's failure stays isolated.
 */
package com.obnerex.community.scopes

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object NetworkScope : CoroutineScope {

    private var job: CompletableJob = SupervisorJob()

    private const val MAX_COROUTINES = 10
    private val dispatcher = Dispatchers.IO
        .limitedParallelism(MAX_COROUTINES) + job

    override val coroutineContext: CoroutineContext
        get() = dispatcher
}
