/*
 * Defines the log levels, each with and without a Throwable. The Intent overload logs at info
 * level and appends the intent's string form, or "null" when the intent is null.
 */
package com.obnerex.community.data

import android.content.Intent

/**
 * The app's logger: info, warning and error messages, each optionally with the error behind it.
 */
interface Logger {
    fun i(message: String)
    fun i(message: String, error: Throwable)
    fun w(message: String)
    fun w(message: String, error: Throwable)
    fun e(message: String)
    fun e(message: String, error: Throwable)
}

/**
 * Logs the message followed by the intent's description (action, data, component).
 */
fun Logger.i(message: String, intent: Intent?) = i("$message: $intent")
