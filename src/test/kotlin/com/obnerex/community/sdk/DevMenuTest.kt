/*
 * Checks the developer menu of a playground build, the developer info screen, and how local logs
 * are shortened. Before each test the testable facade is replaced with a copy whose build type is
 * a playground one and whose crash log URL points at this test's server, so the dev actions offer
 * the playground items and uploads land where the test can read them back. The send-logs path runs
 * from a menu row through FeedbackActivity to a mail intent whose text links to the crash search
 * for the uploaded event.
 */
package com.obnerex.community.sdk

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.obnerex.community.R
import com.obnerex.community.activity.FeedbackActivity
import com.obnerex.community.activity.pumpUntil
import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerMenuFragment
import com.obnerex.community.activity.ui.bottomdrawer.ListedMenuItems
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.feedback.LocalLog
import com.obnerex.community.feedback.proportionalTruncateFromEnd
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.Crashes
import communityserver.CommunityServer
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevMenuTest {
    /**
     * Port 0 gives each test instance a free port, read back in base.
     */
    private val server = CommunityServer.start(0, "stubs/communityserver/community.properties")
    private val base = "http://localhost:${server.address.port}"

    /** A playground build, whose logs go to this test's server. */
    @Before
    fun playgroundBuild() {
        val facade = GlobalServices.facade
        // appCenter!! fails if the facade has no crash reporting set; only its log URL changes.
        val appCenter = facade.features.crashes.appCenter!!.copy(logUrl = "$base/appcenter")
        // Swapping the lazy value makes the facade read afterward the playground copy, so this
        // runs before any menu or feedback code.
        GlobalServices.testableFacade.lazy = lazyOf(
            facade.copy(buildType = "PlaygroundPreSale", features = facade.features.copy(crashes = Crashes(appCenter)))
        )
    }

    @After
    fun stop() = server.stop(0)

    /**
     * true.takeIf turns the check into the non-null value pumpUntil waits for, so waiting ends as
     * soon as done holds.
     */
    private fun waitFor(done: () -> Boolean) = pumpUntil(10_000, Duration.ofMillis(500)) { true.takeIf { done() } }

    @Test
    fun playgroundMenuSendsEventLogsToTheServerAndMailsTheCrashSearchLink() {
        // Registration suspends, so it runs on the main scope and the test pumps until it
        // completes before any crash log is sent.
        val registered = MainScope().launch { GlobalServices.feedbackManager.registerForCrashes() }
        waitFor { registered.isCompleted }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val actions = runBlocking { GlobalServices.lazyDevActionManager.value.getDevActions(host, LinkedHashMap()) }
        val hidden = mutableListOf<String>()
        // Two drawers are shown from the same actions, each with its own hide callback adding its
        // tag, so the test can check below that a row calls back only its own drawer.
        listOf("menu", "second").forEach { tag ->
            BottomDrawerMenuFragment.getInstance(ListedMenuItems(actions.toMenuItemsWithIcons())) { hidden += tag }
                .show(host.supportFragmentManager, tag)
        }
        // Idling the main looper commits the fragment transactions and lays out the rows.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = (host.supportFragmentManager.findFragmentByTag("menu") as BottomDrawerMenuFragment).requireView() as RecyclerView
        // Each laid-out child of the menu's recycler is a TextView holding an action's title.
        val rows = (0 until menu.childCount).map { menu.getChildAt(it) as TextView }
        assertEquals(
            listOf("Select Experience Cloud site", "Configure how URLs open", "Send event logs", "Hide the button for this session"),
            rows.map { it.text.toString() }
        )

        // The third row is Send event logs; it starts FeedbackActivity, which is then built from
        // that started intent.
        rows[2].performClick()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        (feedback.findViewById<LinearLayout>(R.id.issues)!!.getChildAt(0) as CheckBox).isChecked = true
        // One issue box is checked and a free-form text is filled in; idling lets the activity
        // react to both before sending.
        feedback.findViewById<EditText>(R.id.freeFormFeedback)!!.setText("The page stays blank.")
        shadowOf(Looper.getMainLooper()).idle()
        feedback.findViewById<Button>(R.id.sendButton)!!.performClick()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // Sending does not start the mail activity at once, so the test waits until one has been
        // started.
        waitFor { application.peekNextStartedActivity() != null }

        val mail = application.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The event id is the value of hex digits and dashes after q= in the mail's crash search
        // link; !! fails if the mail text has no such link.
        val eventId = Regex("crashes/search\\?q=([0-9a-f-]+)&").find(mail.getStringExtra(Intent.EXTRA_TEXT)!!)!!.groupValues[1]
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://appcenter.ms/orgs/community/apps/community-android/crashes/search?q=$eventId&filter="))
        // The server keeps the uploaded logs and returns them as a JSON array at this path.
        val uploads = JSONArray(OkHttpClient().newCall(Request.Builder().url("$base/appcenter/logs").build()).execute().body!!.string())
        // Exactly one upload must mention the event id; its jobs are the items of that upload.
        val jobs = (0 until uploads.length()).map { uploads.getJSONObject(it) }.single { it.toString().contains(eventId) }.getJSONArray("jobs")
        // The first job is the error and the second its attachment.
        assertEquals(listOf("managedError", "errorAttachment"), (0..1).map { jobs.getJSONObject(it).getString("type") })
        // The attachment data is Base64; decoded, it must begin with the metadata log header,
        // showing the local logs were attached.
        assertTrue(String(Base64.getDecoder().decode(jobs.getJSONObject(1).getString("data"))).startsWith("--- START LOG: Metadata"))

        // Each drawer hides the button through its own callback, not the last one made.
        rows[3].performClick()
        // Only the first drawer's callback ran, so making the second drawer did not replace the
        // first one's callback.
        assertEquals(listOf("menu"), hidden)
    }

    @Test
    fun devInfoListsItsRowsAndALongPressCopiesAValue() {
        // The info screen is a ListView whose adapter items are maps with name and value keys.
        val info = Robolectric.buildActivity(CommunityDevInfoActivity::class.java).setup().get()
        val list = info.findViewById<ListView>(R.id.list)!!
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it) as Map<*, *> }
        assertEquals(
            listOf("Commit", "Id", "Version", "Version code", "Build type", "Marketing Cloud profile id", "Push status", "Community URL"),
            rows.map { it["name"] }
        )
        // Push status reads as not registered because no user is signed in during this test.
        assertEquals("Not registered (no user)", rows[6]["value"])

        // The list has child views only after the main looper runs its layout.
        shadowOf(Looper.getMainLooper()).idle()
        val row = list.getChildAt(0)
        // A long press on the first row, Commit, copies that row's value to the clipboard.
        list.onItemLongClickListener.onItemLongClick(list, row, 0, 0)
        val clip = info.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("384f18b", clip.getItemAt(0).text)
    }

    @Test
    fun logsLongerThanTheLimitKeepTheEndOfEachInProportion() {
        val logs = listOf(LocalLog("a", "0123456789"), LocalLog("b", "abcdefghijklmnopqrst"))
        // null means no limit, and 30 equals the 10 plus 20 characters of the logs, so both leave
        // the logs as they are.
        assertEquals(logs, logs.proportionalTruncateFromEnd(null))
        assertEquals(logs, logs.proportionalTruncateFromEnd(30))
        // With a limit of 9 over 30 characters each log keeps its share from the end: 10 × 9 / 30
        // = 3 characters of a and 20 × 9 / 30 = 6 of b.
        assertEquals(listOf(LocalLog("a", "789"), LocalLog("b", "opqrst")), logs.proportionalTruncateFromEnd(9))
    }
}
