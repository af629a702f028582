/*
 * Binds the main screen's hooks to their implementations: the start URL, the login prompt, and the
 * handlers run on each resume, on a notification refresh and on a floating button tap.
 */
package com.obnerex.community.activity

import com.obnerex.community.app.GlobalServices
import java.net.URI

/** The prefix of the community-selected marker's attributes. */
internal const val PREFIX = "Playground"

internal suspend fun getUnauthenticatedStartUrl(): URI = GlobalServices.playgroundManager.getUnauthenticatedStartUrl()

internal fun onLoginPromptClick(activity: CommunitiesWebviewActivity) = LoginOnClick(activity)()

internal val onEachResume: suspend (CommunitiesWebviewActivity) -> Unit = ::updatePreloadCheck

internal val notificationRefresh: suspend (CommunitiesWebviewActivity) -> Unit = ::refreshNotificationsOnReceive

internal val onFabButtonClick: suspend (CommunitiesWebviewActivity) -> Unit = ::showDevActionsMenu
