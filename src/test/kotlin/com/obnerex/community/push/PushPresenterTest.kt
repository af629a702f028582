package com.obnerex.community.push

import android.app.Notification
import android.app.NotificationManager
import com.obnerex.community.activity.awaitUntil
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.mapper
import com.obnerex.community.deeplink.PAGE_REFERENCE_EXTRA_KEY
import com.obnerex.community.sfdcid.SfdcId
import com.sun.net.httpserver.HttpServer
import com.obnerex.community.downloads.communityData
import com.obnerex.community.downloads.signIn
import communityserver.CommunityServer
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushPresenterTest {
    companion object {
        private lateinit var server: HttpServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = CommunityServer.start(0, communityData())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop(0)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val presenter = PushPresenter(
        app, GlobalServices.facade, lazy { GlobalServices.userManager }, lazy { GlobalServices.okHttpRestService },
        lazy { GlobalServices.drawerManager }, GlobalServices.markerScope
    )

    private fun bellRefreshes() =
        shadowOf(app).broadcastIntents.count { it.action == "com.salesforce.REFRESH_NOTIFICATION_BELL" }

    @Test
    fun pushWithAPayloadPostsItsNotificationAndOpeningItMarksItRead() {
        signIn("http://localhost:${server.address.port}/community")
        val pageRef = """{"type":"comm__namedPage","attributes":{"name":"Home"}}"""
        val content = """{"sfdc":{"title":"New comment","body":"Bob commented on your post.",
            "sourceId":"0Ml000000000001","sourceObjectName":"FeedComment","targetPageRef":${JSONObject.quote(pageRef)}}}"""
        presenter.onPushMessageReceived(mapOf("content" to content))
        awaitUntil { bellRefreshes() == 1 }

        val notification = notifications.allNotifications.single()
        assertEquals("New comment", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Bob commented on your post.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(pageRef, opened.getStringExtra(PAGE_REFERENCE_EXTRA_KEY))

        val url = "http://localhost:${server.address.port}/community/services/data/v58.0/connect/notifications/0Ml000000000001CAA"
        val read = runBlocking {
            markNotificationAsRead(opened, app)
            GlobalServices.userManager.getRestClient().okHttpClient.newCall(Request.Builder().url(url).build())
                .execute().use { it.body!!.string() }
        }
        assertTrue(read, read.contains("\"read\":true"))
    }

    @Test
    fun pushWithoutContentPostsNothingButRefreshesTheBell() {
        presenter.onPushMessageReceived(mapOf("title" to "No content"))
        awaitUntil { bellRefreshes() == 1 }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun customPushTypeReadsBackAsWritten() {
        val custom = NotificationType.CustomPush(SfdcId.from("0ML000000000001"))
        assertEquals(custom, mapper.decodeFromString<NotificationType>(mapper.encodeToString<NotificationType>(custom)))
        assertEquals(NotificationType.StandardPush, mapper.decodeFromString<NotificationType>(mapper.encodeToString<NotificationType>(NotificationType.StandardPush)))
    }
}
