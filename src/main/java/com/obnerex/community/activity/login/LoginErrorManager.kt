/*
 * Tracks one login error: loading a URL that isStartPageOf matches against the current community
 * URL sets it, onReset clears it, and onError emits only non-null states.
 */
package com.obnerex.community.activity.login

import com.obnerex.community.sdk.isStartPageOf
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull

/**
 * Reports an error state when the community start page gets loaded inside the login activity.
 */
class LoginErrorManager(private val currentCommunityUrl: StateFlow<URI?>) {
    private val state = MutableStateFlow<LoginErrorState?>(null)

    internal fun onReset() {
        state.value = null
    }

    internal fun onLoadUrl(url: String) {
        if (url.isStartPageOf(currentCommunityUrl)) {
            state.value = LoginErrorState.CommunityLoadedInLoginActivity
        }
    }

    /**
     * The StateFlow gives new collectors the current error at once, and setting an equal value
     * again does not re-emit it.
     */
    fun onError(): Flow<LoginErrorState> = state.asSharedFlow().filterNotNull()
}
