/*
 * Declares the enhanced domain check, the states a test goes through, and two helpers.
 * updateActiveSiteFlow waits until the flow is collected to call updateActiveSite with the
 * application context, and calls it again for each collector. fetchDomainUrl suspends until the
 * current community URL is not null and returns that first value.
 */
package com.obnerex.community.enhanceddomain

import android.content.Context
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/** Finds out whether a community has moved to an enhanced (redirected) domain. */
interface EnhancedDomainManager {
    /** Tests the community at [url] (or the current one) once, and returns the cached state. */
    suspend fun testDomainIfNeeded(context: Context, url: URI?): DomainState

    /** The URL [url] redirects to, or [url] itself. */
    suspend fun testUrl(context: Context, url: URI): URI

    /** Moves the active site to its redirected domain; true when it moved. */
    suspend fun updateActiveSite(context: Context): Boolean
}

sealed class DomainState {
    object Untested : DomainState()
    object Testing : DomainState()
    object OriginalDomain : DomainState()
    data class RedirectedDomain(val domainUrl: URI) : DomainState()
}

/** Emits once whether the active site was moved to its redirected domain. */
fun EnhancedDomainManager.updateActiveSiteFlow(): Flow<Boolean> = flow {
    emit(updateActiveSite(GlobalServices.application))
}

/** The current community URL, once there is one. */
suspend fun fetchDomainUrl(): URI = CurrentCommunityUrlManager.currentCommunityUrl.filterNotNull().first()
