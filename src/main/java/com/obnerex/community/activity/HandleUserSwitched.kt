/*
 * Brings app state in line with a newly switched user: it refreshes security, lets the host's
 * navigation manager react, updates the marketing contact key, then forgets remembered URIs.
 */
package com.obnerex.community.activity

import com.obnerex.community.app.GlobalServices

internal suspend fun handleUserSwitched(host: CommunitiesWebviewActivity) {
    GlobalServices.refreshWithSecurity(GlobalServices.userManager)

    host.nativeNavigationManager.onUserSwitched()

    GlobalServices.marketingCloudManager.updateContactKey()

    GlobalServices.uriMemoryManager.forget()
}
