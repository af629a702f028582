/*
 * Wraps a value so that only the first reader gets it.
 */
package com.obnerex.community.livedata

/**
 * A LiveData value that is to be handled only once.
 */
class Event<out T>(private val content: T) {
    /**
     * Set on the first read and never cleared.
     */
    private var hasBeenHandled = false

    /**
     * The content the first time it is read, then null.
     */
    val contentIfNotHandled: T?
        get() = if (hasBeenHandled) null else content.also { hasBeenHandled = true }
}
