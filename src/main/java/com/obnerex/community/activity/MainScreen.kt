package com.obnerex.community.activity

import android.net.Uri
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.uri.androidUri
import java.net.URI

/** The prefix of the community-selected marker's attributes. */
internal const val PREFIX = "Playground"

internal suspend fun getUnauthenticatedStartPageBlock(): URI = GlobalServices.playgroundManager.getUnauthenticatedStartUrl()

internal fun URI.buildDownloadUri(): Uri = androidUri

internal fun onCreateLoginPrompt(activity: CommunitiesWebviewActivity) = LoginOnClick(activity)()

internal val onCreateResumed: suspend (CommunitiesWebviewActivity) -> Unit = ::updatePreloadCheck

internal val notificationRefresh: suspend (CommunitiesWebviewActivity) -> Unit = ::refreshNotificationsOnReceive

internal val fabButtonClick: suspend (CommunitiesWebviewActivity) -> Unit = ::showDevActionsMenu
