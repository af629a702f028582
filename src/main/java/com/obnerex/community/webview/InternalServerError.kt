/*
 * Builds an InternalServerError only for an HTML response with status 500, taking an error id from
 * the page text. Both overloads use the same check and then a private gackId extension, which
 * reads the document's text by script and scans it only when the result is a JavaScript object.
 */
package com.obnerex.community.webview

import com.obnerex.community.javascript.EvaluationResult

suspend fun parseInternalServerError(view: CommunityWebView?, mimeType: String?, statusCode: Int?): InternalServerError? {
    if (view == null || mimeType != "text/html" || statusCode != 500) {
        return null
    }
    return InternalServerError(view.gackId())
}
suspend fun parseInternalServerError(view: CommunityCordovaWebView?, mimeType: String?, statusCode: Int?): InternalServerError? {
    if (view == null || mimeType != "text/html" || statusCode != 500) {
        return null
    }
    return InternalServerError(view.gackId())
}

private suspend fun CommunityCordovaWebView.gackId() =
    when (val gack = evaluateJavaScript("document.getElementsByTagName(\"html\")[0].textContent")) {
        is EvaluationResult.JavaScript.Object -> gack.getGackId()
        else -> null
    }
private suspend fun CommunityWebView.gackId() =
    when (val gack = evaluateJavaScript("document.getElementsByTagName(\"html\")[0].textContent")) {
        is EvaluationResult.JavaScript.Object -> gack.getGackId()
        else -> null
    }

// Finds an error id of the form "digits-digits (digits)" in the page text.
fun EvaluationResult.JavaScript.Object.getGackId(): String? {
    val regex = "[0-9]+-[0-9]+\\s+\\(-?[0-9]+\\)"
    // Only the first match counts: for text "x 12-34 (-5) y" the result is "12-34 (-5)", and with
    // no match it is null.
    val matchResult = regex.toRegex().find(data)
    return matchResult?.value
}

/** A server error page; [gackId] is the error id it shows, if any. */
data class InternalServerError(val gackId: String?)
