/*
 * Exercises the sandbox switcher: the custom site is chosen on the spinner, a URL is typed and
 * Select is pressed. The activity, its view model and a `CommunityServer` on a free port work
 * together in each test. The class-wide `LoadingWebView` shadow makes every page load report
 * success at once, so the switcher's check of the site can complete. `switchTo` drives the views
 * only after the view model has published the state each step depends on. The last test calls the
 * `testUrl` extension directly with a `SlashSValidatorImpl`.
 */
package com.obnerex.community.activity

import android.webkit.WebView
import android.widget.Button
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import com.obnerex.community.R
import com.obnerex.community.activity.model.SandboxSwitcherViewModel
import com.obnerex.community.downloads.signIn
import com.obnerex.community.service.AppServices
import com.obnerex.community.uri.SlashSValidatorImpl
import com.salesforce.androidsdk.app.SalesforceSDKManager
import communityserver.CommunityServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SandboxSwitcherActivityTest.LoadingWebView::class])
class SandboxSwitcherActivityTest {

    /** The host's web view, loading each page at once (the switcher tests the site's domain in one). */
    @Implements(WebView::class)
    class LoadingWebView : ShadowWebView() {
        /**
         * Replaces `loadUrl` on every `WebView` in these tests.
         */
        @Implementation
        public override fun loadUrl(url: String) {
            // Runs the client's page-started and page-finished callbacks synchronously, before the
            // load is recorded, so anything waiting for the page to finish is released within this
            // call.
            performSuccessfulPageLoadClientCallbacks()
            super.loadUrl(url)
        }
    }

    /**
     * Port 0 lets the system pick a free port, so tests never collide with a server on the
     * facade's port; `base` is built from the port actually bound.
     */
    private val server = CommunityServer.start(0, "stubs/communityserver/community.properties")
    private val base = "http://localhost:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /**
     * Turns a Boolean condition into `pumpUntil`'s result: the block yields null while `done()` is
     * false and `true` once it holds.
     */
    private fun waitFor(done: () -> Boolean) = pumpUntil(10_000, Duration.ofMillis(100)) { true.takeIf { done() } }

    /** Chooses the custom site on the switcher, enters [url] and selects it. */
    private fun switchTo(url: String): SandboxSwitcherActivity {
        // `setup()` runs the activity through create, start and resume.
        val activity = Robolectric.buildActivity(SandboxSwitcherActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[SandboxSwitcherViewModel::class.java]
        // Both values must be published before the spinner is touched; the steps below rely on the
        // view model's initial state being in place.
        waitFor { viewModel.selection.value != null && viewModel.testUrl.value != null }
        // Position 2 is the entry that shows the custom URL field, as the wait on
        // `customUrlVisibility` after it confirms.
        activity.findViewById<Spinner>(R.id.spinner)!!.setSelection(2)
        waitFor { viewModel.customUrlVisibility.value == true }
        activity.findViewById<UrlTextInputLayout>(R.id.customUrl)!!.testUrl = url
        activity.findViewById<Button>(R.id.selectButton)!!.performClick()
        return activity
    }

    @Test
    fun customUrlOnTheServerIsStoredActiveAndTheAppRestartsLoggedOut() {
        // The account manager is captured before signing in so the same manager can be checked for
        // a user at the end.
        val accounts = SalesforceSDKManager.getInstance().userAccountManager
        signIn("$base/community")
        val activity = switchTo("$base/sandbox/s")
        // A successful switch finishes the switcher, so this wait ends only once the URL has been
        // accepted.
        waitFor { activity.isFinishing }

        val site = AppServices.sites.active.value!!
        // The stored URL gains a trailing slash: "$base/sandbox/s" is kept as "$base/sandbox/s/"
        // under the custom site's id.
        assertEquals("com.obnerex.custom_site" to "$base/sandbox/s/", site.id to site.url)
        // The next started activity is the restart of the main screen, and its extra asks for the
        // web view to be reset.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(CommunitiesWebviewActivity::class.java.name, restart.component?.className)
        assertTrue(restart.getBooleanExtra("com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED", false))
        assertNull(accounts.currentUser)
    }

    @Test
    fun unreachableUrlShowsItsErrorAndKeepsTheSwitcherOpen() {
        // Nothing listens on port 1, so the reachability check fails.
        val activity = switchTo("http://localhost:1/s")
        val field = activity.findViewById<UrlTextInputLayout>(R.id.customUrl)!!
        waitFor { field.error != null }

        assertEquals("The site could not be reached.", field.error.toString())
        // On failure the switcher stays open, with the message on the field.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun urlTestRefusesEmptyMalformedAndSlashSMismatchedUrls() {
        val validator = SlashSValidatorImpl()
        // A blank string counts as empty, not as malformed.
        assertEquals(TestUrlResult.Error.Empty, " ".testUrl(UrlType.Community, validator))
        assertEquals(TestUrlResult.Error.Invalid, "http://exa mple.com/s".testUrl(UrlType.Community, validator))
        // With the slash-s switch on, a path without "/s" is refused, and the error carries the
        // switch state as `true`.
        assertEquals(TestUrlResult.Error.RegexValidationUnsuccessful(true), "$base/sandbox".testUrl(UrlType.Community, validator))
        validator.toggleSlashSSwitch(false)
        // Once the switch is off, a URL that does end in "/s" is refused, and the error carries
        // `false`.
        assertEquals(TestUrlResult.Error.RegexValidationUnsuccessful(false), "$base/sandbox/s".testUrl(UrlType.Community, validator))
    }
}
