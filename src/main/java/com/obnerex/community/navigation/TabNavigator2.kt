/*
 * Drives tab switching for the webview activity. Bottom-navigation and more-menu taps come in
 * through selectTab and reselectTab and pick a navigation context by index, and toggleUi then
 * shows only that context's WebView along with the matching toolbar or bottom bar. The current
 * index lives in navContextManager; the setter here also remembers the index left behind, which
 * onBack uses to step back. URL loads run on BackgroundScope and report auth state to the
 * activity's view model, while view changes run on AppScope's context. onStart wires the toolbar's
 * back button and picks the back mode from the launching intent, and onNewIntent picks it again.
 */
package com.obnerex.community.navigation

import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.compat.IntentCompat
import com.obnerex.community.coroutine.PrioritizedLatestFlow
import com.obnerex.community.deeplink.Source
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.collect
import org.json.JSONObject

/**
 * GONE removes the view from layout rather than only hiding it; toggleWebViews uses it for every
 * tab not shown.
 */
internal fun WebView.hide() {
  visibility = View.GONE
}

internal fun WebView.show() {
  visibility = View.VISIBLE
}


class TabNavigator2(
    private val activity: CommunitiesWebviewActivity,
    internal val navContextManager: NavContextManager,
    private val urlMatcher: UrlMatcher,
    markerScope: MarkerScope<GlobalMarker>,
) :
    CoroutineScope by activity,
    MarkerScope<GlobalMarker> by markerScope {

    /**
     * Null until the first index change, and onBack does nothing while it is null.
     */
    private var previousIdx: Int? = null

    /**
     * Writing here records the index being left, so switching from tab 0 to tab 2 leaves
     * previousIdx = 0 and currentIdx = 2.
     */
    private var currentIdx: Int
        get() = navContextManager.currentIdx
        set(value) {
            previousIdx = navContextManager.currentIdx
            navContextManager.currentIdx = value
        }
    private val loadingIndicatorFlow = PrioritizedLatestFlow<Int>()

    private var backMode: BackMode = BackMode.BackShowsNavigation

    init {
        // Shows the loading indicator until the tab's JS bridge is ready, giving up after 30 seconds.
        BackgroundScope.launch {
            loadingIndicatorFlow.prioritizeLatest { idx ->
                val context = navContextManager.elementAt(idx)
                context.engine.jsEvaluator.showLoadingIndicator()

                try {
                    withTimeout(TimeUnit.SECONDS.toMillis(30)) {
                        context.engine.internalBridgeJsInterface.awaitJSReady()
                    }
                } catch (e: TimeoutCancellationException) {
                    // The timeout is caught here so that hideLoadingIndicator below still runs and
                    // the indicator isn't left on screen.
                    GlobalServices.logger.w("AwaitJSReady callback timeout. NavIdx: $idx")
                }

                context.engine.jsEvaluator.hideLoadingIndicator()
            }.collect()
        }
    }

    internal fun onStart() {
        // The toolbar's navigation button calls onBack on the activity's scope; back mode then
        // comes from the intent that started the activity, and the more menu starts hidden.
        activity.setSupportActionBar(activity.binding.toolbar)
        activity.binding.toolbar.setNavigationOnClickListener {
            launch {
                onBack()
            }
        }
        setBackMode(activity.intent)
        hideMoreTabMenu()
    }

    internal fun onNewIntent(intent: Intent?) {
        setBackMode(intent)
    }

    /**
     * Passes shouldSelect = false, so tapping a bottom item doesn't set the selected item again.
     */
    fun selectTab(idx: Int, isMoreTab: Boolean) {
        launch {
            if (isMoreTab) {
                showMoreTabMenu()
            } else {
                hideMoreTabMenu()
                showTab(idx, false)
            }
        }
    }

    /**
     * Reselecting a normal tab reloads its home page through homeTab instead of switching tabs.
     */
    fun reselectTab(isMoreTab: Boolean) {
        launch {
            if (isMoreTab) {
                showMoreTabMenu()
            } else {
                homeTab()
            }
        }
    }

    suspend fun showTab(uri: URI) {
        showTab(urlMatcher.indexOf(uri))
    }

    /**
     * Runs on AppScope's context because it changes views; the index is stored first so that
     * toggleUi and later loads see the new tab.
     */
    suspend fun showTab(idx: Int, shouldSelect: Boolean = true) = withContext(AppScope.coroutineContext) {
        currentIdx = idx

        if (shouldSelect) {
            activity.binding.bottomNavigation.selectedItemId = idx
        }

        toggleUi(idx)
        mark(GlobalMarker.NativeNavigationSelectedTab) {
            attributes(JSONObject().put("tabIdx", idx))
        }
    }

    /**
     * INVISIBLE keeps the webview collection's layout space while the menu is shown.
     */
    internal fun showMoreTabMenu() {
        activity.binding.navigationMoreLayout.visibility = View.VISIBLE
        activity.binding.webViewCollection.visibility = View.INVISIBLE
    }

    fun hideMoreTabMenu() {
        activity.binding.navigationMoreLayout.visibility = View.GONE
        activity.binding.webViewCollection.visibility = View.VISIBLE
    }

    /**
     * Only queues the index; the collector started in init does the showing and hiding.
     */
    fun showLoadingView(idx: Int) {
        loadingIndicatorFlow.tryEmit(idx)
    }

    /**
     * Single-context setups open the record in tab 0 and others in the overflow tab; URI(...)
     * throws URISyntaxException if unauthenticatedStartPage is malformed.
     */
    suspend fun openRecord(pageRef: String) {
        showTab(navContextManager.experience.let {
            when (it) {
                Experience.SingleContext -> 0
                is Experience.OverflowSupported -> it.overflowIdx
            }
        })
        navContextManager.openRecord(
            pageRef,
            URI(activity.unauthenticatedStartPage)
        )
    }

    /**
     * The four wrappers differ only in LoadUrlMode, and each load targets whichever context is
     * current when its coroutine starts.
     */
    fun loadTab() {
        loadUrl(LoadUrlMode.Location)
    }

    fun resetTab() {
        loadUrl(LoadUrlMode.ForceLocation)
    }

    fun homeTab() {
        loadUrl(LoadUrlMode.Home)
    }

    fun forceTab(url: URI) {
        loadUrl(LoadUrlMode.Force(url))
    }

    suspend fun refreshBackgroundTabs() = withContext(BackgroundScope.coroutineContext) {
        GlobalServices.logger.i("Refreshing background tabs")
        // Captured once, so a tab switch during the refresh doesn't change which tab is skipped.
        val currentIdxAtStart = currentIdx

        navContextManager.mapIndexed { i, context ->
            val url = withContext(AppScope.coroutineContext) {
                context.engine.webView.url
            } ?: ""

            if (i != currentIdxAtStart && url.isNotEmpty()) {
                context.loadUrl(LoadUrlMode.Force(URI(url)))
            }
        }
    }

    /**
     * Coroutines started with launch here, such as those in selectTab and in onStart's click
     * handler, run in the activity's context.
     */
    override val coroutineContext: CoroutineContext
        get() = activity.coroutineContext

    private fun loadUrl(mode: LoadUrlMode) {
        BackgroundScope.launch {
            // If the user switches tabs before loadUrl returns, the result belongs to a tab no
            // longer shown, so the auth flag is left alone.
            val idxAtStart = currentIdx
            val result = navContextManager.getCurrent().loadUrl(mode)

            if (idxAtStart == currentIdx) {
                // Posts true only for AuthRequired; postValue lets this background coroutine
                // update the LiveData.
                if (result == LoadUrlResult.AuthRequired) {
                    activity.viewModel.isTabAuthenticated.postValue(true)
                } else {
                    activity.viewModel.isTabAuthenticated.postValue(false)
                }
            }
        }
    }


    private fun toggleUi(showIdx: Int) {
        when (val experience = navContextManager.experience) {
            is Experience.OverflowSupported -> {
                // The overflow tab gets the toolbar with its up button in place of the bottom bar,
                // and any other tab gets the bottom bar with the toolbar hidden.
                if (experience.overflowIdx == showIdx) {
                    initOverflow()
                    activity.binding.toolbar.visibility = View.VISIBLE
                    activity.binding.bottomNavigation.visibility = View.GONE
                    toggleWebViews { it == experience.overflowIdx }
                } else {
                    activity.binding.toolbar.visibility = View.GONE
                    activity.binding.bottomNavigation.visibility = View.VISIBLE
                    toggleWebViews { it == showIdx }
                }
            }
            // A single context has no bottom bar, and toolbar visibility is left as it was.
            Experience.SingleContext -> {
                activity.binding.bottomNavigation.visibility = View.GONE
                toggleWebViews { it == showIdx }
            }
        }
    }

    private fun initOverflow() {
        activity.supportActionBar?.apply {
            // A blank title plus an up arrow; the click listener set in onStart turns that arrow
            // into onBack.
            title = ""
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    /**
     * Exactly the contexts whose index passes the predicate are shown, so an equality predicate
     * leaves one WebView visible.
     */
    private fun toggleWebViews(predicate: (idx: Int) -> Boolean) {
        navContextManager.forEachIndexed { idx, context ->
            if (predicate(idx)) {
                context.engine.webView.show()
            } else {
                context.engine.webView.hide()
            }
        }
    }

    /**
     * A null intent, a launcher MAIN intent or a deep link from a notification keeps back inside
     * the tabs, and any other intent makes back leave.
     */
    private fun setBackMode(intent: Intent?) {
        backMode =
            if (
                intent == null ||
                intent.action == Intent.ACTION_MAIN ||
                IntentCompat.from(intent).getParcelableExtra(
                    "deepLinkSource",
                    Source::class.java,
                ) == Source.Notification
            ) {
                BackMode.BackShowsNavigation
            } else {
                BackMode.BackExits
            }
    }

    @Deprecated("Deprecated in Java")
    internal suspend fun onBack() {
        when (backMode) {
            BackMode.BackShowsNavigation -> {
                // Going back goes through the setter, so the indices swap: with current 2 and
                // previous 0, back shows 0 and sets previous to 2, and a second back returns to 2.
                // The bottom bar selection isn't changed here.
                previousIdx?.also { previousIdx ->
                    mark(GlobalMarker.NativeNavigationOverflowWentBack)
                    currentIdx = previousIdx
                    toggleUi(currentIdx)
                }
            }
            BackMode.BackExits -> {
                mark(GlobalMarker.NativeNavigationOverflowExitedApp)
                // Hands back to the activity's own back handling.
                activity.onBackPressed()
            }
        }
    }
}
