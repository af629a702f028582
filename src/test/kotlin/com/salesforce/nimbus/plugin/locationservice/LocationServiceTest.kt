/*
 * Tests the location plugin through a TestPage on an AppCompat activity whose shadow
 * LocationManager has GPS and network on. Positions are fed in with simulateLocation and delivered
 * by idling. Permission and settings prompts run in LocationPermissionActivity, which the host
 * starts for result and the tests drive by hand: denials go to onRequestPermissionsResult, and its
 * result is handed back with receiveResult. Each test then reads the __nimbus.callCallback scripts
 * the page recorded, whose two-element argument list carries either a position or an error.
 */
package com.salesforce.nimbus.plugin.locationservice

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.obnerex.community.nimbus.location.LocationPluginBinder
import com.salesforce.nimbus.TestPage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationServiceTest {
    private val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * The fragment manager is passed as a lambda, so it is read when the plugin uses it.
     */
    private val page = TestPage(host) {
        listOf(LocationPluginBinder.getBindablePlugin(host, { host.supportFragmentManager }, it))
    }
    private val locationManager = host.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Fine and coarse location are always granted or denied together.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    init {
        // Both providers are on by default; one test turns GPS off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /**
     * Every location has accuracy 5 and time 1_700_000_000_000 ms, which position() expects back.
     */
    private fun moveTo(latitude: Double, longitude: Double) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = 5f
            it.time = 1_700_000_000_000
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // A watch takes a position a second at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * The expected success script: latitude and longitude as Kotlin prints the Doubles, accuracy
     * 5f as 5.0, and the timestamp taken from the location's time.
     */
    private fun position(latitude: Double, longitude: Double) =
        """__nimbus.callCallback("c1", [{"coords":{"latitude":$latitude,"longitude":$longitude,"accuracy":5.0},"timestamp":1700000000000},null])"""

    @Test
    fun getCurrentPositionWithPermissionReturnsTheProvidersPosition() {
        shadowOf(host.application).grantPermissions(*permissions)
        // Set before the call, so a position exists when it is asked for.
        moveTo(48.85, 2.35)

        page.call("locationService", "getCurrentPosition", "null", "\"c1\"")

        // Exactly one callback, carrying that position.
        assertEquals(listOf(position(48.85, 2.35)), page.scripts.filter { it.startsWith("__nimbus.callCallback") })
    }

    @Test
    fun getCurrentPositionWithoutPermissionFailsAsDeniedAfterAskingAgain() {
        // Without permission, the call opens LocationPermissionActivity for result from the host.
        page.call("locationService", "getCurrentPosition", "null", "\"c1\"")
        val request = shadowOf(host).nextStartedActivityForResult
        // Built by hand from the recorded intent, since Robolectric does not start it on its own.
        val asking = Robolectric.buildActivity(LocationPermissionActivity::class.java, request.intent).setup().get()
        val packageManager = shadowOf(host.packageManager)

        // Denied once with a rationale to show: the explanation offers to ask again.
        permissions.forEach { packageManager.setShouldShowRequestPermissionRationale(it, true) }
        deny(asking)
        // The rationale dialog is an AppCompat one. Its positive button asks for the permissions
        // again, so the deny below answers the new request.
        ShadowAlertDialog.getLatestDialog().let { it as androidx.appcompat.app.AlertDialog }
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Denied again, for good.
        permissions.forEach { packageManager.setShouldShowRequestPermissionRationale(it, false) }
        deny(asking)
        // Hands the permission activity's result back to the host, which ends the plugin call.
        shadowOf(host).receiveResult(request.intent, shadowOf(asking).resultCode, shadowOf(asking).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        // single fails if there is no callback or more than one.
        val failure = page.scripts.single { it.startsWith("__nimbus.callCallback") }
        assertEquals("""__nimbus.callCallback("c1", [null,{"code":"USER_DENIED_PERMISSION","message":"Permission to use your location was denied."}])""", failure)
    }

    @Test
    fun withLocationOffTheSettingsPromptIsShownAndARefusalFailsAsDisabled() {
        // Only GPS is off and network stays on, yet the call is still treated as location
        // disabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        page.call("locationService", "getCurrentPosition", "null", "\"c1\"")
        val request = shadowOf(host).nextStartedActivityForResult
        val asking = Robolectric.buildActivity(LocationPermissionActivity::class.java, request.intent).setup().get()
        // Lets the activity start the settings screen.
        shadowOf(Looper.getMainLooper()).idle()

        // The prompt is the system location source settings screen, started for result.
        val settings = shadowOf(asking).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        // Coming back cancelled counts as a refusal.
        shadowOf(asking).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        shadowOf(host).receiveResult(request.intent, shadowOf(asking).resultCode, shadowOf(asking).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            """__nimbus.callCallback("c1", [null,{"code":"LOCATION_SERVICE_DISABLED","message":"Location services are turned off."}])""",
            page.scripts.single { it.startsWith("__nimbus.callCallback") }
        )
    }

    @Test
    fun anInterruptedPermissionRequestFailsAsDenied() {
        page.call("locationService", "getCurrentPosition", "null", "\"c1\"")
        val request = shadowOf(host).nextStartedActivityForResult
        val asking = Robolectric.buildActivity(LocationPermissionActivity::class.java, request.intent).setup().get()
        // Empty permission and result arrays, as when a request is cut short, count as a denial.
        asking.onRequestPermissionsResult(shadowOf(asking).lastRequestedPermission.requestCode, arrayOf(), IntArray(0))
        shadowOf(host).receiveResult(request.intent, shadowOf(asking).resultCode, shadowOf(asking).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            """__nimbus.callCallback("c1", [null,{"code":"USER_DENIED_PERMISSION","message":"Permission to use your location was denied."}])""",
            page.scripts.single { it.startsWith("__nimbus.callCallback") }
        )
    }

    private fun deny(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission is answered as DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aWatchReportsEachNewPositionUntilItIsStopped() {
        shadowOf(host.application).grantPermissions(*permissions)

        // The watch id is read from the script that resolves this returned promise id.
        val start = page.call("locationService", "startWatchingPosition", "null", "\"c1\"")
        moveTo(48.85, 2.35)
        moveTo(48.86, 2.36)
        // After the stop, the third position reaches no callback, while the two before it arrive
        // in order.
        page.call("locationService", "stopWatchingPosition", watchId(start))
        moveTo(48.87, 2.37)

        assertEquals(listOf(position(48.85, 2.35), position(48.86, 2.36)), page.scripts.filter { it.startsWith("__nimbus.callCallback") })
    }

    @Test
    fun aWatchStoppedWhileAskingForPermissionStaysStoppedWhenItIsGranted() {
        // Without permission, the watch first opens the permission activity.
        val start = page.call("locationService", "startWatchingPosition", "null", "\"c1\"")
        val request = shadowOf(host).nextStartedActivityForResult
        // Stopped while the permission request is still open.
        page.call("locationService", "stopWatchingPosition", watchId(start))
        shadowOf(host.application).grantPermissions(*permissions)
        // RESULT_OK arrives with the permissions now granted.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, null)
        moveTo(48.85, 2.35)

        // The grant does not restart the stopped watch, so no callback arrives at all.
        assertEquals(emptyList<String>(), page.scripts.filter { it.startsWith("__nimbus.callCallback") })
    }

    /**
     * Takes the text between the first ", " and the next comma of the promise's resolve script;
     * for example, __nimbus.resolvePromise("p1", 4, null) gives 4.
     */
    private fun watchId(start: String) = page.scripts.single { it.startsWith("__nimbus.resolvePromise(\"$start\"") }
        .substringAfter(", ").substringBefore(",")
}
