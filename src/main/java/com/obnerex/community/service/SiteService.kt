/*
 * Gives the app its site store as a read view and a write view, each created lazily over the
 * database's site queries.
 */
package com.obnerex.community.service

import com.obnerex.community.database.PlayPubDatabaseService
import com.obnerex.community.sites.MutableSites
import com.obnerex.community.sites.MutableSitesImpl
import com.obnerex.community.sites.Sites
import com.obnerex.community.sites.SitesImpl

/**
 * The stored sites: sites to read them, mutableSites to change them.
 */
interface SiteService {
    val sites: Sites
    val mutableSites: MutableSites
}

/**
 * Both are built on first use over the sites table of PlayPubDatabaseService's database.
 */
object PlayPubSiteService : SiteService {
    /**
     * The database is first read here on first access, not when the object loads, so the database
     * service must be ready by the time sites is first used.
     */
    override val sites: Sites by lazy { SitesImpl(PlayPubDatabaseService.database.siteQueries) }
    override val mutableSites: MutableSites by lazy { MutableSitesImpl(PlayPubDatabaseService.database.siteQueries) }
}
