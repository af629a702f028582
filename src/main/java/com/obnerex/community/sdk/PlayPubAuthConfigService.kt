/*
 * Supplies one auth-config updater, built on first access over the PlayPub site service.
 */
package com.obnerex.community.sdk

import com.obnerex.community.service.PlayPubSiteService

object PlayPubAuthConfigService : AuthConfigService {
    override val authConfigUpdater: AuthConfigUpdater by lazy { AuthConfigUpdaterImpl(PlayPubSiteService) }
}
