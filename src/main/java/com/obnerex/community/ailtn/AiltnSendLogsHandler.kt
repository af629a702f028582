/*
 * Sends stored AILTN events to the web page and later removes them. sendEventPayload builds the
 * payload in the background and evaluates a script that hands it to the page with a fresh
 * transaction id. handlePayloadResponse deletes the events recorded under a given id, so it only
 * finds them after a build for that id.
 */
package com.obnerex.community.ailtn

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.data.Logger
import com.obnerex.community.javascript.EvaluationResult
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AiltnSendLogsHandler(
    val logger: Logger,
    private val activity: CommunitiesWebviewActivity,
    private val eventStoreManager: CommunityEventStoreManager
) {
    /**
     * Builds the payload of all stored events in the background and sends it to the page
     * through script evaluation, tagged with a newly generated transaction id.
     */
    suspend fun sendEventPayload() {
        // The same id keys the stored event ids and goes to the page, so only that id can delete
        // these events later.
        val responseId = UUID.randomUUID().toString()
        val payload = withContext(BackgroundScope.coroutineContext) {
            // Null when no events are stored or the build failed; nothing is then sent.
            eventStoreManager.buildAllEventsPayload(responseId)?.toString()
        }

        // Launched, not awaited, so sendEventPayload returns before the script runs.
        AppScope.launch {
            if (payload != null) {
                val javascriptEvaluator = activity.currentNavDelegate.getJavascriptEvaluator()
                val webView = activity.currentNavDelegate.getWebView()

                // The payload JSON goes in unquoted as an object literal; the id is a quoted
                // string.
                val response = javascriptEvaluator.evaluateJavaScript(
                    webView,
                    "mycommunities.nativejsapi.sendAILTNData($payload, '$responseId')"
                )

                // Any result other than Object or Empty is logged as an error; the stored ids stay
                // until deleted.
                when (response) {
                    is EvaluationResult.JavaScript.Object ->
                        logger.i("AILTN Payload [$responseId] sent. Response: ${response.data}.")
                    is EvaluationResult.JavaScript.Empty ->
                        logger.i("AILTN Payload [$responseId] sent. No response.")
                    else -> logger.e("Error sending AILTN logs: $response")
                }
            }
        }
    }

    fun handlePayloadResponse(txnId: String?) {
        BackgroundScope.launch {
            // A null id does nothing; an unknown id only logs a warning.
            txnId?.let { eventStoreManager.deleteEvents(it) }
        }
    }
}
