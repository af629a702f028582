/*
 * A promise enters as Enqueue and is settled by a Resolved or Rejected that carries the same id.
 */
package com.obnerex.community.webview

import kotlinx.coroutines.CompletableDeferred

/** Messages of [PromiseJsInterface]: a promise waiting for its id, and how it settled. */
sealed class PromiseResult {
    abstract val id: Long

    data class Enqueue(override val id: Long) : PromiseResult() {
        /**
         * Completed by whichever side settles the promise. Each Enqueue has its own deferred, and
         * because it sits outside the constructor it is left out of equals.
         */
        val result = CompletableDeferred<PromiseResult>()
    }

    data class Resolved(override val id: Long, val json: Any?) : PromiseResult()

    data class Rejected(override val id: Long, val json: Any?) : PromiseResult()
}
