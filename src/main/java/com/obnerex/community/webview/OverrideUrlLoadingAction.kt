/*
 * Maps a URL the web view is about to load to an action: MatchLocation2 yields a location, and any
 * exception during routing becomes an error toast. The same action supplies attributes for an
 * instrumentation event. The file also holds the attribute for a frontdoor session refresh and the
 * logout request.
 */
package com.obnerex.community.webview

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setAttributes
import com.obnerex.community.uri.Location2
import com.obnerex.community.uri.MatchLocation2
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import com.salesforce.androidsdk.util.AuthConfigUtil

/** What the web view does with a URL it is about to load. */
sealed class OverrideUrlLoadingAction {
    data class ShowLocation(val location: Location2) : OverrideUrlLoadingAction()

    /** The URL could not be read. */
    object ShowErrorToast : OverrideUrlLoadingAction()
}

fun getOverrideUrlLoadingAction(url: String, authConfig: AuthConfigUtil.MyDomainAuthConfig?): OverrideUrlLoadingAction =
    try {
        // Every Exception is caught here, not only parse errors, and each one is logged as a
        // warning.
        OverrideUrlLoadingAction.ShowLocation(MatchLocation2.matchLocation(url, authConfig))
    } catch (e: Exception) {
        GlobalServices.logger.w("Could not route the URL", e)
        OverrideUrlLoadingAction.ShowErrorToast
    }

/**
 * For ShowLocation the class name of the location is recorded, otherwise that of the action
 * itself, such as ShowErrorToast.
 */
fun InstrumentationEventBuilder.overrideUrlLoadingBuilder(action: OverrideUrlLoadingAction, url: String) = setAttributes(
    "url" to url,
    "location" to ((action as? OverrideUrlLoadingAction.ShowLocation)?.location ?: action).javaClass.simpleName
)

/** Marks a session refresh that a frontdoor redirect asked for. */
val InstrumentationEventBuilder.sessionRefreshBuilder
    get() = setAttributes("reason" to "frontdoor")

/** Logs the user out at the user's request. */
suspend fun logoutRequest(markerScope: MarkerScope<GlobalMarker>) {
    GlobalServices.logger.i("The user asked to log out.")
    GlobalServices.userManager.logout()
}
