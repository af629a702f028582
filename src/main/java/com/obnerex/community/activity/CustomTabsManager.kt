/*
 * Opens managed links outside the web view and records a marker for each. In-app browser links go
 * to a custom tab, external browser links go out as a browsable VIEW intent, and other external
 * links go out as a VIEW intent on their raw data. The isTabShown flag, set after a tab is
 * launched, is consumed by the next onResume, when the user comes back from the tab. That works
 * only once the manager is added as an observer of the activity's lifecycle.
 */
package com.obnerex.community.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.ailtn.SessionManager
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.uri.Location2
import com.obnerex.community.uri.androidUri

/**
 * Opens links outside the web view: in a custom tab, in the browser, or in the app that handles
 * them. Observes the activity to note when a custom tab has been closed again.
 */
class CustomTabsManager(
    private val activity: Activity,
    sessionManager: SessionManager,
    markerScope: MarkerScope<GlobalMarker>,
) : DefaultLifecycleObserver, MarkerScope<GlobalMarker> by markerScope {
    private var isTabShown = false

    suspend fun show(inAppBrowser: Location2.Managed.InAppBrowser) {
        CustomTabsIntent.Builder().build().launchUrl(activity, inAppBrowser.managedUrl.value.androidUri)
        isTabShown = true
        mark(GlobalMarker.CustomTabsTabShown)
    }

    suspend fun show(externalBrowser: Location2.Managed.ExternalBrowser) = openExternally(
        Intent(Intent.ACTION_VIEW, externalBrowser.managedUrl.value.androidUri).addCategory(Intent.CATEGORY_BROWSABLE)
    )

    suspend fun show(external: Location2.Managed.External) = openExternally(Intent(Intent.ACTION_VIEW, Uri.parse(external.data)))

    /**
     * startActivity throws ActivityNotFoundException when no app handles the intent, and then no
     * marker is recorded.
     */
    private suspend fun openExternally(intent: Intent) {
        activity.startActivity(intent)
        mark(GlobalMarker.CustomTabsOpenedInExternalApp)
    }

    override fun onResume(owner: LifecycleOwner) {
        if (isTabShown) {
            isTabShown = false
            GlobalServices.globalLaunch { mark(GlobalMarker.CustomTabsTabHidden) }
        }
    }
}
