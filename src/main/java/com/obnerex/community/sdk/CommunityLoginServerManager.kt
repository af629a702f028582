/*
 * Keeps the SDK's login-server list matched to the active site. Each non-null active site that is
 * emitted resets the list and adds that site's login URL as a custom server.
 */
package com.obnerex.community.sdk

import android.content.Context
import com.meltafen.facade.extensions.toLogin
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.config.LoginServerManager
import java.net.URI
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class CommunityLoginServerManager(
    context: Context
) : LoginServerManager(context) {

    /**
     * Collection starts in the constructor on the app scope, so a site is applied as soon as one
     * is available.
     */
    init {
        AppServices.sites.active
            .filterNotNull()
            .onEach { site ->
                selectCustom(URI(site.url).toLogin(site.hasSlashS))
            }
            .launchIn(AppScope)
    }

    internal fun selectCustom(url: URI) {
        reset()
        addCustomLoginServer("Custom", url.toString())
    }
}
