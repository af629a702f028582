/*
 * Gathers the app's service singletons into one object through Kotlin interface delegation.
 * Callers can reach the facade, Android, site, navigation, logging, version update, database and
 * auth config services through PlayPubServices, and each call is passed to the matching object.
 */
package com.obnerex.community.service

import com.obnerex.community.database.DatabaseService
import com.obnerex.community.database.PlayPubDatabaseService
import com.obnerex.community.logging.LoggerService
import com.obnerex.community.sdk.AuthConfigService
import com.obnerex.community.sdk.PlayPubAuthConfigService
import com.obnerex.community.update.VersionUpdateService

object PlayPubServices : FacadeService by PlayPubFacadeService,
    AndroidService by PlayPubAndroidService,
    SiteService by PlayPubSiteService,
    NativeNavService by PlayPubNativeNavService,
    LoggerService by PlayPubLoggerService,
    VersionUpdateService by PlayPubVersionUpdateService,
    DatabaseService by PlayPubDatabaseService,
    AuthConfigService by PlayPubAuthConfigService
