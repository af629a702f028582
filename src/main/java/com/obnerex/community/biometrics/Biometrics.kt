/*
 * Locks the app behind biometrics or the device credential when admin prefs for the logged-in user
 * enable it. BiometricLifecycleObserver counts started activities and keeps LoginReceiver
 * registered while any activity is started. On each activity start it launches the lock if the
 * time since the last stop has reached the timeout. launchBiometricAuth sets lockType through
 * lock() and replaces the current activity with BiometricLockActivity. checkBiometricLock later
 * acts on lockType by showing an enrollment dialog or relaunching the lock, and unlock() clears
 * it. For a guest every pref read gives null, so unlock is treated as disabled.
 */
package com.obnerex.community.biometrics

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.User
import com.obnerex.community.sdk.CaselessMapSearch
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.service.CommunityUserManager
import com.salesforce.androidsdk.accounts.UserAccount
import java.util.concurrent.TimeUnit

class Biometrics(
    private val application: Application,
    private val sdkManager: CommunitySDKManager,
    private val userManager: CommunityUserManager,
    private val logger: Logger,
    markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {

    /**
     * Cached enrollment dialog, built for the context first passed to getEnrollmentDialog;
     * clearEnrollmentDialog dismisses it and drops the reference so the next one is built for the
     * current activity.
     */
    private var enrollmentDialogLock: AlertDialog? = null

    /**
     * In minutes. getBiometricUnlockTimeout converts it, so 15 becomes 900000 ms.
     */
    val defaultBiometricTimeout = 15L

    var biometricLifecycleObserver = BiometricLifecycleObserver()
    private val loginReceiver = LoginReceiver()
    /**
     * Only Validation counts as locked for isAppLocked; Enrollment means the device has no secure
     * lock screen yet.
     */
    var lockType = LockTypeState.None
        private set

    /**
     * The flags keep the lock screen out of recents and bring an existing instance to the front.
     * The calling activity is then finished, so the lock screen replaces it.
     */
    fun showBiometricDialog(activity: Activity) {
        logger.i("Starting the biometric lock activity.")
        val intent = Intent(activity, BiometricLockActivity::class.java).apply {
            setPackage(activity.packageName)
            flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        activity.startActivity(intent)
        logger.i("Finishing the current activity: ${activity::class.simpleName}")
        activity.finish()
    }

    private fun getBiometricUnlockEnabled(): Boolean {
        // String.toBoolean is true only for "true" in any letter case, so a missing or other value
        // leaves unlock disabled.
        return getPref(ENABLE_BIOMETRICS_ATTR)?.toBoolean() ?: false
    }

    /**
     * A guest always gets the default. For a logged-in user a pref of "5" gives 300000 ms. A
     * missing pref gives 15 minutes, and so does a non-numeric one such as "abc", after a warning.
     */
    private fun getBiometricUnlockTimeout(): Long =
        TimeUnit.MINUTES.toMillis(
            when (userManager.user) {
                is User.Guest -> defaultBiometricTimeout
                is User.LoggedIn -> getPref(BIOMETRIC_TIMEOUT_ATTR)?.let {
                    try {
                        it.toLong()
                    } catch (e: NumberFormatException) {
                        logger.w("Connected app attribute $BIOMETRIC_TIMEOUT_ATTR [$it] is not a number", e)
                        defaultBiometricTimeout
                    }
                } ?: defaultBiometricTimeout
            }
        )

    private fun isDeviceSecure(): Boolean {
        val keyguardManager = application.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isDeviceSecure
    }

    /**
     * Asks about BIOMETRIC_WEAK authenticators. Any status other than success or none-enrolled,
     * such as missing hardware, is logged as an error and counted as not enrolled.
     */
    private fun areBiometricsEnrolled(): Boolean {
        val manager = BiometricManager.from(application)
        val canAuth = manager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        )
        return when (canAuth) {
            BiometricManager.BIOMETRIC_SUCCESS -> true
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> false
            else -> {
                logger.e("Biometric hardware error: $canAuth")
                false
            }
        }
    }

    /**
     * Only the first grant result is read. A grant goes on to launchBiometricAuth, which still
     * checks the user and the enable pref.
     */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray, activity: Activity) {
        if (requestCode == REQUEST_FINGERPRINT_PERMISSION) {
            // An interrupted request gives no result, and nothing happens.
            when (grantResults.getOrNull(0)) {
                PackageManager.PERMISSION_DENIED ->
                    logger.i("Fingerprint permission denied by user")
                PackageManager.PERMISSION_GRANTED -> {
                    launchBiometricAuth(activity)
                }
            }
        }
    }

    private fun registerLoginReceiver() {
        application.registerReceiver(loginReceiver, IntentFilter("com.salesforce.USERSWITCHED"))
    }

    private fun unregisterLoginReceiver() {
        // Any exception from unregistering, for example when the receiver is not registered, is
        // ignored.
        try {
            application.unregisterReceiver(loginReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * All three conditions must hold: a logged-in user, unlock enabled by pref, and an activity
     * that isn't the sandbox switcher. lock() runs before the activity starts, so lockType is
     * already set when BiometricLockActivity appears.
     */
    fun launchBiometricAuth(activity: Activity) {
        if (userManager.user is User.LoggedIn &&
            getBiometricUnlockEnabled() &&
            !GlobalServices.playgroundManager.isSandboxSwitcherActivity(activity)
        ) {
            logger.i("Launching biometric lock")
            lock()
            showBiometricDialog(activity)
        }
    }

    /**
     * The dialog can't be cancelled, and its button opens the OS security settings. It stays
     * cached until clearEnrollmentDialog runs.
     */
    private fun getEnrollmentDialog(context: Context): AlertDialog {
        if (enrollmentDialogLock == null) {
            val builder = AlertDialog.Builder(context, R.style.Community_Safe_AlertDialog).apply {
                setTitle(context.getString(R.string.unlock_with_biometrics))
                setMessage(context.getString(R.string.enroll_biometrics, context.getString(R.string.app_name)))
                setCancelable(false)
                setPositiveButton(context.getString(R.string.open_settings)) { _, _ ->
                    logger.i("Starting the OS security settings activity.")
                    ContextCompat.startActivity(context, Intent(Settings.ACTION_SECURITY_SETTINGS), null)
                }
            }
            enrollmentDialogLock = builder.create()
        }
        return enrollmentDialogLock!!
    }

    private fun clearEnrollmentDialog() {
        try {
            enrollmentDialogLock?.dismiss()
        } catch (e: Throwable) {
            logger.i("Non fatal error occurred while dismissing EnrollmentDialog", e)
        }
        enrollmentDialogLock = null
    }

    /**
     * Any earlier enrollment dialog is dismissed first, so at most one shows. If the pref turns
     * unlock off, any pending lock state is dropped.
     */
    fun checkBiometricLock(activity: Activity) {
        clearEnrollmentDialog()
        if (getBiometricUnlockEnabled()) {
            when (lockType) {
                // The dialog shows only when the device has neither enrolled biometrics nor a
                // secure lock screen. Once either exists, the pending enrollment is cleared
                // instead.
                LockTypeState.Enrollment ->
                    if (!areBiometricsEnrolled() && !isDeviceSecure()) { // Both device credentials and biometrics
                        // not present on device
                        logger.i("Launching biometric enrollment")
                        getEnrollmentDialog(activity).show()
                    } else {
                        lockType = LockTypeState.None
                    }
                LockTypeState.Validation -> launchBiometricAuth(activity)
                else -> {
                }
            }
        } else {
            lockType = LockTypeState.None
        }
    }

    /**
     * A failed refresh is logged and ignored, and the pref check still runs. This only sets
     * lockType; the lock screen appears later, through checkBiometricLock or launchBiometricAuth.
     */
    suspend fun validateBiometrics() {
        try {
            GlobalServices.refreshWithSecurity(userManager)
        } catch (e: Throwable) {
            logger.w("Error refreshing UserManager", e)
        }

        if (getBiometricUnlockEnabled()) {
            lock()
        }
    }

    /**
     * A secure device needs validation. Otherwise the user must first set up biometrics or a lock
     * screen.
     */
    fun lock() {
        lockType =
            if (isDeviceSecure()) LockTypeState.Validation else LockTypeState.Enrollment
    }

    /**
     * Guests have no account prefs. For a logged-in user the admin prefs of the UserAccount built
     * from user.bundle are searched with CaselessMapSearch.
     */
    private fun getPref(name: String): String? =
        when (val user = userManager.user) {
            is User.Guest -> null
            is User.LoggedIn -> sdkManager.adminSettingsManager.getPrefs(UserAccount(user.bundle)).let {
                CaselessMapSearch(it).search(name)
            }
        }

    fun isAppLocked(): Boolean = lockType == LockTypeState.Validation

    fun unlock() {
        logger.i("Biometric Lock unlocked")
        lockType = LockTypeState.None
    }

    enum class LockTypeState {
        None,
        Enrollment,
        Validation
    }

    companion object {
        /**
         * Admin pref names read through getPref; the timeout value is in minutes.
         */
        const val BIOMETRIC_TIMEOUT_ATTR = "REQUIRE_BIOMETRICS_AFTER"
        const val ENABLE_BIOMETRICS_ATTR = "ENABLE_BIOMETRICS_UNLOCK"
        /**
         * Request code matched in handlePermissionsResult.
         */
        const val REQUEST_FINGERPRINT_PERMISSION = 60
    }

    /**
     * Not an inner class, so it refreshes GlobalServices.userManager rather than this instance's
     * userManager, in a coroutine from GlobalServices.globalLaunch.
     */
    class LoginReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            GlobalServices.globalLaunch {
                GlobalServices.refreshWithSecurity(userManager = GlobalServices.userManager)
            }
        }
    }

    inner class BiometricLifecycleObserver : LifecycleObserver, Application.ActivityLifecycleCallbacks {

        /**
         * Time of the last activity stop. It starts at 0, so the first activity start always
         * passes the timeout check.
         */
        private var timeBackgrounded: Long = 0
        // Moving to another activity starts it before the last one stops, so the receiver stays
        // registered until every started activity has stopped.
        private var startedActivities = 0

        override fun onActivityStarted(activity: Activity) {
            // The receiver is registered only on the change from zero to one started activity.
            if (startedActivities++ == 0) registerLoginReceiver()
            // The check is skipped while already validating, so the lock activity's own start
            // doesn't relaunch the lock. With the default timeout, returning after 14 minutes
            // skips the lock and returning after 15 triggers it.
            if (!isAppLocked() &&
                System.currentTimeMillis() - timeBackgrounded >= getBiometricUnlockTimeout()
            ) {
                launchBiometricAuth(activity)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (--startedActivities == 0) unregisterLoginReceiver()
            // Set on every stop, including moves between activities. A start soon after a move
            // therefore measures from that stop.
            timeBackgrounded = System.currentTimeMillis()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
