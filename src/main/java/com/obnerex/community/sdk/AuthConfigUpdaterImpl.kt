/*
 * Fetches the login-domain auth configuration for the active site. The latest result is cached in
 * a state flow, which holds null until the first update succeeds.
 */
package com.obnerex.community.sdk

import com.obnerex.community.scopes.NetworkScope
import com.obnerex.community.service.SiteService
import com.meltafen.facade.extensions.toLogin
import com.salesforce.androidsdk.util.AuthConfigUtil
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal class AuthConfigUpdaterImpl(
    private val siteService: SiteService
) : AuthConfigUpdater {

    override val authConfig = MutableStateFlow<AuthConfigUtil.MyDomainAuthConfig?>(null)

    /**
     * Waits until a non-null active site exists, runs the fetch on the network scope's threads,
     * then publishes the result before returning it.
     */
    override suspend fun update(): AuthConfigUtil.MyDomainAuthConfig {
        val site = siteService.sites.active.filterNotNull().first()
        val config = withContext(NetworkScope.coroutineContext) {
            // The login URL comes from the site URL and its hasSlashS flag.
            AuthConfigUtil.getMyDomainAuthConfig(URI(site.url).toLogin(site.hasSlashS).toString())
        }
        authConfig.value = config
        return config
    }
}
