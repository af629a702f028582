/*
 * Checks how DeepLinkManagerImpl turns intents into deep links and back. parse maps a VIEW
 * intent's data URL to a within-app location and a page-reference extra to a PageRef, both with an
 * unknown source, and gives null for other actions; create builds a notification deep link from a
 * record id, whose pending intent parses back to the same link and carries the notification id.
 */
package com.obnerex.community.deeplink

import android.content.Intent
import android.net.Uri
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.uri.AbsoluteUrlResult.AbsoluteUrl
import com.obnerex.community.uri.Location2
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkManagerImplTest {
    private val community = "http://localhost:8765/community"
    /**
     * The manager works from the site URL in the state flow; created record links land under the
     * community path, not under its /s/ page path.
     */
    private val manager = DeepLinkManagerImpl(MutableStateFlow(URI("$community/s/")), GlobalServices.matchLocationManager)

    /**
     * Builds the expected value for a URL that stays inside the app, tagged with where the link
     * came from.
     */
    private fun withinApp(url: String, source: Source) =
        DeepLink.Location(Location2.Managed.WithinApp(AbsoluteUrl(URI(url))), source)

    @Test
    fun viewIntentsAndPageReferencesGiveTheirDeepLinks() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("$community/s/topic/1"))
        assertEquals(withinApp("$community/s/topic/1", Source.Unknown), manager.parse(view))

        // A VIEW intent with no data but with the page-reference extra parses to the raw JSON
        // string, not to a location.
        val pageRef = Intent(Intent.ACTION_VIEW).putExtra(PAGE_REFERENCE_EXTRA_KEY, """{"type":"standard__namedPage"}""")
        assertEquals(DeepLink.PageRef("""{"type":"standard__namedPage"}""", Source.Unknown), manager.parse(pageRef))

        // An action other than VIEW gives null even when the URL is within the site.
        assertNull(manager.parse(Intent(Intent.ACTION_SEND, Uri.parse("$community/s/"))))
    }

    @Test
    fun notificationIntentCarriesItsRecordAndNotificationId() {
        val deepLink = manager.create(SfdcId.from("0D5000000000001"))
        // The 15-character id 0D5000000000001 comes back in its 18-character form
        // 0D5000000000001CAA, and a link made by create is marked as coming from a notification.
        assertEquals(withinApp("$community/0D5000000000001CAA", Source.Notification), deepLink)

        // shadowOf exposes the intent wrapped in the pending intent, so it can be parsed as the
        // system would deliver it.
        val intent = shadowOf(deepLink.pendingIntent(RuntimeEnvironment.getApplication(), "n-42")).savedIntent
        assertEquals(deepLink, manager.parse(intent))
        assertEquals("n-42", intent.parseNotificationId(manager))
        // An intent that create did not make has no notification id.
        assertNull(Intent(Intent.ACTION_VIEW, Uri.parse("$community/s/")).parseNotificationId(manager))
    }
}
