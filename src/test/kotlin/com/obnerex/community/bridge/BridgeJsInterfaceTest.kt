/*
 * Builds a `BridgeJsInterface` by hand to check how its promises settle in the page. Its download
 * manager's request processor answers every id with `Unsupported`, and its `BridgePromiseManager`
 * runs on `Dispatchers.Unconfined`, with the `CommunityWebView` passed for both of its web view
 * arguments. `settled` idles the main looper and returns the last script the web view evaluated,
 * which is the settle call for the last promise.
 */
package com.obnerex.community.bridge

import android.os.Looper
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.downloads.CommunityNativeDownloadManager
import com.obnerex.community.downloads.DownloadRequestProcessor
import com.obnerex.community.downloads.FindDownloadableResult
import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.webview.CommunityWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeJsInterfaceTest {
    /**
     * The activity is created but never set up, so none of its lifecycle runs.
     */
    private val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).get()
    private val webView = CommunityWebView(activity)
    private val downloads = CommunityNativeDownloadManager(
        activity, MutableStateFlow(null), MutableStateFlow(false), GlobalServices.markerScope,
        object : DownloadRequestProcessor {
            override suspend fun findFile(id: SfdcId, fieldType: String?) = FindDownloadableResult.Unsupported(id)
        }
    )
    private val bridge = BridgeJsInterface(
        GlobalServices.logger, activity,
        BridgePromiseManager(CoroutineScope(Dispatchers.Unconfined), webView, webView), ActionDispatcher, downloads
    )

    private fun settled(): String {
        // Idling runs work posted to the main looper, including the evaluation of the settle
        // script.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun downloadFileResolvesItsPromiseInThePage() {
        val promise = bridge.invokeNative("downloadFile", """{"recordId":"069000000000001"}""")
        // Logged out: nothing is enqueued, the user is asked to log in and the page gets false.
        assertEquals("window._NativeBridgeSettle(${promise.id()}, true, false)", settled())
        // `replayCache` holds exactly one `true`, meaning one login prompt was asked for.
        assertEquals(listOf(true), downloads.shouldPromptForLogin.replayCache)
    }

    @Test
    fun unknownActionsAndUnreadableDataRejectTheirPromise() {
        val unknown = bridge.invokeNative("openCamera", "{}")
        assertEquals("""window._NativeBridgeSettle(${unknown.id()}, false, {"message":"No action \"openCamera\" found."})""", settled())
        val unreadable = bridge.invokeNative("downloadFile", "{}")
        // "{}" lacks `recordId`, so the data can't be read and the promise is rejected with the
        // parser's message.
        assertEquals("""window._NativeBridgeSettle(${unreadable.id()}, false, {"message":"Invalid json element"})""", settled())
    }
}
