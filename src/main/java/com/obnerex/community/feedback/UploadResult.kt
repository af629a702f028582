/*
 * Ok carries an event id and a link, Error a message that may be null, and ParseError a throwable,
 * of which the e-mail shows only the message.
 */
package com.obnerex.community.feedback

import java.net.URI
import java.util.UUID

/**
 * The outcome of [AppCenterLogUploader.upload]: the event id with the link to find it, or why the
 * upload failed.
 */
sealed class UploadResult {
    data class Ok(val eventId: UUID, val link: URI) : UploadResult()
    data class Error(val message: String?) : UploadResult()
    data class ParseError(val throwable: Throwable) : UploadResult()
}
