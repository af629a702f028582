/*
 * Declares the log source that uploads and crash reporting draw from: one suspending method and
 * one blocking method.
 */
package com.obnerex.community.feedback

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog

/**
 * Hands out the app's local logs, once each: as one text for a log upload, or as the attachment
 * of a crash report.
 */
interface LocalLogConsumer {
    suspend fun consumeUnified(maxBytesFromEnd: Int?): String

    fun getErrorAttachment(): ErrorAttachmentLog
}
