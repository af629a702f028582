package com.obnerex.community.navigation

import com.obnerex.community.model.User
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.UserManager
import com.obnerex.community.uri.ManagedUrlManager
import java.net.URI
import kotlinx.coroutines.withContext

/**
 * A class that knows how to convert a url to a frontdoor url, with authentication if necessary.
 *
 */
class CommunityFrontDoorManager(
    private val userManager: UserManager,
    private val managedUrlManager: ManagedUrlManager,
) : FrontDoorManager {

    /**
     * See [FrontDoorManager.frontDoorIfNeeded].
     */
    override suspend fun frontDoorIfNeeded(url: URI) = withContext(AppScope.coroutineContext) {
        // Guests and URLs outside the app are returned unchanged; only a logged-in user's in-app
        // URL is rewritten to a front-door URL.
        return@withContext when (userManager.user) {
            is User.Guest, null -> url
            is User.LoggedIn -> if (managedUrlManager.isStrictlyWithinApp(url)) {
                // Throws URISyntaxException if the returned string is not a valid URI.
                URI(userManager.getFrontdoorUrl(url.toString()))
            } else {
                url
            }
        }
    }
}
