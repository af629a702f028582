/*
 * Checks that PublisherAppServicesBinder stores the facade's sites in the site database and
 * chooses the active one. Each test gets a fresh database, a SiteService built on its queries and
 * a binder given the built facade; bindAppServices must run before the sites are read.
 */
package com.obnerex.community.service

import com.obnerex.community.data.PlayPubDatabase
import com.obnerex.community.sites.InvalidUrlException
import com.obnerex.community.sites.MutableSitesImpl
import com.obnerex.community.sites.SitesImpl
import com.salesforce.mysalesforce.facade.build.buildFacade
import com.squareup.sqldelight.android.AndroidSqliteDriver
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PublisherAppServicesBinderTest {

    /**
     * A null name gives AndroidSqliteDriver an in-memory database, so each test starts with no
     * sites.
     */
    private val siteQueries =
        PlayPubDatabase(AndroidSqliteDriver(PlayPubDatabase.Schema, RuntimeEnvironment.getApplication(), null)).siteQueries
    /**
     * The read and write views share the same queries, so changes made through mutableSites show
     * in sites.
     */
    private val siteService = object : SiteService {
        override val sites = SitesImpl(siteQueries)
        override val mutableSites = MutableSitesImpl(siteQueries)
    }
    private val binder = PublisherAppServicesBinder(FacadeServiceImpl().apply { bindFacade(buildFacade) }, siteService)

    @Test
    fun storesBothSitesAndKeepsTheActiveOne() = runBlocking {
        binder.bindAppServices()
        // Sites are keyed by id so each one can be looked up by its id.
        val sites = siteService.sites.allSites().first().associate { it.id to it.url }
        assertEquals("http://localhost:8765/community/s/", sites["com.obnerex.main"])
        assertEquals("http://localhost:8765/sandbox/s/", sites["com.obnerex.sandbox"])
        assertEquals("com.obnerex.main", siteService.sites.active.value?.id)

        // A site the user made active stays active when the app binds again.
        siteService.mutableSites.setActive("com.obnerex.sandbox")
        binder.bindAppServices()
        assertEquals("com.obnerex.sandbox", siteService.sites.active.value?.id)
    }

    @Test
    fun urlWithQueryIsRefused() {
        binder.bindAppServices()
        assertThrows(InvalidUrlException::class.java) {
            // A URL with a query string is refused with InvalidUrlException.
            siteService.mutableSites.updateActiveUrl("http://localhost:8765/community/s/?a=1")
        }
        // The refused update leaves the stored URL as it was.
        assertEquals("http://localhost:8765/community/s/", siteService.sites.active.value?.url)
    }
}
