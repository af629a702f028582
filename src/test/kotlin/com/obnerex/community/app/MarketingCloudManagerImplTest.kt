package com.obnerex.community.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.obnerex.community.sites.Site
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.MarketingCloud
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.MarketingCloudItems
import com.obnerex.community.downloads.communityData
import com.obnerex.community.downloads.signIn
import com.sun.net.httpserver.HttpServer
import communityserver.CommunityServer
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarketingCloudManagerImplTest {
    companion object {
        private lateinit var server: HttpServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = CommunityServer.start(0, communityData())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop(0)
    }

    private fun manager(delayRegistration: Boolean = false) = MarketingCloudManagerImpl(
        RuntimeEnvironment.getApplication(), GlobalServices.sdkManager, GlobalServices.userManager,
        MarketingCloudItems(listOf(MarketingCloudItems.Item("production", MarketingCloud(
            delayRegistration,
            MarketingCloud.Firebase("1:123456:android:0a1b2c", "community-push", "123456"),
            MarketingCloud.PushApp(UUID.randomUUID(), "mc-access-token", URL("https://mc.example.com/"), "1000"),
            MarketingCloud.Location(enabled = true)
        )))),
        // Unconfined: the manager sees each status as it is emitted, before the test does.
        CoroutineScope(Dispatchers.Unconfined), GlobalServices.markerScope, GlobalServices.secretsManager
    )

    /** The statuses the manager reports once the given site is active, up to the [count]th. */
    private fun statuses(manager: MarketingCloudManager, siteId: String, count: Int): List<Status> = runBlocking {
        val statuses = async(start = CoroutineStart.UNDISPATCHED) { manager.status.take(count).toList() }
        manager.install(flowOf(Site(siteId, "http://localhost:8765/community", true, true)), CoroutineScope(Dispatchers.Default))
        withTimeout(10_000) { statuses.await() }
    }

    private fun <T> pushModule(read: (SFMCSdk, PushModuleInterface) -> T): T = runBlocking {
        val result = CompletableDeferred<T>()
        SFMCSdk.requestSdk { sdk ->
            sdk.mp(object : PushModuleReadyListener {
                override fun ready(module: PushModuleInterface) {
                    result.complete(read(sdk, module))
                }
            })
        }
        result.await()
    }

    @Test
    fun registrationForTheMainSiteSetsTheTokenAndTheContactKey() {
        signIn("http://localhost:${server.address.port}/community")
        val manager = manager()
        val key = MarketingCloudKey.Production
        assertEquals(
            listOf(Status.Disabled, Status.Enabled(key), Status.Ready(key)),
            statuses(manager, "com.obnerex.main", 3)
        )
        assertTrue(pushModule { _, module -> module.pushMessageManager.pushToken }!!.endsWith(":FCM:123456"))
        assertEquals("003000000000001", pushModule { sdk, _ -> sdk.identity.profileId })
        assertEquals("003000000000001", manager.profileId.value)

        // Geofence messages wait for the location permission, which is asked for first.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.registerForGeofencePushIfNeeded(activity)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.handlePermissionsResult(MarketingCloudManagerImpl.REQUEST_LOCATION_PERMISSIONS, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(pushModule { _, module -> module.regionMessageManager.isGeofenceMessagingEnabled })
    }

    @Test
    fun aGuestWaitsForLoginWhenRegistrationIsDelayedAndOtherSitesGetNone() {
        val key = MarketingCloudKey.Production
        assertEquals(
            listOf(Status.Disabled, Status.Enabled(key), Status.DelayedRegistration(key)),
            statuses(manager(delayRegistration = true), "com.obnerex.main", 3)
        )
        assertEquals(listOf<Status>(Status.Disabled), statuses(manager(), "com.example.other", 1))
    }
}
