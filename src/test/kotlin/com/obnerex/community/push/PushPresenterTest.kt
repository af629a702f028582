/*
 * Checks how push messages are shown, by handing Firebase message intents to the messaging service
 * the manifest declares and watching the notifications and broadcasts the app posts. A push with
 * an sfdc payload becomes one notification whose content intent carries the target page reference
 * and can mark the notification read on the server; a push with no content posts nothing, a
 * Marketing Cloud push is shown by that SDK, and every handled push refreshes the bell once.
 * NotificationType values also round-trip through the app's JSON mapper.
 */
package com.obnerex.community.push

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import androidx.core.os.bundleOf
import com.obnerex.community.activity.FacadePortServer
import com.obnerex.community.activity.awaitUntil
import com.obnerex.community.activity.notificationIsRead
import com.obnerex.community.app.mapper
import com.obnerex.community.deeplink.PAGE_REFERENCE_EXTRA_KEY
import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.downloads.signIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pushes delivered to the app as the system delivers them, against the stand-in server on the facade's port. */
@RunWith(RobolectricTestRunner::class)
class PushPresenterTest {
    companion object {
        @ClassRule
        @JvmField
        val server = FacadePortServer()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Counts broadcasts with the bell-refresh action sent so far; tests wait for the count to
     * reach one.
     */
    private fun bellRefreshes() =
        shadowOf(app).broadcastIntents.count { it.action == "com.salesforce.REFRESH_NOTIFICATION_BELL" }

    /** Hands a Firebase message with [data] to the service that the manifest declares for it. */
    private fun deliver(vararg data: Pair<String, String>) {
        // setPackage limits resolution to this app, so resolveService finds the app's own
        // messaging service; the data pairs become the message extras.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName).putExtras(bundleOf(*data))
        // The class comes from the manifest, so the test follows whatever service is declared
        // there; !! fails the test when none is.
        val service = Class.forName(app.packageManager.resolveService(intent, 0)!!.serviceInfo.name).asSubclass(Service::class.java)
        // create then startCommand runs the service as the system would for one delivered message.
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
    }

    private fun title(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun pushWithAPayloadPostsItsNotificationAndOpeningItMarksItRead() {
        // Only this test signs in, since opening its notification marks it read on the server for
        // the current user.
        signIn("http://localhost:8765/community")
        val pageRef = """{"type":"comm__namedPage","attributes":{"name":"Home"}}"""
        // The page reference is quoted into a JSON string inside the payload, so it arrives as
        // text and must come back unchanged as the intent extra.
        val content = """{"sfdc":{"title":"New comment","body":"Bob commented on your post.",
            "sourceId":"0Ml000000000001","sourceObjectName":"FeedComment","targetPageRef":${JSONObject.quote(pageRef)}}}"""
        deliver("content" to content)
        // Handling can finish after deliver returns, so the test waits for the bell refresh before
        // reading the notifications.
        awaitUntil { bellRefreshes() == 1 }

        // single fails if the push posted no notification or more than one.
        val notification = notifications.allNotifications.single()
        assertEquals("New comment", title(notification))
        assertEquals("Bob commented on your post.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The thumbnail is the notification's picture on the server.
        assertNotNull(notification.getLargeIcon())
        // The content intent is what opening the notification starts, and the page reference
        // travels in it under the extra key the deep-link parser reads.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(pageRef, opened.getStringExtra(PAGE_REFERENCE_EXTRA_KEY))

        // The record comes from the opened intent; the server knows it by the 18-character form
        // 0Ml000000000001CAA of the payload's sourceId 0Ml000000000001.
        runBlocking { markNotificationAsRead(opened, app) }
        assertTrue(notificationIsRead("0Ml000000000001CAA"))
    }

    @Test
    fun pushWithoutContentPostsNothingButRefreshesTheBell() {
        // With no content key there is no payload to show.
        deliver("title" to "No content")
        awaitUntil { bellRefreshes() == 1 }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun marketingCloudPushIsShownByTheMarketingCloudSdk() {
        // The _sid value marks the message as a Marketing Cloud one; its title is what the test
        // looks for below.
        deliver("_sid" to "SFMC", "_m" to "m1", "title" to "Spring sale", "alert" to "All plans 20% off.")
        awaitUntil { notifications.allNotifications.any { title(it) == "Spring sale" } }
        // Once the notification appears the bell has been refreshed exactly once, as for the app's
        // own pushes.
        assertEquals(1, bellRefreshes())
    }

    @Test
    fun customPushTypeReadsBackAsWritten() {
        // Encoding with the sealed type as the type argument writes the class discriminator, so
        // decoding as NotificationType gives back the same subtype and id.
        val custom = NotificationType.CustomPush(SfdcId.from("0ML000000000001"))
        assertEquals(custom, mapper.decodeFromString<NotificationType>(mapper.encodeToString<NotificationType>(custom)))
        assertEquals(NotificationType.StandardPush, mapper.decodeFromString<NotificationType>(mapper.encodeToString<NotificationType>(NotificationType.StandardPush)))
    }
}
