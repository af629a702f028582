package com.obnerex.community.sdk

import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.AppServices
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.net.URI

object CurrentCommunityUrlManager {
    /**
     * Starts eagerly and holds null until the first active site arrives. Null sites are skipped,
     * so the last URL stays in place.
     */
    val currentCommunityUrl: StateFlow<URI?> = AppServices.sites.active
        .filterNotNull().map { site -> URI(site.url) }.stateIn(AppScope, SharingStarted.Eagerly, null)
}
