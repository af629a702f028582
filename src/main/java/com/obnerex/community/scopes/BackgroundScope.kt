/*
 * Provides a shared coroutine scope for background work on the IO dispatcher, allowing at most 20
 * tasks to run at once. A supervisor job keeps one child's failure from cancelling its siblings.
 */
package com.obnerex.community.scopes

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object BackgroundScope : CoroutineScope {

    private var job : CompletableJob = SupervisorJob()

    private const val MAX_COROUTINES = 20
    private val dispatcher = Dispatchers.IO
        .limitedParallelism(MAX_COROUTINES) + job

    override val coroutineContext: CoroutineContext
        get() = dispatcher
}
