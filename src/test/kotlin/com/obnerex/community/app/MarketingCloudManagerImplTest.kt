/*
 * Checks the Marketing Cloud registration that starts with the app against the class-wide
 * `FacadePortServer`. First the production registration is checked: its push token, and its
 * geofencing once the location permission is requested and granted. Then, after signing in,
 * activating the sandbox site must emit Disabled, Enabled and Ready for the sandbox key. The
 * sandbox registration must use another token, the user's contact id as profile id, and no
 * geofencing. `pushModule` turns the SDK's two nested callbacks into one blocking call.
 */
package com.obnerex.community.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.obnerex.community.activity.FacadePortServer
import com.obnerex.community.activity.pumpUntil
import com.obnerex.community.downloads.signIn
import com.obnerex.community.service.AppServices
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The Marketing Cloud registration that the app's start installs from the shipped facade. */
@RunWith(RobolectricTestRunner::class)
class MarketingCloudManagerImplTest {
    companion object {
        @ClassRule
        @JvmField
        val server = FacadePortServer()
    }

    /**
     * `read` runs inside the push module's ready callback, and its result completes the deferred.
     * `runBlocking` then returns that result, so the call blocks until the SDK and its push module
     * are ready.
     */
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
    fun theMainSiteRegistersWithTheProductionItemAndTheSandboxSiteWithItsOwn() {
        val manager = GlobalServices.marketingCloudManager
        // The production token is read only after the app has logged that the production SDK is
        // ready.
        pumpUntil { ShadowLog.getLogsForTag("CommunityApp").firstOrNull { it.msg.endsWith("Production Marketing Cloud SDK is ready.") } }
        // The token's suffix tells the two registrations apart: "000000000001" here,
        // "000000000002" after the switch.
        assertTrue(pushModule { _, module -> module.pushMessageManager.pushToken }!!.endsWith(":FCM:000000000001"))
        assertTrue(manager.isGeofencingEnabled(MarketingCloudKey.Production))

        // Geofence messages wait for the location permission, which is asked for first;
        // the production item has location enabled.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.registerForGeofencePushIfNeeded(activity)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The permission is granted before the result is delivered, as the system would do, with
        // the manager's own request code.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.handlePermissionsResult(MarketingCloudManagerImpl.REQUEST_LOCATION_PERMISSIONS, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(pushModule { _, module -> module.regionMessageManager.isGeofenceMessagingEnabled })

        signIn("http://localhost:8765/community")
        val key = MarketingCloudKey.Sandbox
        // `UNDISPATCHED` starts collecting at once, before `setActive` below, so the first
        // `Disabled` is not missed; `take(3)` ends the collection after three statuses.
        val statuses = GlobalServices.globalScope.async(start = CoroutineStart.UNDISPATCHED) { manager.status.take(3).toList() }
        AppServices.mutableSites.setActive("com.obnerex.sandbox")
        // `pumpUntil` waits for the collection to finish, and `await` then returns the three
        // statuses in order.
        assertEquals(listOf(Status.Disabled, Status.Enabled(key), Status.Ready(key)), pumpUntil { statuses.takeIf { it.isCompleted } }.let { runBlocking { it.await() } })
        assertTrue(pushModule { _, module -> module.pushMessageManager.pushToken }!!.endsWith(":FCM:000000000002"))
        // The signed-in user's contact on the server is the contact key.
        assertEquals("003000000000001", pushModule { sdk, _ -> sdk.identity.profileId })
        assertEquals("003000000000001", manager.profileId.value)
        // Unlike production, the sandbox item has geofencing off.
        assertFalse(manager.isGeofencingEnabled(key))
    }
}
