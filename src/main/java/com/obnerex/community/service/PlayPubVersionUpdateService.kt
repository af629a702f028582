/*
 * Builds version update managers from the Play Core app update manager, an update info provider
 * over the app's global data and the shared logger. It uses the context it gets by delegating
 * AndroidService to PlayPubAndroidService.
 */
package com.obnerex.community.service

import androidx.lifecycle.LifecycleEventObserver

import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.obnerex.community.datastore.globalData
import com.obnerex.community.update.CommunityUpdateInfoProvider
import com.obnerex.community.update.CommunityVersionUpdateManager
import com.obnerex.community.update.VersionUpdateService

object PlayPubVersionUpdateService : VersionUpdateService, AndroidService by PlayPubAndroidService {

    /**
     * Creates a new manager on every call, so each lifecycle observer passed in gets its own
     * instance.
     */
    override fun getVersionUpdateManager(
        lifecycleEventObserver: LifecycleEventObserver
    ): CommunityVersionUpdateManager = CommunityVersionUpdateManager(
        AppUpdateManagerFactory.create(context),
        CommunityUpdateInfoProvider(context.globalData),
        logger = PlayPubLoggerService.logger,
        lifecycleEventObserver = lifecycleEventObserver
    )
}
