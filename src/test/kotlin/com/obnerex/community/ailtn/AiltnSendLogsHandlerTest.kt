/*
 * Checks that stored analytics events are handed to the page and deleted once the page
 * acknowledges them. The test starts the main activity and waits for a web view that has the
 * `_NativeInternalBridge` interface, then reports bootstrap done on that bridge. It marks a
 * `ProcessCreated` event and reports page load done. It waits for the `sendAILTNData` script
 * carrying that event, passes the script's quoted argument back through `ailtnUploadComplete`, and
 * waits until the event store no longer holds the event.
 */
package com.obnerex.community.ailtn

import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.RecordingWebView
import com.obnerex.community.activity.pumpUntil
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import communityserver.CommunityServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AiltnSendLogsHandlerTest {

    /**
     * Null until the activity has added the internal bridge to this web view.
     */
    private fun bridge(webView: WebView) =
        shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface?

    @Test
    fun pageGetsTheStoredEventsAndItsAcknowledgementDeletesThem() {
        // If the port is already taken, the start failure is swallowed and `server` is null, so
        // `finally` stops only a server this test started.
        val server = runCatching { CommunityServer.start(8765, "stubs/communityserver/community.properties") }.getOrNull()
        try {
            Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup()
            val webView = pumpUntil { RecordingWebView.loaded.firstOrNull { bridge(it) != null } }
            bridge(webView)!!.webAppBootstrapDone(null)
            val store = runBlocking { GlobalMarkerScope.markerManager.retrieveAnalyticsManager() }.eventStoreManager
            val event = runBlocking { GlobalMarkerScope.mark(GlobalMarker.ProcessCreated).event }

            bridge(webView)!!.webAppPageLoadDone(true)
            // Earlier scripts without the new event's id yield null and keep the wait going.
            val script = pumpUntil { shadowOf(webView).lastEvaluatedJavascript?.takeIf { it.contains(event.eventId) } }
            assertTrue(script, script.startsWith("mycommunities.nativejsapi.sendAILTNData({\"logLines\":[{\"code\":\"ailtn\""))

            // The regex takes the text between the last single quotes before the closing
            // parenthesis; for example "...,'abc')" gives "abc", which is handed back as the
            // acknowledgement.
            bridge(webView)!!.ailtnUploadComplete(Regex("'(.+)'\\)$").find(script)!!.groupValues[1])
            // `takeIf { it }` turns `false` into null, so pumping continues until the event is
            // gone.
            pumpUntil { store.fetchAllEvents().none { it.eventId == event.eventId }.takeIf { it } }
        } finally {
            server?.stop(0)
        }
    }
}
