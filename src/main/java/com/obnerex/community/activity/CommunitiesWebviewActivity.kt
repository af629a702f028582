/*
 * Hosts the community web view and wires the activity lifecycle to the native navigation manager,
 * permission manager, custom tabs manager and two view models. onCreate registers the user-switch
 * and logout receivers, starts the start-up markers and the splash, and inflates the data-bound
 * layout. It also subscribes to LiveData that drive site selection, download prompts and the
 * post-notifications request. onStart and onStop pair up the bell-refresh and web-view-reset
 * receivers, and onDestroy tears the web views down. Most suspending work runs on the activity's
 * own MainScope, which is cancelled in onDestroy. Two flags carry state between callbacks:
 * activityReset, set by recreate, and shouldFinishOnResume, set when logout completes and cleared
 * by a user switch.
 */
package com.obnerex.community.activity

import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.repeatOnLifecycle
import com.meltafen.facade.extensions.BuildTypeX
import com.obnerex.community.CommunitiesWebviewPermissionManager
import com.obnerex.community.R
import com.obnerex.community.activity.model.DownloadViewModel
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.activity.model.PermissionUiAction
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.ailtn.SessionManagerObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.compat.IntentCompat
import com.obnerex.community.databinding.MainScreenBinding
import com.obnerex.community.downloads.notifyDownloadStarted
import com.obnerex.community.downloads.promptForLogin
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.StartMode
import com.obnerex.community.model.User
import com.obnerex.community.navigation.CurrentNavDelegate
import com.obnerex.community.navigation.NativeNavigationManager
import com.obnerex.community.permissions.AudioVideoCapturePermission
import com.obnerex.community.permissions.BiometricsPermission
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.permissions.PermissionCodes
import com.obnerex.community.permissions.PostNotificationsPermission
import com.obnerex.community.push.markNotificationAsRead
import com.obnerex.community.requestPermission
import com.obnerex.community.service.AppServices
import com.obnerex.community.sharedcookie.startSharedCookieActivity
import com.obnerex.community.splash.Timing
import com.obnerex.community.uri.Location2
import com.obnerex.community.uri.androidUri
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** action asking the activity to refresh its notification bell **/
const val ACTION_REFRESH_NOTIFICATION_BELL = "com.salesforce.REFRESH_NOTIFICATION_BELL"

/** action asking for the web view to be reset if needed **/
const val ACTION_RESET_WEBVIEW_IF_NEEDED = "com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED"


/**
 * The activity that runs a community in a web view.
 */
