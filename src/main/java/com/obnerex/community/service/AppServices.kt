/*
 * Exposes one app-wide object that forwards each service interface to PlayPubServices through
 * Kotlin delegation. It hands bindAppServices to a binder built from PlayPubFacadeService and
 * PlayPubSiteService.
 */
package com.obnerex.community.service

import com.obnerex.community.logging.LoggerService
import com.obnerex.community.sdk.AuthConfigService
import com.obnerex.community.update.VersionUpdateService
import java.net.MalformedURLException
import java.net.URISyntaxException

object AppServices : AppServicesApi, FacadeService by PlayPubServices, AndroidService by PlayPubServices,
    SiteService by PlayPubServices, NativeNavService by PlayPubServices,
    LoggerService by PlayPubServices, VersionUpdateService by PlayPubServices, AuthConfigService by PlayPubServices {
    /**
     * This is created once with the object, so every bindAppServices call goes to the same binder.
     */
    private val appServicesBinder = PublisherAppServicesBinder(PlayPubFacadeService, PlayPubSiteService)

    @Throws(MalformedURLException::class, URISyntaxException::class)
    override fun bindAppServices() {
        appServicesBinder.bindAppServices()
    }
}
