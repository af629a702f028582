/*
 * A process-wide holder for the logger: bindLogger stores it, and every later reader gets that
 * same instance until it is bound again.
 */
package com.obnerex.community.service

import com.obnerex.community.data.Logger
import com.obnerex.community.logging.LoggerService

/**
 * Reading logger before bindLogger throws UninitializedPropertyAccessException.
 */
object PlayPubLoggerService : LoggerService {
    override lateinit var logger: Logger

    override fun bindLogger(logger: Logger) {
        this.logger = logger
    }
}
