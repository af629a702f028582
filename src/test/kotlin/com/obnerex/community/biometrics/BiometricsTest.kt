/*
 * Checks the biometric app lock against one `CommunityServer` shared by the class. The device is
 * made secure and biometrics available, Alice logs in, and the main activity is started. While
 * another activity sits in front, the `LoginReceiver` must still be registered. With a 15-minute
 * timeout, a quick stop and restart leaves the app unlocked; with 0 it locks and starts
 * `BiometricLockActivity`. A successful prompt there unlocks the app and starts the main activity
 * again.
 */
package com.obnerex.community.biometrics

import android.app.Activity
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.LOGIN_SANDBOX
import com.obnerex.community.activity.logIn
import com.obnerex.community.app.GlobalServices
import com.sun.net.httpserver.HttpServer
import communityserver.CommunityServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [LOGIN_SANDBOX])
class BiometricsTest {
    companion object {
        private lateinit var server: HttpServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Port 0 picks a free port; the tests read it back from `server.address`.
            server = CommunityServer.start(0, "stubs/communityserver/community.properties")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop(0)
    }

    @Test
    fun theLockComesAfterTheTimeoutOnlyAndASuccessfulPromptReturnsToTheMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        // The lock needs a secure device and usable biometrics, so both are set before logging in.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        logIn(server.address.port, "alice")
        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup()
        assertFalse(GlobalServices.biometrics.isAppLocked())

        // Another screen starts before the main one stops: user switches are still heard.
        val other = Robolectric.buildActivity(Activity::class.java).setup()
        main.pause().stop()
        // Checked while `main` is stopped and `other` is still started.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is Biometrics.LoginReceiver })
        other.pause().stop()
        main.restart()
        // An interrupted permission request has no result, and nothing happens.
        GlobalServices.biometrics.handlePermissionsResult(Biometrics.REQUEST_FINGERPRINT_PERMISSION, IntArray(0), main.get())

        val sdkManager = GlobalServices.sdkManager
        // Writes the admin settings for the current user: biometrics enabled, with `minutes` as
        // the timeout.
        val prefs = { minutes: String ->
            sdkManager.adminSettingsManager.setPrefs(
                mapOf(Biometrics.ENABLE_BIOMETRICS_ATTR to "true", Biometrics.BIOMETRIC_TIMEOUT_ATTR to minutes),
                sdkManager.userAccountManager.currentUser
            )
        }
        prefs("15")
        // An immediate stop and restart is well within 15 minutes, so no lock.
        main.pause().stop().restart()
        assertFalse(GlobalServices.biometrics.isAppLocked())

        prefs("0")
        // With a timeout of 0, any stop and restart locks the app, and main starts the lock
        // screen.
        main.pause().stop().restart()
        val lockIntent = shadowOf(main.get()).nextStartedActivity
        assertEquals(BiometricLockActivity::class.java.name, lockIntent.component?.className)
        assertTrue(GlobalServices.biometrics.isAppLocked())

        val lock = Robolectric.buildActivity(BiometricLockActivity::class.java, lockIntent).setup().get()
        // Idling before authenticating lets the lock screen show its prompt; idling after delivers
        // the success callback.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(GlobalServices.biometrics.isAppLocked())
        assertEquals(CommunitiesWebviewActivity::class.java.name, shadowOf(lock).nextStartedActivity.component?.className)
    }
}
