/*
 * Builds the e-mail intent for the feedback screen. toIntent writes the body line by line: the
 * chosen issues, the free text, the contact choice and the outcome of the log upload. It reads
 * only constructor values, so each call gives the same intent.
 */
package com.obnerex.community.feedback

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obnerex.community.R
import com.obnerex.community.feedbackui.model.Issue
import com.obnerex.community.model.User

/**
 * A feedback e-mail to [email], filled in from the feedback screen and the result of the log
 * upload. The user is named only when they opted in to be contacted.
 */
class PrePopulatedFeedback(
    private val context: Context,
    private val email: String,
    private val user: User,
    private val issues: Set<Issue?>?,
    private val freeFormFeedback: String?,
    private val hasOptedInToContact: Boolean,
    private val uploadResult: UploadResult
) {
    /**
     * ACTION_SENDTO with a mailto URI limits the handlers to e-mail apps; EXTRA_EMAIL repeats the
     * address for apps that read the recipient from the extra.
     */
    fun toIntent(): Intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        .putExtra(Intent.EXTRA_SUBJECT, "${context.getString(R.string.app_name)} feedback")
        .putExtra(Intent.EXTRA_TEXT, buildString {
            // A null set and null entries both drop out, so {Login, null, Other} gives "Issues:
            // Login, Other"; an empty set gives "Issues: ".
            appendLine("Issues: ${issues.orEmpty().filterNotNull().joinToString()}")
            appendLine(freeFormFeedback.orEmpty())
            // The account id is written only with consent; otherwise the user is not identified.
            appendLine(if (hasOptedInToContact) "Contact me: ${user.userAccountId}" else "Do not contact me")
            // The when covers every UploadResult subclass, so a new subclass will not compile
            // until it gets a line here.
            appendLine(
                when (uploadResult) {
                    is UploadResult.Ok -> "Event logs ${uploadResult.eventId}: ${uploadResult.link}"
                    is UploadResult.Error -> "Event logs not uploaded: ${uploadResult.message}"
                    is UploadResult.ParseError -> "Event logs not uploaded: ${uploadResult.throwable.message}"
                }
            )
        })
        // Started from the application context, outside any task.
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
