/*
 * Drives the real login screen against a local community server that is started once for the
 * class, then checks the user manager's state. The tests cover sign-in and session refresh,
 * logout, timer refresh skipping, and returning to the main screen from the community start page.
 * The helpers here are shared within the package: logIn performs a full sign-in, and awaitUntil
 * wraps pumpUntil with a 10 s limit.
 */
package com.obnerex.community.activity

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.salesforce.androidsdk.accounts.UserAccount
import com.sun.net.httpserver.HttpServer
import communityserver.CommunityServer
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A package of no classes that gives these tests a sandbox of their own, so the app's process-wide
 * services (GlobalServices, the SDK instance, the app scope) start in them, not in other tests.
 */
internal const val LOGIN_SANDBOX = "com.obnerex.community.logintests"

/** Runs the main looper until [condition] holds, for at most 10 s. */
internal fun awaitUntil(condition: () -> Boolean) = pumpUntil(10_000) { true.takeIf { condition() } }

/** Signs [username] in through the app's login screen on the community of the stand-in server on [port]. */
internal fun logIn(port: Int, username: String): CommunitiesLoginActivity {
    // setup runs create, start and resume, so the login form is showing before it is filled in.
    val login = Robolectric.buildActivity(
        CommunitiesLoginActivity::class.java,
        Intent().putExtra("loginUrl", "http://localhost:$port/community")
    ).setup().get()
    login.findViewById<EditText>(R.id.sf__username)!!.setText(username)
    login.findViewById<Button>(R.id.sf__login_button)!!.performClick()
    // Waits until the login screen finishes after sign-in. awaitUntil turns a false condition into
    // null, so pumpUntil keeps looping.
    awaitUntil { login.isFinishing }
    // Refreshes the user manager so that its user reflects the new account before the caller reads
    // it.
    runBlocking { GlobalServices.userManager.refresh() }
    return login
}

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [LOGIN_SANDBOX])
class CommunitiesLoginActivityTest {
    companion object {
        private lateinit var server: HttpServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Port 0 lets the system pick a free port, which the tests read back from
            // server.address.port.
            server = CommunityServer.start(0, "stubs/communityserver/community.properties")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop(0)
    }

    @Test
    fun loginGivesALoggedInUserWhoseSessionRefreshesAgainstTheServer() = runBlocking {
        val login = logIn(server.address.port, "alice")
        val user = GlobalServices.userManager.user as User.LoggedIn
        assertEquals("alice", UserAccount(user.bundle).username)
        assertEquals(CommunitiesWebviewActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        // Sign-in must also broadcast the user-switched action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "com.salesforce.USERSWITCHED" })

        // Refreshing must change the token, and the refreshed client must still get 200 from the
        // server's REST path.
        GlobalServices.userManager.refreshSession()
        val refreshed = UserAccount(GlobalServices.userManager.user.bundle).authToken
        assertNotEquals(UserAccount(user.bundle).authToken, refreshed)
        val request = Request.Builder().url("http://localhost:${server.address.port}/community/services/data/v58.0/sobjects").build()
        GlobalServices.userManager.getRestClient().okHttpClient.newCall(request).execute().use { assertEquals(200, it.code) }
    }

    @Test
    fun logoutClearsTheUserAndTheMainActivityFinishesOnLogoutComplete() = runBlocking {
        logIn(server.address.port, "bob")
        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup()

        // Logs out with the main screen as the activity. Idling the looper lets queued logout work
        // run before the user is read again.
        GlobalServices.userManager.logout(main.get(), true)
        shadowOf(Looper.getMainLooper()).idle()
        GlobalServices.userManager.refresh()
        assertEquals(User.Guest, GlobalServices.userManager.user)
        assertEquals(
            CommunitiesLoginActivity::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className
        )

        // Pausing and resuming lets the main screen react to the completed logout, after which it
        // must be finishing.
        main.pause().resume()
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun aTimerRefreshWithinFifteenMinutesIsSkippedAndNoneRunsForAGuest() = runBlocking {
        logIn(server.address.port, "alice")
        val userManager = GlobalServices.userManager
        // Refreshing just before puts the timer call within fifteen minutes, so it returns a
        // positive value and leaves the token as it was.
        userManager.refreshSession()
        val token = userManager.getRestClient().authToken
        assertTrue(userManager.refreshSessionByTimer() > 0)
        assertEquals(token, userManager.getRestClient().authToken)

        // For a guest, the timer refresh returns -1.
        userManager.logout(null, false)
        userManager.refresh()
        assertEquals(-1L, userManager.refreshSessionByTimer())
    }

    @Test
    fun theCommunityStartPageLoadedInTheLoginScreenReturnsToTheMainActivity() {
        // The community URL must be known before the login screen can recognise the start page it
        // is given.
        awaitUntil { CurrentCommunityUrlManager.currentCommunityUrl.value != null }
        val login = Robolectric.buildActivity(
            CommunitiesLoginActivity::class.java,
            Intent().putExtra("loginUrl", "http://localhost:8765/community/s/")
        ).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(login.isFinishing)
        assertEquals(CommunitiesWebviewActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }
}
