package com.obnerex.community.activity

import android.net.Uri
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.uri.androidUri
import java.net.URI

/** The prefix of the community-selected marker's attributes. */
internal const val PREFIX = "Playground"

internal suspend fun getUnauthenticatedStartUrl(): URI = GlobalServices.playgroundManager.getUnauthenticatedStartUrl()

internal fun URI.toAndroidUri(): Uri = androidUri

internal fun onLoginPromptClick(activity: CommunitiesWebviewActivity) = LoginOnClick(activity)()

internal val onEachResume: suspend (CommunitiesWebviewActivity) -> Unit = ::updatePreloadCheck

internal val notificationRefresh: suspend (CommunitiesWebviewActivity) -> Unit = ::refreshNotificationsOnReceive

internal val onFabButtonClick: suspend (CommunitiesWebviewActivity) -> Unit = ::showDevActionsMenu
