/*
 * Wraps a shared flow with a one-value buffer that drops the oldest value, so tryEmit neither
 * fails nor suspends. Values emitted while nobody collects are lost.
 */
package com.obnerex.community.coroutine

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.mapLatest

/**
 * Values emitted here are handled one at a time; a newer value cancels the handling of the older one.
 */
class PrioritizedLatestFlow<T> {
    private val values = MutableSharedFlow<T>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun tryEmit(value: T): Boolean = values.tryEmit(value)

    /**
     * Example: emitting B while A's block runs cancels A's block and starts B's.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <R> prioritizeLatest(block: suspend (T) -> R): Flow<R> = values.mapLatest(block)
}
