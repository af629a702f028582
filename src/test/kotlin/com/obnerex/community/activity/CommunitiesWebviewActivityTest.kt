/*
 * Starts the main screen through its splash and checks the web views and bottom navigation built
 * from the navigation payload. It also checks tab switching, reselecting a tab, and the answer to
 * the page's geolocation prompt. The RecordingWebView shadow records the web views, and the server
 * rule listens on the fixed port the pages load from.
 */
package com.obnerex.community.activity

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.webkit.GeolocationPermissions
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The main screen against the stand-in community server; the tests play the page's part through
 * the web view's client callbacks and the native bridge.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CommunitiesWebviewActivityTest {

    companion object {
        const val COMMUNITY = "http://localhost:8765/community/s/"
        /**
         * A class rule, so the server starts once before the tests and stops after them.
         */
        @ClassRule
        @JvmField
        val server = FacadePortServer()
    }

    /**
     * The recorded lists are static, so each test first clears what earlier tests left behind.
     */
    @Before
    fun setUp() = resetWebViews()

    /**
     * Waits for the most recently recorded web view whose last loaded URL is exactly url.
     */
    private fun loadedWebView(url: String) = pumpUntil { RecordingWebView.loaded.lastOrNull { shadowOf(it).lastLoadedUrl == url } }

    private fun startCommunity(navigationJson: String? = null) = startMainScreen(navigationJson) { it == COMMUNITY }

    /**
     * Builds navigation JSON with count items, where item 0 targets the community root and item n
     * targets tab n. For example, menu(3) gives Tab 0 at the root, Tab 1 at root plus tab1, and
     * Tab 2 at root plus tab2.
     */
    private fun menu(count: Int) = (0 until count).joinToString(",", "{\"branding\":{\"barTintColor\":\"#112233\"},\"menuItems\":[", "]}") {
        "{\"name\":\"Tab $it\",\"targetUrl\":\"${if (it == 0) COMMUNITY else "${COMMUNITY}tab$it"}\"}"
    }

    @Test
    fun startsThroughTheSplashAndShowsTheCommunityInASingleWebView() {
        val (activity, first) = startCommunity()
        assertEquals(View.VISIBLE, first.visibility)
        assertEquals(View.GONE, activity.binding.bottomNavigation.visibility)
        assertEquals(1, activity.binding.webViewCollection.childCount)
    }

    @Test
    fun navigationPayloadGivesTabsAndAMoreList() {
        val (activity, _) = startCommunity(menu(6))
        val bottomNavigation = activity.binding.bottomNavigation
        // Four tabs and "More" fill the five places; the last two items go to the More list.
        pumpUntil { bottomNavigation.menu.size().takeIf { it == 5 } }
        assertEquals(listOf("Tab 0", "Tab 1", "Tab 2", "Tab 3"), (0..3).map { bottomNavigation.menu.getItem(it).title.toString() })
        assertEquals(2, activity.binding.navigationMoreMenu.adapter!!.itemCount)
        assertEquals(View.VISIBLE, bottomNavigation.visibility)
    }

    @Test
    fun tabSwitchShowsThatTabsWebView() {
        val (activity, first) = startCommunity(menu(3))
        // Waits for tab 1's own web view to load before selecting that tab.
        val second = loadedWebView("${COMMUNITY}tab1")
        activity.binding.bottomNavigation.selectedItemId = 1
        pumpUntil { second.takeIf { it.visibility == View.VISIBLE } }
        assertEquals(View.GONE, first.visibility)
    }

    @Test
    fun reselectingATabOnItsHomePageKeepsThePageLoaded() {
        val (activity, first) = startCommunity(menu(3))
        // Counts how often the first web view was recorded loading, since each load appends it
        // again.
        val loads = { RecordingWebView.loaded.count { it === first } }
        val before = loads()
        // Tab 0 is selected already; each reselect is given a second to run.
        repeat(2) {
            activity.binding.bottomNavigation.selectedItemId = 0
            // Gives each reselect about one second: 50 rounds of idling plus a 20 ms sleep.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        assertEquals(before, loads())
    }

    @Test
    fun pageGeolocationRequestIsGrantedAfterThePermissionResult() {
        val (activity, first) = startCommunity()
        var answer: Pair<String?, Boolean>? = null
        shadowOf(first).webChromeClient.onGeolocationPermissionsShowPrompt(
            "http://localhost:8765", GeolocationPermissions.Callback { origin, allow, _ -> answer = origin to allow }
        )
        // Answers the permission request that the prompt triggered with every permission granted.
        // The page callback must then receive the origin and true.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        assertEquals("http://localhost:8765" to true, pumpUntil { answer })
    }
}
