/*
 * Supplies a Logger that must be bound before anything reads it.
 */
package com.obnerex.community.logging

import com.obnerex.community.data.Logger

/**
 * logger is only usable after bindLogger has supplied it.
 */
interface LoggerService {
    val logger: Logger
    fun bindLogger(logger: Logger)
}