class CommunitiesWebviewActivity :
    AppCompatActivity(),
    CoroutineScope by MainScope(),
    MarkerScope<GlobalMarker> by GlobalServices.markerScope {

    companion object {
        /**
         * Bundle key for the web view's last URL, built from the qualified name of the companion
         * object's class plus a suffix, so it is unlikely to clash with other keys in the same
         * bundle.
         */
        private val KEY_LAST_URL = this::class.qualifiedName + ".KEY_LAST_URL"

        /* Intent extra that should be read and set to true in order to have the splash screen enabled. */
        @VisibleForTesting
        internal const val EXTRA_SPLASH_ENABLED = "splashEnabled"

        /* Intent extra that should be read and set in order to program the SplashScreenTimeout */
        @VisibleForTesting
        internal const val EXTRA_SPLASH_TIMING = "splashScreenTimeoutMs"

        /* Intent extra used when the activity is used in integration tests. */
        @VisibleForTesting
        internal const val EXTRA_IS_INTEGRATION_TEST = "isIntegrationTest"

        @Deprecated("This constant is unused. The active site will now be set to the mock webserver URL during tests.")
        internal const val EXTRA_INTEGRATION_TEST_URL = "extraIntegrationTestUrl"
    }

    // Integration test mode is never enabled in this build.
    private fun isIntegrationTest(): Boolean {
        return false
    }

    /**
     * With integration test mode off, the splash is always enabled; otherwise the intent extra
     * decides, defaulting to false.
     */
    private fun isSplashEnabled(): Boolean {
        return if (isIntegrationTest()) intent.getBooleanExtra(EXTRA_SPLASH_ENABLED, false)
        else true
    }

    /**
     * Falls back to SPLASH_TIMING outside integration test mode, or when the intent carries no
     * Timing parcelable.
     */
    private fun getSplashTiming(): Timing {
        return if (isIntegrationTest()) IntentCompat.from(intent).getParcelableExtra(EXTRA_SPLASH_TIMING, Timing::class.java) ?: SPLASH_TIMING
        else SPLASH_TIMING
    }

    /**
     * Set by recreate and read by onSaveInstanceState so that no URL is saved while a reset is
     * under way; onCreate clears it after the security refresh.
     */
    private var activityReset = false
    /**
     * Set when logout completes; onResume finishes the activity while it is true, and a
     * user-switch broadcast clears it first.
     */
    private var shouldFinishOnResume = false

    /**
     * Lazy, but it is forced in init when it is added as a lifecycle observer, as
     * recreateAfterBackgroundObserver is.
     */
    private val customTabsManager by lazy { CustomTabsManager(this, GlobalServices.sessionManager, GlobalServices.markerScope) }

    @VisibleForTesting
    internal val ailtnSendLogsHandler by lazy { AiltnSendLogsHandler(GlobalServices.logger, this, GlobalServices.communityEventStoreManager) }
    private val recreateAfterBackgroundObserver by lazy { RecreateAfterBackgroundObserver(this) }

    /**
     * On a user switch, re-evaluates the post-notifications request for the new user and cancels a
     * pending finish left by a preceding logout. It then lets the navigation manager react on the
     * activity scope.
     */
    private val onUserSwitchedCallback = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            viewModel.requestPostNotifications()
            shouldFinishOnResume = false
            launch {
                nativeNavigationManager.onUserSwitched()
            }
        }
    }

    /**
     * Logout completion only sets a flag; the finish itself happens later, in onResume, where
     * shouldFinishOnResume is checked.
     */
    private val onLogoutCompleteCallback = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            launch {
                onLogoutComplete()
            }
        }
    }

    /**
     * Reads the view model's current value, so it is null until the view model holds one.
     */
    @get: VisibleForTesting
    val authConfig: AuthConfigUtil.MyDomainAuthConfig?
        get() = viewModel.authConfig.value

    @get: VisibleForTesting
    /**
     * Shared by the permission manager, the camera permission and currentNavDelegate. It is first
     * built when startupPermissionsManager touches permissionManager in onCreate, unless a
     * receiver or another accessor reaches it earlier.
     */
    internal val nativeNavigationManager: NativeNavigationManager by lazy {
        NativeNavigationManager(
            this,
            GlobalServices.logger,
            GlobalServices.webKitManager,
            GlobalServices.userManager,
            GlobalServices.networkConnectivity,
            ailtnSendLogsHandler,
            GlobalServices.nativeDownloadManager,
            GlobalServices.markerScope
        )
    }

    /**
     * Registered in onStart and unregistered in onStop, so it only receives while the activity is
     * started.
     */
    private val notificationRefreshReceiver = NotificationRefreshReceiver()

    @get: VisibleForTesting
    internal val permissionManager: CommunitiesWebviewPermissionManager by lazy { CommunitiesWebviewPermissionManager(nativeNavigationManager) }

    val viewModel: MainViewModel by viewModels()
    private val downloadViewModel: DownloadViewModel by viewModels()
    /**
     * A single instance is used both in the permission manager's list and by
     * requestPostNotifications, so both act on the same view model.
     */
    private val postNotificationsPermission: PostNotificationsPermission by lazy {
        PostNotificationsPermission(
            viewModel
        )
    }
    /**
     * Inflated on first access. The binding gets this activity, the view model and this as
     * lifecycle owner, so bound LiveData expressions follow this activity's lifecycle.
     */
    internal val binding: MainScreenBinding by lazy {
        MainScreenBinding.inflate(layoutInflater)
            .also {
                it.activity = this
                it.viewModel = viewModel
                it.lifecycleOwner = this
            }
    }

    /**
     * Fetches the unauthenticated start page.
     *
     * @return the unauthenticated start page URL
     */
    val unauthenticatedStartPage: String get() {
        // runBlocking holds the calling thread until the start URL has been computed, then
        // converts it to an Android Uri string.
        return runBlocking { getUnauthenticatedStartUrl().androidUri.toString() }
    }

    @get: VisibleForTesting
    val currentNavDelegate: CurrentNavDelegate
        get() {
            return nativeNavigationManager
        }

    /**
     * Observers are added in the constructor, before onCreate, so each one receives the lifecycle
     * from its first event.
     */
    init {
        lifecycle.addObserver(BackgroundForegroundObserver(GlobalServices.markerScope))
        lifecycle.addObserver(SessionManagerObserver())
        lifecycle.addObserver(recreateAfterBackgroundObserver)
        lifecycle.addObserver(customTabsManager)
    }

    /**
     * Registers receivers, checks for a push notification and sets up the main screen.
     *
     * @param savedInstanceState The bundle containing the activity state and other information
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and before setContentView so that the inflated
        // layout picks it up.
        setTheme(R.style.Theme_CommunityMainActivity)
        // Both receivers are registered as not exported, so only broadcasts from this app reach
        // them; they stay registered until onDestroy.
        ContextCompat.registerReceiver(
            this,
            onUserSwitchedCallback,
            IntentFilter("com.salesforce.USERSWITCHED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            this,
            onLogoutCompleteCallback,
            IntentFilter(SalesforceSDKManager.LOGOUT_COMPLETE_INTENT_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // IfNotStarted keeps a second onCreate, for example after recreation, from restarting
        // markers that are already running. ColdStart is ended at the close of the launch block
        // further down.
        launch {
            start(GlobalMarker.ColdStart, StartMode.IfNotStarted) { }
            start(GlobalMarker.AppColdStart, StartMode.IfNotStarted)
            start(GlobalMarker.NativeLoad, StartMode.IfNotStarted)
        }

        startSplash(timing = getSplashTiming())

        if (isIntegrationTest()) {
            GlobalServices.logger.i("This is an integration test. The start URL is: $unauthenticatedStartPage")
        }

        super.onCreate(savedInstanceState)

        // Builds the permission list; onNewIntent calls this again for every new intent.
        startupPermissionsManager()

        // When the splash is off, the experience jumps straight to SplashDismissed. In this build
        // isSplashEnabled always returns true, so the branch is not taken.
        if (!isSplashEnabled()) {
            viewModel.experience.value = Experience.SplashDismissed
        }

        nativeNavigationManager.onCreate()
        // The first access to binding here inflates the layout and sets its variables.
        setContentView(binding.root)

        launch { observeFabButtonClick() }

        // The security refresh for the current user finishes before activityReset is cleared and
        // before the markers below are recorded.
        launch {
            GlobalServices.refreshWithSecurity(GlobalServices.userManager)

            activityReset = false

            // Only in playground mode, and only when an active site exists, a selection marker
            // records the site id, org id, user id and login state.
            if (GlobalServices.playgroundManager.getMode() is BuildTypeX.Playground) {
                val site = AppServices.sites.active.first()
                if (site != null) {
                    val user = GlobalServices.userManager.user
                    // The SDK account is rebuilt from the user's bundle so that the org and user
                    // ids can be read.
                    val account = UserAccount(user.bundle)
                    mark(GlobalMarker.IsCommunitySelected) {
                        attributes(JSONObject().apply {
                        put("selected", "true")
                        put("$PREFIX||Site Id", site.id)
                        put("$PREFIX||Org Id", account.orgId)
                        put("$PREFIX||User Id", account.userId)
                        put("$PREFIX||Logged In", user is User.LoggedIn)
                        })
                    }
                }
            }

            // Ending ColdStart here makes it span the security refresh and the playground marker.
            end(GlobalMarker.ColdStart) { }
        }

        // Hands the launching intent to markNotificationAsRead; onNewIntent repeats this for every
        // later intent.
        launch { markNotificationAsRead(intent, this@CommunitiesWebviewActivity) }

        // When the view model asks for a site, the selector activity is started and this task is
        // removed, so navigating back cannot return to it.
        viewModel.shouldSelectSite.observe(this) {
            if (it) {
                GlobalServices.playgroundManager.startSelectorActivity(this)
                finishAndRemoveTask()
            }
        }

        // A download that needs login shows a prompt whose click calls onLoginPromptClick with
        // this activity.
        downloadViewModel.shouldPromptForLogin.observe(this) { shouldPrompt ->
            if (shouldPrompt) {
                promptForLogin(
                    R.string.download_log_in_message,
                    onClickBlock = { onLoginPromptClick(this) },
                )
            }
        }

        // The download-started notice is attached to the coordinator layout of the binding.
        downloadViewModel.hasDownloadStarted.observe(this) { hasDownloadStarted ->
            if (hasDownloadStarted) {
                notifyDownloadStarted(binding.coordinator)
            }
        }

        // onEachResume runs each time the activity reaches RESUMED and is cancelled when it
        // drops below that state.
        launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) { onEachResume(this@CommunitiesWebviewActivity) }
        }

        // Only RequestPermission leads to work; every other action is ignored here.
        viewModel.postNotificationsUiAction.observe(this) { uiAction ->
            when (uiAction) {
                PermissionUiAction.RequestPermission -> requestPostNotifications()
                PermissionUiAction.ShowGranted -> Unit
                PermissionUiAction.ShowDenied -> Unit
                PermissionUiAction.ShowRationale -> Unit
                else -> Unit
            }
        }
    }

    private fun onRequestPostNotificationsClickA(view: View) {
        requestPostNotifications()
    }

    private fun onRequestPostNotificationsClickB(view: View) {
        requestPostNotifications()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older versions
     * nothing is requested.
     */
    private fun requestPostNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(permission = postNotificationsPermission)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, in onRestoreInstanceState and finishAndRecreate,
        // see the new intent.
        setIntent(intent)

        // A reset request carried as an intent extra replaces the activity and skips the usual
        // new-intent handling.
        if (intent != null && intent.getBooleanExtra(ACTION_RESET_WEBVIEW_IF_NEEDED, false)) {
            finishAndRecreate()
            return
        }

        startupPermissionsManager()
        nativeNavigationManager.onNewIntent(intent)

        launch {
            markNotificationAsRead(intent, this@CommunitiesWebviewActivity)
        }
    }

    /**
     * Restore the navigation history of the webview
     *
     * @param savedInstanceState The bundle containing the activity state and other information
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // When a last URL was saved and the current intent parses as a deep link, the intent is
        // rewritten to view that saved URL.
        val lastUrl = savedInstanceState.getString(KEY_LAST_URL)
        if (lastUrl != null && GlobalServices.deepLinkManager.parse(intent) != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(lastUrl)
        }

        // The intent is rewritten before the navigation manager restores its state, so the manager
        // sees the final intent.
        nativeNavigationManager.onRestoreInstanceState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Saves state of the webview
     *
     * @param outState The bundle containing the activity state and other information
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // getWebView suspends, so the URL is read inside a coroutine on the activity scope. The
        // write is skipped when the activity is destroyed or a reset is in progress.
        launch {
            val webView = nativeNavigationManager.getWebView()
            if (!this@CommunitiesWebviewActivity.isDestroyed && !activityReset) {
                outState.putString(KEY_LAST_URL, webView.url)
            }
        }

        nativeNavigationManager.onSaveInstanceState(outState)
    }

    /**
     * Clears webview and unregister receivers.
     */
    override fun onDestroy() {
        // Cancelling the scope first stops this activity's pending coroutines before the
        // navigation manager and the web views are torn down.
        cancel() // lifecycle based coroutine scope
        nativeNavigationManager.onDestroy()

        destroyAllWebViews()

        // Only the receivers registered in onCreate are removed here; the ones registered in
        // onStart are removed in onStop.
        unregisterReceiver(onUserSwitchedCallback)
        unregisterReceiver(onLogoutCompleteCallback)

        super.onDestroy()
    }

    /**
     * Tell the OS to kill all of the web views.
     */
    private fun destroyAllWebViews() {
        // Any throwable is logged as a warning and swallowed, so onDestroy goes on to unregister
        // receivers.
        try {
            binding.webViewCollection.let { webViewContainer ->
                val childCount = webViewContainer.childCount
                // Each child of webViewCollection is expected to be a FrameLayout holding a web
                // view as its first child; children of any other shape are skipped.
                for (childIndex in 0 until childCount) {
                    webViewContainer.getChildAt(childIndex).let { frameLayout ->
                        if (frameLayout is FrameLayout && frameLayout.childCount > 0)
                            destroyWebView(frameLayout.getChildAt(0))
                    }
                }
            }
        } catch (t: Throwable) {
            GlobalServices.logger.w("Error clearing webview history")
        }
    }

    private fun destroyWebView(web: View?) {
        if (web is WebView) {
            // Loading about:blank first replaces the current page. History and cache, disk files
            // included, are then cleared before the view is paused and destroyed.
            web.loadUrl("about:blank")
            web.clearHistory()
            web.clearCache(true)
            web.onPause()
            web.destroy()
        }
    }

    override fun onResume() {
        // A warm start is timed only when no cold start marker is running; the same check brackets
        // the end call after super.onResume.
        if (!isStarted(GlobalMarker.AppColdStart)) {
            launch { start(GlobalMarker.AppWarmStart) }
        }

        super.onResume()

        // After logout the activity finishes here and skips the rest of resume.
        if (shouldFinishOnResume) {
            GlobalServices.logger.i("A flag has been set to finish the main activity while it was resuming. Finishing the main activity.")
            finish()
            return
        }

        // One-shot observer: it removes itself after its first value, and it resumes navigation
        // and checks the biometric lock only when the preload check succeeded. Each resume adds a
        // fresh one.
        viewModel.isPreloadCheckSuccessful.observe(
            this,
            object : Observer<Boolean?> {
                override fun onChanged(value: Boolean?) {
                    if (value == true) {
                        nativeNavigationManager.onResume()
                        GlobalServices.biometrics.checkBiometricLock(this@CommunitiesWebviewActivity)
                    }
                    viewModel.isPreloadCheckSuccessful.removeObserver(this)
                }
            }
        )

        if (!isStarted(GlobalMarker.AppColdStart)) {
            launch { end(GlobalMarker.AppWarmStart) { } }
        }
    }

    override fun onStart() {
        super.onStart()

        // Registered on each start and unregistered in onStop, so bell refreshes and reset
        // requests arrive only while the activity is visible.
        ContextCompat.registerReceiver(
            /* context = */
            this,
            /* receiver = */
            notificationRefreshReceiver,
            /* filter = */
            IntentFilter(ACTION_REFRESH_NOTIFICATION_BELL),
            /* flags = */
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        ContextCompat.registerReceiver(
            /* context = */
            this,
            /* receiver = */
            resetWebViewCallback,
            /* filter = */
            IntentFilter(ACTION_RESET_WEBVIEW_IF_NEEDED),
            /* flags = */
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Geofence push registration is attempted only for a logged-in user.
        if (GlobalServices.userManager.user is User.LoggedIn) {
            GlobalServices.marketingCloudManager.registerForGeofencePushIfNeeded(this)
        }

        nativeNavigationManager.onStart()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(notificationRefreshReceiver)
        unregisterReceiver(resetWebViewCallback)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Until the navigation manager is ready, back uses the default behaviour; once it is
        // ready, web view history is consumed before the default applies.
        if (!nativeNavigationManager.isReady())
            super.onBackPressed()
        else {
            launch {
                val webView = nativeNavigationManager.getWebView()
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * A reset broadcast goes through this class's recreate override rather than the framework's
     * rebuild.
     */
    private val resetWebViewCallback = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            recreate()
        }
    }

    /**
     * Inner class so that launch runs on the activity's coroutine scope.
     */
    inner class NotificationRefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            launch {
                notificationRefresh(this@CommunitiesWebviewActivity)
            }
        }
    }

    /**
     * Acts only when contentIfNotHandled yields true. The click handler runs through
     * GlobalServices.globalLaunch rather than through this activity's scope.
     */
    private fun observeFabButtonClick() {
        viewModel.fabButtonClick.observe(
            this,
            {
                if (it.contentIfNotHandled == true) {
                    GlobalServices.globalLaunch {
                        onFabButtonClick(this@CommunitiesWebviewActivity)
                    }
                }
            }
        )
    }

    private fun startupPermissionsManager() {
        permissionManager.apply {
            // Biometrics, audio/video capture and camera are always added; post notifications is
            // added only from API 33.
            addPermissions(
                BiometricsPermission(),
                AudioVideoCapturePermission(),
                CameraPermission(nativeNavigationManager)
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                addPermission(postNotificationsPermission)
        }
    }

    /**
     * After a logout the activity finishes when it resumes, unless a user switch follows.
     */
    private fun onLogoutComplete() {
        shouldFinishOnResume = true
    }

    /**
     * Shows a date picker, to check its branding.
     */
    fun testDatePicker() {
        DatePickerDialog(this).show()
    }

    /**
     * Shows the login prompt that downloads show to a logged-out user.
     */
    fun testPromptForLogin() {
        promptForLogin(R.string.download_log_in_message, onClickBlock = { onLoginPromptClick(this) })
    }

    internal suspend fun reloadCommunity() {
        nativeNavigationManager.reloadUrl()
    }

    fun show(externalBrowser: Location2.Managed.ExternalBrowser) {
        launch {
            customTabsManager.show(externalBrowser)
        }
    }

    fun show(external: Location2.Managed.External) {
        launch {
            customTabsManager.show(external)
        }
    }

    fun show(inAppBrowser: Location2.Managed.InAppBrowser) {
        launch {
            customTabsManager.show(inAppBrowser)
        }
    }

    fun show(sharedCookie: Location2.Managed.SharedCookie) {
        startSharedCookieActivity(sharedCookie)
    }

    /**
     * File chooser results go to the web chrome client's file chooser manager. Every other result
     * goes to the navigation manager first, and reaches super only when the manager returns false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code used by the file chooser
        if (requestCode == PermissionCodes.INPUT_FILE_REQUEST_CODE) {
            launch {
                val webChromeClient = nativeNavigationManager.getWebChromeClient()
                webChromeClient.fileChooserManager.onImageFileSelected(resultCode, data)
            }
        } else if (nativeNavigationManager.onActivityResult(requestCode, resultCode, data).not()) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Both the permission manager and the marketing cloud manager receive every result,
        // whatever the request code.
        permissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        GlobalServices.marketingCloudManager.handlePermissionsResult(requestCode, grantResults)
    }

    /**
     * Does not call super.recreate. It sets activityReset, so onSaveInstanceState stops saving the
     * URL, and then runs the navigation manager's user-switch handling.
     */
    override fun recreate() {
        activityReset = true
        launch { nativeNavigationManager.onUserSwitched() }
    }

    @VisibleForTesting
    fun finishAndRecreate() {
        // Finishes this instance and starts the same intent to get a fresh one; the final recreate
        // call sets activityReset on this finishing instance.
        finish()
        startActivity(intent)
        recreate()
    }
}
