/*
 * Provides one shared coroutine scope on the main dispatcher for the whole app. It uses a
 * supervisor job, so one failing child does not cancel the others.
 */
package com.obnerex.community.scopes

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object AppScope : CoroutineScope {

    private var job: CompletableJob = SupervisorJob()

    private val dispatcher = Dispatchers.Main + job

    override val coroutineContext: CoroutineContext
        get() = dispatcher
}
