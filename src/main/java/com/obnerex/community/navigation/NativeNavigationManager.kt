/*
 * Builds the activity's native tab UI and routes incoming deep links, push notifications and
 * lifecycle callbacks into it. onCreate and onNewIntent parse the intent into a deep link and hand
 * it to EntryStateManager. onResume consumes it and starts a background job: it refreshes the
 * session, builds the UI through UiLoader, sends the link to TabNavigator2 or to the activity, and
 * refreshes notifications. uiState makes buildUi skip when a build is running or done. The
 * CurrentNavDelegate calls and the Cordova lifecycle callbacks are passed on to the nav contexts
 * in NavContextManager.
 */
package com.obnerex.community.navigation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.deeplink.Source
import com.obnerex.community.downloads.NativeDownloadManager
import com.obnerex.community.javascript.EvaluationResult
import com.obnerex.community.javascript.JavascriptEvaluator
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.model.AuthState
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.navigation.urlloader.OpenRecordResult
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.uri.Location2
import com.obnerex.community.webview.FileChooserProvider
import com.obnerex.community.webview.JsInterfaceManager
import com.obnerex.community.webview.PromiseResult
import com.obnerex.community.webview.WebkitManager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URI

/**
 * Marker calls such as mark, start and end are delegated to markerScope. By default a fresh
 * NavContextManager is created, and the same instance is shared by urlMatcher, tabNavigator2 and
 * uiLoader, so all of them see the same set of nav contexts.
 */
