/*
 * Checks what the main screen shows when the network is lost after start. The test starts
 * `CommunitiesWebviewActivity` and waits for the first recorded web view load. It then reports a
 * lost network to every registered callback and waits for the offline message and its Retry
 * action. The experience must stay on Splash, and Retry must start the main activity again.
 */
package com.obnerex.community.app

import android.net.ConnectivityManager
import android.widget.TextView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.RecordingWebView
import com.obnerex.community.activity.mainScreen
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.activity.pumpUntil
import com.obnerex.community.activity.views
import communityserver.CommunityServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboWebSettings

/** A class of its own: the app registers its network callback once per process, at its first start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class OfflineStartTest {

    @Test
    fun goingOfflineShowsTheOfflineMessageWithItsRetryAction() {
        // The facade's server; one already started there (README) is used as it is.
        val server = runCatching { CommunityServer.start(8765, "stubs/communityserver/community.properties") }.getOrNull()
        try {
            // The user agent reports a Chrome version, as a device's WebView does.
            RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15) Chrome/120.0.0.0 Mobile")
            val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
            // The network is dropped only after a web view has loaded.
            pumpUntil { RecordingWebView.loaded.firstOrNull() }
            val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
            // Every registered callback is told that the active network is lost, as a disconnect
            // would report it.
            shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
            val screen = pumpUntil { mainScreen(activity).takeIf { "text: Retry" in it } }
            // Printing the screen lines shows what was on screen when a check fails.
            screen.forEach(::println)
            assertTrue(screen.toString(), "text: You're offline. Check your connection." in screen)
            assertEquals(Experience.Splash, activity.viewModel.experience.value)
            // Retry starts the main screen again.
            views(activity.window.decorView).first { (view, shown) -> shown && (view as? TextView)?.text == "Retry" }.first.performClick()
            assertEquals(CommunitiesWebviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        } finally {
            server?.stop(0)
        }
    }
}
