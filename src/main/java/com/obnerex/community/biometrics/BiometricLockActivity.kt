/*
 * Gates the app behind device authentication. On each start it either shows a BiometricPrompt that
 * accepts weak biometrics or the device credential, or, after a restart or an earlier prompt
 * error, shows buttons for retry, passcode, OS security settings, logout and a browser launch. A
 * successful prompt, a RESULT_OK from the legacy KeyguardManager confirmation, or the logout
 * button calls unlock, which unlocks GlobalServices.biometrics, starts the main activity and
 * finishes this one. The shared authentication callback records the last error code and an attempt
 * count, and these decide which fallback path and buttons are offered. Outcomes are recorded as
 * GlobalMarker marks in coroutines on the activity's MainScope, which is cancelled in onDestroy.
 */
package com.obnerex.community.biometrics

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.i
import com.obnerex.community.databinding.ActivityBiometricLockBinding
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setAttributes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Delegates CoroutineScope to a MainScope, so every launch here runs on the main thread and is
 * cancelled in onDestroy; mark calls come from the MarkerScope delegate supplied by
 * GlobalServices.
 */
class BiometricLockActivity : FragmentActivity(),
    CoroutineScope by MainScope(),
    MarkerScope<GlobalMarker> by GlobalServices.markerScope {

    /**
     * Nullable and set in createView; every access below uses safe calls, so UI updates are
     * skipped if it has not been assigned.
     */
    private var binding: ActivityBiometricLockBinding? = null

    /**
     * Used by the automatic prompt and by showAvailableFallbackOptions; because DEVICE_CREDENTIAL
     * is allowed, the prompt needs no negative button and the user can switch to the passcode
     * inside it.
     */
    private val allowedAuthenticators = BIOMETRIC_WEAK or DEVICE_CREDENTIAL

    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var screenlockAlert: AlertDialog

    /**
     * Last error code from onAuthenticationError; 0 means none, and it is reset to 0 on each
     * success or failed match. useFallback reads it to choose the legacy path.
     */
    private var lastAuthenticationError: Int = 0
    /**
     * True when onStart should show fallback buttons instead of prompting; set by onRestart and
     * onAuthenticationError, and cleared at the end of each onStart.
     */
    private var preventAuthOnRestart = false

    /**
     * Builds the prompt and the alert once, and every later prompt call reuses them, so the
     * attempt count held inside the callback lasts for the activity's lifetime.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create the UI.
        setContentView(createView())

        // Create the prompt used for the challenge.
        biometricPrompt = BiometricPrompt(this, getAuthenticationCallback())

        // Create an alert dialog to instruct the user to create a passcode.
        screenlockAlert = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog).apply {
            setTitle(context.getString(R.string.no_screen_lock))
            setMessage(context.getString(R.string.create_screen_lock))
            // Opens the OS security settings so the user can set a lock screen; the fallback paths
            // show this dialog when nothing is enrolled or starting the credential confirmation
            // fails.
            setPositiveButton(context.getString(R.string.open_settings)) { _, _ ->
                GlobalServices.logger.i("Starting the OS security settings activity.")
                ContextCompat.startActivity(
                    this@BiometricLockActivity,
                    Intent(Settings.ACTION_SECURITY_SETTINGS),
                    null
                )
            }
        }.create()
    }

    /**
     * Inflates through the binding, keeps it in the field, and wires each button by id;
     * findViewById with a nullable type skips wiring for any button the layout lacks.
     */
    private fun createView(): View {
        // Inflate the custom layout.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val binding = ActivityBiometricLockBinding.inflate(inflater).also {
            this.binding = it
        }
        val view = binding.root

        // Wire up the button click listeners.
        view.findViewById<Button?>(R.id.biometricRetryButton)?.setOnClickListener {
            showBiometricDialog()
        }

        view.findViewById<Button?>(R.id.biometricPasscodeButton)?.setOnClickListener {
            useFallback()
        }

        view.findViewById<Button?>(R.id.biometricSettingsButton)?.setOnClickListener {
            GlobalServices.logger.i("Starting the OS security settings activity.")
            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }

        view.findViewById<Button?>(R.id.biometricLogoutButton)?.setOnClickListener {
            // Logout is followed by unlock, so after logging out the main activity is still
            // started and this screen finished.
            GlobalServices.sdkManager.logout(this)
            unlock()
        }

        view.findViewById<Button?>(R.id.biometricBrowserButton)?.setOnClickListener {
            // Runs the block returned by browserLaunchBlock in a coroutine on this activity's
            // MainScope.
            launch { browserLaunchBlock(this@BiometricLockActivity)() }
        }

        return view
    }

    /**
     * Back does not call super, so it never closes the lock screen; it only reveals the logout,
     * browser and settings buttons in a vertical bar.
     */
    override fun onBackPressed() {
        binding?.biometricButtonBar?.orientation = LinearLayout.VERTICAL
        binding?.biometricLogoutButton?.visibility = View.VISIBLE
        binding?.biometricBrowserButton?.visibility = View.VISIBLE
        binding?.biometricSettingsButton?.visibility = View.VISIBLE
    }

    /**
     * Every start first hides all buttons. On a fresh start the thread pauses 400 ms and then
     * prompts. When returning from another app, onRestart has already set the flag, so this start
     * shows the fallback buttons instead.
     */
    override fun onStart() {
        super.onStart()
        resetUIState()

        if (!preventAuthOnRestart) {
            // Wait briefly before showing the prompt.
            Thread.sleep(400)
            showBiometricDialog()
        } else {
            showAvailableFallbackOptions()
        }

        // Clearing here means a flag set by onRestart or by an error affects only one start, and
        // the next fresh start prompts again.
        preventAuthOnRestart = false
    }

    override fun onRestart() {
        super.onRestart()
        preventAuthOnRestart = true
    }

    /**
     * Hides all five buttons, blanks the status line and refreshes the description; callers then
     * reveal the buttons they need.
     */
    private fun resetUIState() {
        binding?.biometricButtonBar?.orientation = LinearLayout.HORIZONTAL
        binding?.biometricRetryButton?.visibility = View.GONE
        binding?.biometricPasscodeButton?.visibility = View.GONE
        binding?.biometricSettingsButton?.visibility = View.GONE
        binding?.biometricLogoutButton?.visibility = View.GONE
        binding?.biometricBrowserButton?.visibility = View.GONE
        binding?.biometricStatus?.text = " "
        updateTitleText()
    }

    /**
     * Queries only BIOMETRIC_WEAK, so a device with a passcode but no enrolled biometrics gets the
     * passcode wording.
     */
    private fun updateTitleText() {
        val result = BiometricManager.from(this@BiometricLockActivity).canAuthenticate(BIOMETRIC_WEAK)
        binding?.biometricDescription?.text = when (result) {
            BiometricManager.BIOMETRIC_SUCCESS -> getString(R.string.unlock_with_biometrics)
            else -> getString(R.string.unlock_with_passcode)
        }
    }

    /**
     * Prompts for the device credential; the passcode button reaches this unless the last error
     * was missing hardware.
     */
    private fun authenticationFallback() {
        // The AndroidX prompt accepts DEVICE_CREDENTIAL alone only from API 30, so below that
        // biometrics must be allowed too; on API 29, for example, this prompt may still offer a
        // fingerprint.
        val authenticators = when {
            30 <= Build.VERSION.SDK_INT -> DEVICE_CREDENTIAL
            else -> BIOMETRIC_WEAK or DEVICE_CREDENTIAL
        }

        // Create the pass code prompt.
        val promptInfo = try {
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.confirm_passcode_title))
                .setDescription(getString(R.string.use_passcode))
                .setAllowedAuthenticators(authenticators)
                .build()
        } catch (throwable: Throwable) {
            // build throws on an unsupported authenticator set; the failure is logged and no
            // prompt is shown.
            GlobalServices.logger.e("Failed to build BiometricPrompt for pass code authentication. ", throwable)
            return
        }

        val manager = BiometricManager.from(this@BiometricLockActivity)
        // canAuthenticate is checked with the same authenticators as the prompt. Success prompts,
        // nothing enrolled shows the screen-lock alert unless it is already showing, and any other
        // code is only logged.
        when (val errorCode = manager.canAuthenticate(authenticators)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                biometricPrompt.authenticate(promptInfo)
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                if (!screenlockAlert.isShowing) {
                    screenlockAlert.show()
                }
            }
            else -> {
                GlobalServices.logger.e("Unable to authenticate device pass code. ErrorCode: $errorCode")
            }
        }
    }

    /**
     * Uses the deprecated KeyguardManager confirmation, whose result comes back through
     * onActivityResult with request code 70.
     */
    @Suppress("DEPRECATION")
    private fun authenticationFallbackLegacy() {
        launch { mark(GlobalMarker.BiometricsUsedLegacyFallback) }

        val manager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // This intent is null when no secure lock screen is set; any exception while starting it
        // is caught, and the screen-lock alert is shown instead.
        val intent = manager.createConfirmDeviceCredentialIntent(null, null)

        try {
            startActivityForResult(intent, 70)
        } catch (e: Exception) {
            if (!screenlockAlert.isShowing) {
                screenlockAlert.show()
            }
        }
    }

    /**
     * Handler for the passcode button. lastAuthenticationError is 0 before any error and after any
     * success or failed match, and 0 selects authenticationFallback.
     */
    private fun useFallback() {
        when (lastAuthenticationError) {
            // Without biometric hardware, fall back to the legacy device
            // credential confirmation.
            BiometricPrompt.ERROR_HW_NOT_PRESENT -> authenticationFallbackLegacy()
            else -> authenticationFallback()
        }
    }

    /**
     * Used for the automatic prompt and for retry; the title follows whether weak biometrics can
     * be used, while allowedAuthenticators lets the same prompt accept the device credential.
     */
    private fun showBiometricDialog() {
        val biometricManager = BiometricManager.from(this@BiometricLockActivity)
        val title = when (biometricManager.canAuthenticate(BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_SUCCESS -> getString(R.string.confirm_biometrics_title)
            else -> getString(R.string.confirm_passcode_title)
        }

        // Confirmation is turned off so a passive biometric such as face unlock succeeds without
        // an extra tap; build failures are logged, and no prompt appears.
        val promptInfo = try {
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setAllowedAuthenticators(allowedAuthenticators)
                .setConfirmationRequired(false)
                .build()
        } catch (throwable: Throwable) {
            GlobalServices.logger.e("Failed to build BiometricPrompt for biometric authentication. ", throwable)
            return
        }

        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Chooses buttons from canAuthenticate with both authenticators. Success shows retry, nothing
     * enrolled shows settings in its place, and any other result shows neither. Passcode, browser
     * and logout are shown in every case.
     */
    private fun showAvailableFallbackOptions() {
        val manager = BiometricManager.from(this)
        when (manager.canAuthenticate(allowedAuthenticators)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                binding?.biometricButtonBar?.orientation = LinearLayout.VERTICAL
                binding?.biometricRetryButton?.visibility = View.VISIBLE
                binding?.biometricSettingsButton?.visibility = View.GONE
                binding?.biometricPasscodeButton?.visibility = View.VISIBLE
                binding?.biometricBrowserButton?.visibility = View.VISIBLE
                binding?.biometricLogoutButton?.visibility = View.VISIBLE
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                binding?.biometricButtonBar?.orientation = LinearLayout.VERTICAL
                binding?.biometricRetryButton?.visibility = View.GONE
                binding?.biometricSettingsButton?.visibility = View.VISIBLE
                binding?.biometricPasscodeButton?.visibility = View.VISIBLE
                binding?.biometricBrowserButton?.visibility = View.VISIBLE
                binding?.biometricLogoutButton?.visibility = View.VISIBLE
            }
            else -> {
                binding?.biometricButtonBar?.orientation = LinearLayout.VERTICAL
                binding?.biometricRetryButton?.visibility = View.GONE
                binding?.biometricSettingsButton?.visibility = View.GONE
                binding?.biometricPasscodeButton?.visibility = View.VISIBLE
                binding?.biometricBrowserButton?.visibility = View.VISIBLE
                binding?.biometricLogoutButton?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Cancels the MainScope, so pending browser-launch or mark coroutines stop with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent current, so unlock logs the latest intent.
        setIntent(intent)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Matches the request code used by authenticationFallbackLegacy; other codes go to the
            // superclass.
            70 -> handleDeviceCredentialsRequest(resultCode)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleDeviceCredentialsRequest(resultCode: Int) {
        when (resultCode) {
            // Only RESULT_OK unlocks; a cancelled or failed confirmation leaves the lock screen up
            // with its buttons unchanged.
            RESULT_OK -> unlock()
            else -> GlobalServices.logger.i("Failed to unlock app. Code:$resultCode")
        }
    }

    /**
     * The shared biometrics state is unlocked before the main activity starts, and then this
     * activity finishes so it is removed from the back stack.
     */
    private fun unlock() {
        GlobalServices.biometrics.unlock()
        GlobalServices.logger.i("Starting the main activity", intent)
        with(GlobalServices) { startMainActivity(false, null) }
        finish()
    }

    private fun getAuthenticationCallback() =
        object : BiometricPrompt.AuthenticationCallback() {
            // Counts failed matches and errors together and resets only on success. When it
            // reaches 4, and on every later failure or error, the full set of buttons is shown and
            // a denied mark is recorded.
            var attempts = 0

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                lastAuthenticationError = 0
                attempts = 0
                // unlock finishes the activity first; the mark coroutine is still launched on the
                // MainScope, which is cancelled only in onDestroy.
                unlock()

                launch {
                    mark(GlobalMarker.Biometric) {
                        setAttributes(
                            "isAccessGranted" to true,
                            "biometryType" to convertBiometricType(result.authenticationType),
                        )
                    }
                }
            }

            // Called for a non-matching biometric while the prompt stays open; clearing the error
            // makes useFallback take the prompt-based path, and logout and passcode are shown at
            // once.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                lastAuthenticationError = 0

                binding?.biometricLogoutButton?.visibility = View.VISIBLE
                binding?.biometricPasscodeButton?.visibility = View.VISIBLE

                attempts += 1
                if (attempts >= 4) {
                    binding?.biometricButtonBar?.orientation = LinearLayout.VERTICAL
                    binding?.biometricLogoutButton?.visibility = View.VISIBLE
                    binding?.biometricBrowserButton?.visibility = View.VISIBLE
                    binding?.biometricPasscodeButton?.visibility = View.VISIBLE
                    launch { mark(GlobalMarker.Biometric) { setAttributes("isAccessGranted" to false) } }
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                GlobalServices.logger.i("Biometric authentication error: $errString")
                lastAuthenticationError = errorCode
                // Because this is set, the next onStart, for example after returning from
                // settings, shows fallback buttons instead of prompting again.
                preventAuthOnRestart = true

                binding?.biometricStatus?.text = errString
                binding?.biometricRetryButton?.visibility = View.VISIBLE
                var errorReason = "unknown"

                // Each branch sets errorReason for the mark and shows the buttons that fit. For
                // example, ERROR_USER_CANCELED shares the lockout branch, is reported as
                // ERROR_LOCKOUT, and keeps the retry button shown above.
                when (errorCode) {
                    BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> {
                        errorReason = "ERROR_NO_DEVICE_CREDENTIAL"
                        binding?.biometricRetryButton?.visibility = View.GONE
                        binding?.biometricSettingsButton?.visibility = View.VISIBLE
                        binding?.biometricPasscodeButton?.visibility = View.GONE
                        binding?.biometricBrowserButton?.visibility = View.VISIBLE
                        binding?.biometricLogoutButton?.visibility = View.VISIBLE
                    }
                    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                        errorReason = "ERROR_NO_BIOMETRICS"
                        binding?.biometricButtonBar?.orientation = LinearLayout.VERTICAL
                        binding?.biometricRetryButton?.visibility = View.GONE
                        binding?.biometricSettingsButton?.visibility = View.VISIBLE
                        binding?.biometricPasscodeButton?.visibility = View.VISIBLE
                        binding?.biometricBrowserButton?.visibility = View.VISIBLE
                        binding?.biometricLogoutButton?.visibility = View.VISIBLE
                    }
                    BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_USER_CANCELED -> {
                        errorReason = "ERROR_LOCKOUT"
                        binding?.biometricButtonBar?.orientation = LinearLayout.VERTICAL
                        binding?.biometricLogoutButton?.visibility = View.VISIBLE
                        binding?.biometricBrowserButton?.visibility = View.VISIBLE
                        binding?.biometricPasscodeButton?.visibility = View.VISIBLE
                    }
                    // The missing-hardware code also stays in lastAuthenticationError, so the
                    // passcode button then uses the legacy KeyguardManager path.
                    BiometricPrompt.ERROR_HW_UNAVAILABLE, BiometricPrompt.ERROR_HW_NOT_PRESENT -> {
                        errorReason = "ERROR_HW_UNAVAILABLE"
                        binding?.biometricButtonBar?.orientation = LinearLayout.VERTICAL
                        binding?.biometricRetryButton?.visibility = View.GONE
                        binding?.biometricSettingsButton?.visibility = View.GONE
                        binding?.biometricPasscodeButton?.visibility = View.VISIBLE
                        binding?.biometricBrowserButton?.visibility = View.VISIBLE
                        binding?.biometricLogoutButton?.visibility = View.VISIBLE
                    }
                    else -> {
                        binding?.biometricLogoutButton?.visibility = View.VISIBLE
                        binding?.biometricPasscodeButton?.visibility = View.VISIBLE
                    }
                }

                attempts += 1
                // Errors and failed matches share the counter, so three failed matches and then a
                // cancel reach 4 here. This branch also reveals settings and records errorReason.
                if (attempts >= 4) {
                    binding?.biometricButtonBar?.orientation = LinearLayout.VERTICAL
                    binding?.biometricLogoutButton?.visibility = View.VISIBLE
                    binding?.biometricBrowserButton?.visibility = View.VISIBLE
                    binding?.biometricPasscodeButton?.visibility = View.VISIBLE
                    binding?.biometricSettingsButton?.visibility = View.VISIBLE
                    launch {
                        mark(GlobalMarker.Biometric) {
                            setAttributes("isAccessGranted" to false, "errorReason" to errorReason)
                        }
                    }
                }
            }
        }

    /**
     * Turns the result's authentication type into the biometryType attribute for the success mark;
     * any other value becomes unknown.
     */
    fun convertBiometricType(fromInt: Int) = when (fromInt) {
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC -> "biometric"
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL -> "credential"
        else -> "unknown"
    }
}
