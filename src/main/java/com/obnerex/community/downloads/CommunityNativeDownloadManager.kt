/*
 * Queues a file download in Android's system DownloadManager, but only for a logged-in user and
 * only after DownloadRequestProcessor resolves the id into a downloadable file. Each outcome is
 * published on two replayed flows: shouldPromptForLogin tells the UI whether to ask for login, and
 * hasDownloadStarted tells whether the download was queued. Lookup failures and successful
 * enqueues are recorded as markers through the delegated MarkerScope. The bearer token is read
 * from authKey at enqueue time, not at construction.
 */
package com.obnerex.community.downloads

import android.app.DownloadManager
import android.content.Context
import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.uri.androidUri
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first

class CommunityNativeDownloadManager(
    private val context: Context,
    private val authKey: SharedFlow<String?>,
    private val isLoggedIn: SharedFlow<Boolean>,
    markerScope: MarkerScope<GlobalMarker>,
    private val downloadRequestProcessor: DownloadRequestProcessor
) : NativeDownloadManager, MarkerScope<GlobalMarker> by markerScope {
    /**
     * With replay of one and DROP_OLDEST, emit never suspends and a late collector sees only the
     * latest outcome.
     */
    override val shouldPromptForLogin: MutableSharedFlow<Boolean> =
        MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val hasDownloadStarted: MutableSharedFlow<Boolean> =
        MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)


    /**
     * Returns true only after the request reaches the system download service. Every return path
     * emits to both flows first, so stale values are never replayed.
     */
    override suspend fun enqueue(id: SfdcId, fieldType: String?): Boolean {
        // first() suspends until isLoggedIn has a value, so enqueue waits if that flow has not
        // emitted yet.
        if (!isLoggedIn.first()) {
            hasDownloadStarted.emit(false)
            shouldPromptForLogin.emit(true)
            return false
        }

        val result = downloadRequestProcessor.findFile(id, fieldType)

        when (result) {
            is FindDownloadableResult.Unsupported,
            is FindDownloadableResult.Error -> {
                markError(GlobalMarker.NativeDownloadsEnqueuedFileInAndroidDownloadManager) {
                    setEventAttributes(
                        buildErrorEvent(
                            errorReason = when (result) {
                                is FindDownloadableResult.Unsupported -> "Unsupported file"
                                is FindDownloadableResult.Error -> result.reason.message
                                else -> "Unknown"
                            }
                        )
                    )
                }
                // The login prompt is cleared here, because a lookup failure is not a login
                // problem.
                shouldPromptForLogin.emit(false)
                hasDownloadStarted.emit(false)
                return false
            }

            is FindDownloadableResult.Downloadable -> {
                val downloadManager: DownloadManager =
                    context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val request = DownloadManager.Request(result.dataURI.androidUri)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
                    .setMimeType(result.fileExtension)
                    .setTitle(result.name)
                // The system download manager needs the session token to fetch the file
                request.addRequestHeader(
                    "Authorization",
                    "Bearer ${authKey.first()}"
                )
                // From here the system service runs the transfer and shows a notification when it
                // completes.
                downloadManager.enqueue(request)
                shouldPromptForLogin.emit(false)
                hasDownloadStarted.emit(true)
                mark(GlobalMarker.NativeDownloadsEnqueuedFileInAndroidDownloadManager)
                return true
            }
        }
    }
}
