/*
 * Exposes the active site's base URL as an eagerly shared StateFlow and adds two checks against
 * it. One check tells whether a URL falls under that base, and the other tells whether a string is
 * the community start page. Both checks return false while no site has been active yet.
 */
package com.obnerex.community.sdk

import com.meltafen.facade.extensions.toCommunity
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.uri.hasSlashS
import com.obnerex.community.uri.uriOrNull
import com.obnerex.community.uri.withoutQueryParams
import com.obnerex.community.uri.withoutSlashS
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.net.URI

object CurrentCommunityUrlManager {
    val currentCommunityUrl: StateFlow<URI?> = AppServices.sites.active
        .filterNotNull().map { site -> URI(site.url) }.stateIn(AppScope, SharingStarted.Eagerly, null)
}

operator fun StateFlow<URI?>.contains(url: URI) : Boolean {
    val baseUrl = value ?: return false
    return url.toString().startsWith(baseUrl.toString()) ||
            url.toString().startsWith(baseUrl.withoutSlashS.toString())
}

fun String?.isStartPageOf(currentCommunityUrl: StateFlow<URI?>): Boolean {
    val baseUrl = currentCommunityUrl.value ?: return false
    // Query parameters are stripped before comparing; a null receiver, an unparsable string or any
    // thrown exception yields false.
    return runCatching { baseUrl.toCommunity(baseUrl.hasSlashS()) == this?.uriOrNull()?.withoutQueryParams }.getOrDefault(false)
}