class NativeNavigationManager(
    private val activity: CommunitiesWebviewActivity,
    logger: Logger,
    webkitManager: WebkitManager,
    private val userManager: CommunityUserManager,
    networkConnectivity: NetworkConnectivity,
    ailtnSendLogsHandler: AiltnSendLogsHandler,
    nativeDownloadManager: NativeDownloadManager,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val navContextManager: NavContextManager = NavContextManager()
) : MarkerScope<GlobalMarker> by markerScope, CurrentNavDelegate {

    /**
     * Only uiLoader receives this object, and it is the only holder of the constructor arguments
     * that are not kept as fields here.
     */
    private val navContextCreator = NativeNavigationNavContextCreator(
        activity,
        logger,
        webkitManager,
        userManager,
        networkConnectivity,
        ailtnSendLogsHandler,
        nativeDownloadManager,
        markerScope
    )
    private val urlMatcher = NavContextUrlMatcher(navContextManager)
    private val tabNavigator2 = TabNavigator2(activity, navContextManager, urlMatcher, markerScope)
    private val uiLoader = UiLoader(
        activity,
        userManager,
        navContextCreator,
        markerScope,
        navContextManager,
        tabNavigator2,
        urlMatcher
    )
    /**
     * Moves from NotBuilt to Building to Built only inside buildUi. onLocation, onPageRef,
     * onNoDeepLink and onUserSwitched read it to choose whether to build first, navigate, or drop
     * the request.
     */
    private var uiState: UiState = UiState.NotBuilt
    /**
     * Holds the deep link parsed in onCreate or onNewIntent until onResume consumes it.
     */
    private val entryStateManager = EntryStateManager()

    private val updateTabsReceiver = UpdateTabsReceiver()

    /**
     * Runs the refresh on the activity's coroutine scope, not BackgroundScope.
     */
    inner class UpdateTabsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            activity.launch {
                refreshBackgroundTabs()
            }
        }
    }

    //called in background coroutineScope
    private suspend fun onBuildUi(deepLink: DeepLink?) {
        if (deepLink != null) {
            // A link from Source.Unknown, such as one made by show(uri), is marked as AppDeepLink.
            // Any other source is marked as AppPushNotification.
            val marker = when (deepLink.source) {
                Source.Unknown -> GlobalMarker.AppDeepLink
                else -> GlobalMarker.AppPushNotification
            }
            mark(marker) {
                setEventAttributes(buildEventAttr())
            }
        }
        // Other DeepLink subtypes are still marked above but cause no navigation and no UI build.
        when (deepLink) {
            is DeepLink.Location -> onLocation(deepLink)
            is DeepLink.PageRef -> onPageRef(deepLink)
            null -> onNoDeepLink()
            else -> Unit
        }
    }

    private suspend fun onLocation(deepLink: DeepLink.Location) {
        val location = deepLink.location
        // While the state is Building, every location falls through to the final else and is
        // dropped.
        when (uiState) {
            UiState.NotBuilt -> {
                when (location) {
                    is Location2.Managed.WithinApp -> {
                        // For a notification, the UI is built on the default start page first and
                        // the URL is opened afterwards through showWithinApp, so a login URL
                        // starts the login flow. Other sources make the URL the build's first
                        // page.
                        if (deepLink.source == Source.Notification) {
                            buildUi()
                            showWithinApp(location.managedUrl.value)
                        } else {
                            buildUi(location.managedUrl.value)
                        }
                    }
                    is Location2.Managed.External -> {
                        // The activity shows the location itself, and the tab UI is then built
                        // behind it on the default start page.
                        activity.show(location)
                        buildUi()
                    }
                    is Location2.Managed.ExternalBrowser -> {
                        activity.show(location)
                        buildUi()
                    }
                    is Location2.Managed.InAppBrowser -> {
                        activity.show(location)
                        buildUi()
                    }
                    is Location2.Managed.SharedCookie -> {
                        activity.show(location)
                        buildUi()
                    }
                    is Location2.Managed.Logout -> {
                        // The intent is cleared before recreating, and no UI is built on this
                        // path.
                        activity.intent = null
                        activity.finishAndRecreate()
                    }
                    else -> Unit
                }
            }
            // Once built, WithinApp and Logout stay in the tabs. Logout forces the logout URL and
            // then refreshes the background tabs.
            UiState.Built -> {
                when (location) {
                    is Location2.Managed.WithinApp -> showWithinApp(location)
                    is Location2.Managed.External -> activity.show(location)
                    is Location2.Managed.ExternalBrowser -> activity.show(location)
                    is Location2.Managed.InAppBrowser -> activity.show(location)
                    is Location2.Managed.SharedCookie -> activity.show(location)
                    is Location2.Managed.Logout -> showWithinApp(location)
                    else -> Unit
                }
            }
            else -> Unit
        }
    }

    /**
     * The record opens only after a build that this call started or that finished earlier. A link
     * that arrives while the state is Building is ignored.
     */
    private suspend fun onPageRef(pageRef: DeepLink.PageRef) {
        when (uiState) {
            UiState.NotBuilt -> {
                buildUi()
                GlobalServices.logger.i("Navigating to PageRef: ${pageRef.pageRef}")
                tabNavigator2.openRecord(pageRef.pageRef)
            }
            UiState.Built -> {
                GlobalServices.logger.i("Navigating to PageRef: ${pageRef.pageRef}")
                tabNavigator2.openRecord(pageRef.pageRef)
            }
            else -> Unit
        }
    }

    /**
     * A repeat call with no deep link after the build is a no-op.
     */
    private suspend fun onNoDeepLink() {
        if (uiState == UiState.NotBuilt) {
            buildUi()
        }
    }

    /**
     * A URL that matches the login page opens the login flow instead of a tab. Otherwise showTab
     * runs before forceTab for the same URI.
     */
    private suspend fun showWithinApp(location: URI) {
        if (isLoginUrl(location)) {
            mark(GlobalMarker.NativeNavigationLaunchLogin)
            userManager.login(activity)
        } else {
            tabNavigator2.showTab(location)
            tabNavigator2.forceTab(location)
        }
    }
    private suspend fun showWithinApp(location: Location2.Managed.WithinApp) {
        showWithinApp(location.managedUrl.value)
    }
    private suspend fun showWithinApp(location: Location2.Managed.Logout) {
        tabNavigator2.forceTab(location.logoutUrl)
        refreshBackgroundTabs()
    }

    private fun isLoginUrl(uri: URI): Boolean {
        val loginUrl = activity.authConfig?.loginPageUrl ?: return false
        val loginPageUri = URI(loginUrl)
        return uri.scheme == loginPageUri.scheme &&
            uri.host == loginPageUri.host &&
            uri.path == loginPageUri.path
    }

    /**
     * The default first URL is read from activity.unauthenticatedStartPage at each call.
     */
    private suspend fun buildUi(
        firstUrl: URI = URI(activity.unauthenticatedStartPage)
    ) {
        // A second request only logs a warning marker and never rebuilds.
        if (uiState == UiState.Built || uiState == UiState.Building) {
            markWarn(GlobalMarker.NativeNavigationNotBuildingUi)
            return
        }
        start(GlobalMarker.NativeNavigationBuiltUi)
        // Building is set before the suspending load, so callers that arrive during the load
        // return early. If uiLoader.buildUi throws, the state stays Building and the end marker is
        // not recorded.
        uiState = UiState.Building
        uiLoader.buildUi(firstUrl)
        uiState = UiState.Built
        end(GlobalMarker.NativeNavigationBuiltUi) {
            setEventAttributes(buildEventAttr())
        }
    }

    //called in background coroutineScope
    suspend fun onUserSwitched() {
        // userSwitchChange runs concurrently on every nav context, and awaitAll waits for all of
        // them, rethrowing a failure. The tab is reset only if the UI was already built.
        withContext(BackgroundScope.coroutineContext) {
            mark(GlobalMarker.NativeNavigationReloadUi)
            navContextManager
                .map {
                    BackgroundScope.async {
                        it.userSwitchChange()
                    }

                }.awaitAll()
            if (uiState == UiState.Built) {
                tabNavigator2.resetTab()
            }
        }
    }

    /**
     * Resets the tab without checking uiState.
     */
    suspend fun reloadUrl() {
        tabNavigator2.resetTab()
    }

    //called in background coroutineScope
    suspend fun refreshNotifications() {
        withContext(BackgroundScope.coroutineContext)  {
            // Nothing is refreshed unless the user is logged in. Nav contexts are then refreshed
            // one after another.
            if (userManager.authState != AuthState.IsLoggedIn) {
                return@withContext
            }
            GlobalServices.logger.i("Refreshing notification tray icon")
            navContextManager.forEach {
                it.refreshNotifications()
            }
        }
    }

    private fun refreshIfNeededAndBuildUi(deepLink: DeepLink?) {
        // The job is launched and not awaited. The session refresh finishes before the UI is built
        // and the link is routed, and the notification refresh runs last.
        BackgroundScope.launch {
            mark(GlobalMarker.SessionRefreshMayStart) {
                setEventAttributes(buildEventAttr())
            }
            GlobalServices.refreshWithSecurity(userManager)
            onBuildUi(deepLink)
            refreshNotifications()
        }
    }

    suspend fun refreshBackgroundTabs() {
        tabNavigator2.refreshBackgroundTabs()
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * for example when onCreate never ran, so the exception is ignored.
     */
    fun onDestroy() {
        try {
            activity.unregisterReceiver(updateTabsReceiver)
        } catch (e: IllegalArgumentException) {
            //fine
        }
    }

    fun onCreate() {
        // The link is only stored here, and onResume acts on it.
        entryStateManager.moveToNextState(GlobalServices.deepLinkManager.parse(activity.intent))
        // A broadcast from inside the app with this action triggers a background tab refresh through
        // UpdateTabsReceiver.
        val updateTabsFilter = IntentFilter("com.obnerex.community.navigation.updatebackgroundtabs")
        // RECEIVER_NOT_EXPORTED stops other apps from sending this action to the receiver.
        ContextCompat.registerReceiver(activity, updateTabsReceiver, updateTabsFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Background tabs get one refresh at creation, without waiting for a broadcast.
        activity.launch {
            refreshBackgroundTabs()
        }
    }

    internal fun onStart() {
        tabNavigator2.onStart()
        // Returning true keeps the tapped item shown as selected.
        activity.binding.bottomNavigation.setOnItemSelectedListener {
            val isMoreTab = isMoreTab(it)
            tabNavigator2.selectTab(it.itemId, isMoreTab)
            true
        }
        activity.binding.bottomNavigation.setOnItemReselectedListener {
            tabNavigator2.reselectTab(isMoreTab(it))
        }
    }

    fun onResume() {
        // Whatever EntryStateManager yields on this resume starts the refresh, build and routing
        // job.
        entryStateManager.consume {
            refreshIfNeededAndBuildUi(it)
        }
    }

    internal fun onNewIntent(intent: Intent?) {
        // TabNavigator2 sees the raw intent first. The parsed link waits for the next onResume.
        tabNavigator2.onNewIntent(intent)
        entryStateManager.moveToNextState(GlobalServices.deepLinkManager.parse(intent))
    }

    /**
     * The URI is wrapped as a Source.Unknown link. Before the build, a within-app URI becomes the
     * first page, and after the build it goes through showWithinApp.
     */
    fun show(uri: URI) {
        refreshIfNeededAndBuildUi(GlobalServices.deepLinkManager.create(uri.toString(), Source.Unknown))
    }
    internal fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Each nav context must have a Cordova engine, otherwise reading its cordovaInterface
        // throws. All contexts restore from the same bundle.
        navContextManager.forEach { navContext ->
            navContext.cordovaInterface.value.restoreInstanceState(savedInstanceState)
        }
    }

    /**
     * Every nav context writes into the same outState, which onRestoreInstanceState hands back to
     * each of them.
     */
    internal fun onSaveInstanceState(outState: Bundle) {
        navContextManager.forEach { navContext ->
            navContext.cordovaInterface.value.onSaveInstanceState(outState)
        }
    }

    internal suspend fun onRequestPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the current nav context receives permission results.
        navContextManager.getCurrent().cordovaInterface.value.onRequestPermissionResult(
            requestCode,
            permissions,
            grantResults)
    }

    internal fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // Contexts are asked in turn, and the first one that reports the result as handled stops
        // the loop, so later contexts never see it.
        navContextManager.forEach { navContext ->
            val wasHandled = navContext.cordovaInterface.value
                .onActivityResult(requestCode, resultCode, intent)
            if (wasHandled) {
                return true
            }
        }
        return false
    }

    /**
     * This and every CurrentNavDelegate override below pass straight to navContextManager, so they
     * act on its current nav context and ignore uiState.
     */
    override suspend fun awaitBootstrapped(): String? {
        return navContextManager.awaitBootstrapped()
    }

    override suspend fun awaitJSReady() {
        return navContextManager.awaitJSReady()
    }

    override suspend fun evaluateJavaScript(javaScript: String): EvaluationResult {
        return navContextManager.evaluateJavaScript(javaScript)
    }

    override suspend fun evaluatePromise(promiseJavaScript: String): PromiseResult {
        return navContextManager.evaluatePromise(promiseJavaScript)
    }

    override suspend fun getInternalBridgeJsInterface(): InternalBridgeJsInterface {
        return navContextManager.getInternalBridgeJsInterface()
    }

    override suspend fun getJavascriptEvaluator(): JavascriptEvaluator {
        return navContextManager.getJavascriptEvaluator()
    }

    override suspend fun getJsInterfaceManager(): JsInterfaceManager {
        return navContextManager.getJsInterfaceManager()
    }

    override suspend fun getWebChromeClient(): FileChooserProvider {
        return navContextManager.getWebChromeClient()
    }

    override suspend fun getWebView(): WebView {
        return navContextManager.getWebView()
    }

    override fun isReady(): Boolean {
        return navContextManager.isReady()
    }

    override suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult {
        return navContextManager.loadUrl(mode)
    }

    override suspend fun openRecord(pageRef: String, startPage: URI): OpenRecordResult {
        return navContextManager.openRecord(pageRef, startPage)
    }

    override suspend fun reset() {
        return navContextManager.reset()
    }
}
