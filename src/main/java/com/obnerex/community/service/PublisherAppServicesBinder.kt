/*
 * Registers the publisher build's community and sandbox servers as inactive sites, then activates
 * the main site only if no site is active yet. The build type is cast lazily to the publisher
 * variant, so any other build type throws on first use.
 */
package com.obnerex.community.service

import com.meltafen.facade.extensions.BuildTypeX
import com.meltafen.facade.extensions.buildTypeX
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.servers.Server

class PublisherAppServicesBinder(
    private val facadeService: FacadeService,
    private val siteService: SiteService,
) : AppServicesApi {

    private val buildTypeX by lazy { facadeService.facade.buildTypeX as BuildTypeX.Publisher }

    override fun bindAppServices() {
        upsertServer("com.obnerex.main", buildTypeX.communityServer, setActive = false)
        upsertServer("com.obnerex.sandbox", buildTypeX.sandboxServer, setActive = false)
        siteService.mutableSites.setActiveIfNoneActive("com.obnerex.main")
    }

    private fun upsertServer(id: String, server: Server?, setActive: Boolean) {
        // A null server leaves that site untouched, neither added nor updated.
        server?.let {
            siteService.mutableSites.upsert(id, it.url.toString(), it.hasSlashS, setActive)
        }
    }
}
