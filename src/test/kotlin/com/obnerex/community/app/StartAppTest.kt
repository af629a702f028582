/*
 * Starts the app from `CommunitiesWebviewActivity` and checks the results by reading `mainScreen`
 * lines, stored sites and system services. The first test checks a full start: the community URL
 * in the web view, the two configured sites, the active main site, notification channels and one
 * scheduled job. The second runs with no server started here and expects the splash to show a
 * problem. The third clears the stored upgrade state, runs `upgradeManager.upgrade()` and waits
 * for the user to be signed out. `server` is set only by tests that start one, and it is stopped
 * after each test.
 */
package com.obnerex.community.app

import android.app.NotificationManager
import android.content.Context
import android.app.job.JobScheduler
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.RecordingWebView
import com.obnerex.community.activity.mainScreen
import com.obnerex.community.activity.pumpUntil
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.downloads.signIn
import com.obnerex.community.service.AppServices
import com.sun.net.httpserver.HttpServer
import communityserver.CommunityServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboWebSettings

/**
 * Starts the app as its users do, from its Application and launcher activity, against the
 * stand-in community server on the facade's port, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartAppTest {

    private var server: HttpServer? = null

    @Before
    fun setUp() {
        // `loaded` is cleared so web views recorded by an earlier test in the same process don't
        // count here.
        RecordingWebView.loaded.clear()
        // A device's WebView reports its Chrome version; the main screen checks it.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15) Chrome/120.0.0.0 Mobile")
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun start() = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()

    @Test
    fun startsTheAppAndLoadsTheCommunity() {
        // A stand-in server already started on the facade's port (README) is used as it is.
        server = runCatching { CommunityServer.start(8765, "stubs/communityserver/community.properties") }.getOrNull()
        val activity = start()
        // The block yields null until some line shows a web view, and then returns all the lines.
        val screen = pumpUntil(60_000) { mainScreen(activity).takeIf { lines -> lines.any { it.startsWith("web view: ") } } }
        screen.forEach(::println)
        assertTrue(screen.toString(), "web view: http://localhost:8765/community/s/" in screen)

        val app = RuntimeEnvironment.getApplication()
        // `allSites()` is read once through its first emission and turned into an id-to-URL map.
        val sites = runBlocking { AppServices.sites.allSites().first() }.associate { it.id to it.url }
        assertEquals(mapOf("com.obnerex.main" to "http://localhost:8765/community/s/",
            "com.obnerex.sandbox" to "http://localhost:8765/sandbox/s/"), sites)
        assertEquals("com.obnerex.main", runBlocking { AppServices.sites.active.first() }?.id)
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.notificationChannels.isNotEmpty())
        // Exactly one job is pending after start.
        assertEquals(1, app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.size)
    }

    @Test
    fun withTheServerStoppedTheSplashShowsTheProblemInsteadOfTheCommunity() {
        // This test starts no server of its own.
        val activity = start()
        // Whichever check fails first decides the message; both stop the splash there.
        val problems = setOf("text: The community could not be loaded.", "text: Something went wrong. Please retry.")
        val screen = pumpUntil(60_000) { mainScreen(activity).takeIf { lines -> lines.any(problems::contains) } }
        screen.forEach(::println)
        // Whichever message shows, the experience stays on Splash.
        assertEquals(Experience.Splash, activity.viewModel.experience.value)
    }

    @Test
    fun anUpgradeFromBefore91LogsTheUserOut() {
        // Port 0 gives a free port, so this test doesn't depend on the facade's port.
        server = CommunityServer.start(0, "stubs/communityserver/community.properties")
        signIn("http://localhost:${server!!.address.port}/community")
        val app = RuntimeEnvironment.getApplication()
        // A version from before 9.1 stored no version code, and the app was updated over it.
        app.getSharedPreferences("upgrade", Context.MODE_PRIVATE).edit().clear().commit()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 1
        runBlocking { GlobalServices.upgradeManager.upgrade() }
        // `currentUser?.let { null } ?: true` gives null while a user is signed in and `true` once
        // none is, so pumping ends at logout.
        pumpUntil(60_000) { GlobalServices.sdkManager.userAccountManager.currentUser?.let { null } ?: true }
    }
}
