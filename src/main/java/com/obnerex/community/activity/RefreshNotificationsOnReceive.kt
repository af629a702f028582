/*
 * Passes a notification refresh request to the host activity's navigation manager.
 */
package com.obnerex.community.activity

internal suspend fun refreshNotificationsOnReceive(host: CommunitiesWebviewActivity) {
    host.nativeNavigationManager.refreshNotifications()
}
