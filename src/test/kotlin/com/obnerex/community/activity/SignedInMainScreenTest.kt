/*
 * Runs the main screen as a signed-in user, with a `FacadePortServer` shared by the whole class
 * and `RecordingWebView` recording every web view and evaluated script. Each test logs in with
 * `logIn`, starts the screen and then reads what the recorded web views loaded or evaluated.
 * `frontdoorLoaded` and `pageThrough` replay a frontdoor login over HTTP and check whose session
 * it carries. `notification` and `recordPageLoaded` play the part of a notification tap and of the
 * record page. `settled` runs a native bridge action and returns how its promise was settled.
 */
package com.obnerex.community.activity

import android.app.DownloadManager
import android.content.Intent
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.deeplink.pendingIntent
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.sfdcid.SfdcId
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/** The main screen of a signed-in user against the stand-in community server on the facade's port. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SignedInMainScreenTest {

    companion object {
        @ClassRule
        @JvmField
        val server = FacadePortServer()
    }

    @Before
    fun setUp() = resetWebViews()

    /** The last frontdoor URL a web view loaded after the first [after] loads, once one has. */
    private fun frontdoorLoaded(after: Int) = pumpUntil {
        // `drop(after)` skips web views recorded before the count was taken, so the previous
        // user's frontdoor URL is never returned. `lastOrNull` picks the newest match, and null
        // keeps `pumpUntil` waiting.
        RecordingWebView.loaded.drop(after).mapNotNull { shadowOf(it).lastLoadedUrl }.lastOrNull { "/secur/frontdoor.jsp" in it }
    }

    /** The page that [frontdoor] leads to on the server, as the web view would follow it with its cookie. */
    private fun pageThrough(frontdoor: String): String {
        // Redirects are not followed, so the frontdoor response's `Location` and `Set-Cookie`
        // headers can be read.
        val client = OkHttpClient.Builder().followRedirects(false).build()
        // `use` closes the body; the status and headers stay readable on the returned response.
        val redirect = client.newCall(Request.Builder().url(frontdoor).build()).execute().use { it }
        // Only the `name=value` part of `Set-Cookie` is sent back; for example, "sid=x; Path=/"
        // becomes "sid=x".
        val page = Request.Builder().url(redirect.header("Location")!!).header("Cookie", redirect.header("Set-Cookie")!!.substringBefore(';'))
        // Joins the landing URL and the page body with a space, so one string shows both where
        // frontdoor led and whose page it served.
        return redirect.header("Location") + " " + client.newCall(page.build()).execute().use { it.body!!.string() }
    }

    @Test
    fun eachSignedInUsersCommunityLoadsThroughFrontdoorWithTheirSession() {
        logIn(8765, "alice")
        val (_, first) = startMainScreen { "/secur/frontdoor.jsp" in it }
        val alice = pageThrough(shadowOf(first).lastLoadedUrl)
        // The whole string is passed as the assertion message, so a failure shows the URL and page
        // that were actually served.
        assertTrue(alice, alice.startsWith("${CommunitiesWebviewActivityTest.COMMUNITY} <html>") && alice.endsWith("Signed in as alice</p></body></html>"))

        // The count is taken before Bob logs in, so `frontdoorLoaded` only looks at web views
        // created after the switch.
        val loaded = RecordingWebView.loaded.size
        logIn(8765, "bob")
        assertTrue(pageThrough(frontdoorLoaded(loaded)).endsWith("Signed in as bob</p></body></html>"))
        // Only the app's own registration of the biometric login receiver answers a user switch.
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(Intent("com.salesforce.USERSWITCHED"))
        // `toSet()` collapses repeated entries of the same receiver object, so this counts
        // distinct `LoginReceiver` instances.
        assertEquals(1, receivers.filterIsInstance<Biometrics.LoginReceiver>().toSet().size)
    }

    /** The intent of a notification that opens [recordId], made as PushPresenter makes it. */
    private fun notification(recordId: String, notificationId: String): Intent {
        // The deep link is created only after a current community URL has been published.
        awaitUntil { CurrentCommunityUrlManager.currentCommunityUrl.value != null }
        val link = GlobalServices.deepLinkManager.create(SfdcId.from(recordId))
        // `savedIntent` is the `Intent` inside the `PendingIntent`, so it can launch the activity
        // directly.
        return shadowOf(link.pendingIntent(RuntimeEnvironment.getApplication(), notificationId)).savedIntent
    }

    /** Plays the page's part: the page for [recordId] loads and bootstraps. */
    private fun recordPageLoaded(recordId: String) =
        pumpUntil { RecordingWebView.loaded.lastOrNull { recordId in shadowOf(it).lastLoadedUrl.orEmpty() } }.also { internalBridge(it)!!.webAppBootstrapDone(null) }

    @Test
    fun openingANotificationMovesThePageToItsRecordAndMarksItRead() {
        logIn(8765, "alice")
        // Building the activity with the notification's intent stands for a cold start from that
        // notification.
        val controller = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, notification("0D5000000000001", "0Ml000000000001"))
        startMainScreen(controller = controller) { "/secur/frontdoor.jsp" in it }
        recordPageLoaded("0D5000000000001")
        awaitUntil { notificationIsRead("0Ml000000000001") }

        // Pause, `newIntent` and resume stand for a second notification tapped while the screen
        // already exists; the same page must move to the new record.
        controller.pause().newIntent(notification("0D5000000000002", "0Ml000000000002")).resume()
        recordPageLoaded("0D5000000000002")
        awaitUntil { notificationIsRead("0Ml000000000002") }
    }

    @Test
    fun thePagesBridgeActionsSettleTheirPromises() {
        logIn(8765, "alice")
        val (_, first) = startMainScreen { "/secur/frontdoor.jsp" in it }
        val bridge = shadowOf(first).getJavascriptInterface("_NativeBridge") as BridgeJsInterface
        // Worked example: a script "window._NativeBridgeSettle(7, true, false)" for promise 7
        // returns "true, false". The first value is whether the promise resolved, the second is
        // its value.
        fun settled(action: String, data: String): String {
            val id = bridge.invokeNative(action, data).id()
            return pumpUntil { RecordingWebView.evaluated.firstOrNull { it.startsWith("window._NativeBridgeSettle($id, ") } }
                .substringAfter(", ").removeSuffix(")")
        }
        // A ContentDocument and an Attachment are downloaded with the user's bearer header; an unknown record is not.
        assertEquals("true, true", settled("downloadFile", """{"recordId":"069000000000001"}"""))
        assertEquals("true, true", settled("downloadFile", """{"recordId":"00P000000000001"}"""))
        // An unknown record still resolves, but with `false`, and nothing is enqueued for it.
        assertEquals("true, false", settled("downloadFile", """{"recordId":"069000000000009"}"""))
        val downloads = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java))
        // Request ids 0 to 2 are probed and missing ones dropped, so only the enqueued downloads
        // remain.
        val requests = (0L..2L).mapNotNull { downloads.getRequest(it) }.map { Shadow.extract<ShadowDownloadManager.ShadowRequest>(it) }
        assertEquals(listOf("/community/services/data/v55.0/sobjects/ContentVersion/068000000000001AAA/VersionData",
            "/community/services/data/v55.0/sobjects/Attachment/00P000000000001EAA/Body"), requests.map { it.uri.path })
        // `getRestClient` is called in `runBlocking`; the token is compared with each request's
        // `Authorization` header.
        val token = runBlocking { GlobalServices.userManager.getRestClient().authToken }
        assertTrue(requests.all { request -> request.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer $token" } })

        // The shipped facade keeps URLs that no rule names within the app.
        assertEquals("true, null", settled("navigateToExternalURL", """{"url":"https://example.org/help"}"""))
        // The external URL resolves with null and is then loaded in a web view.
        pumpUntil { RecordingWebView.loaded.lastOrNull { shadowOf(it).lastLoadedUrl == "https://example.org/help" } }
    }
}
