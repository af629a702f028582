/*
 * Answers whether the page now loading needs a login. The state is one URL and a flag with three
 * values: null while the check is pending, then true or false. Callers must call onUrlSet and then
 * onCheckAuth; awaitIsAuthRequired suspends until that check has run.
 */
package com.obnerex.community.managers

import com.obnerex.community.model.AuthState
import com.obnerex.community.sdk.AuthConfigUpdater
import com.obnerex.community.service.UserManager
import com.obnerex.community.uri.Location2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Tells whether the page now loading needs a login: a logged-out user was sent to a frontdoor,
 * login or SSO URL.
 */
class AuthRequiredManager(
    private val userManager: UserManager,
    private val matchLocationManager: MatchLocationManager,
    private val authConfigUpdater: AuthConfigUpdater,
) {
    @Volatile
    private var url: String? = null
    /**
     * Null means the check for the current URL has not run yet.
     */
    private val isAuthRequired = MutableStateFlow<Boolean?>(null)

    /** Records the URL now loading; its check is pending until [onCheckAuth]. */
    fun onUrlSet(url: String?) {
        this.url = url
        // Clearing the flag makes later awaiters wait for this URL's check instead of reading the
        // answer for the previous page.
        isAuthRequired.value = null
    }

    fun onCheckAuth() {
        // With no URL the flag stays null, so awaiters keep waiting.
        val url = url ?: return
        // If matchLocation throws, the result counts as not a front door, so a failed match never
        // asks for login.
        isAuthRequired.value = userManager.authState == AuthState.NotLoggedIn &&
            runCatching { matchLocationManager.matchLocation(url, authConfigUpdater.authConfig.value) }.getOrNull() == Location2.FrontDoor
    }

    suspend fun awaitIsAuthRequired(): Boolean = isAuthRequired.filterNotNull().first()
}
