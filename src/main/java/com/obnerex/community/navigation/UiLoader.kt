/*
 * Builds the navigation UI from the first page the user opens. UiLoader creates a NavContext for
 * the first URL, loads it and passes the page's bootstrap data to parsePayload. With no payload,
 * that context is frozen alone and shown as a single web view. Otherwise each menu item gets a
 * context, the first context is reused where a tab matches, and all of them are frozen before the
 * presenter draws the tabs. EntryStateManager holds the entry of the latest intent for one use.
 */
package com.obnerex.community.navigation

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.deeplink.DeepLink
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.service.CommunityUserManager
import java.net.URI

/**
 * How the navigation contexts are laid out: one web view, or tabs plus an overflow context.
 */
sealed class Experience {
    object SingleContext : Experience()
    /**
     * Used for the layout with tabs plus an overflow context.
     */
    data class OverflowSupported(val overflowIdx: Int) : Experience()
}

enum class UiState { NotBuilt, Building, Built }

enum class BackMode { BackShowsNavigation, BackExits }

/**
 * Keeps the entry (deep link, or none) of the latest intent until it is consumed once.
 */
class EntryStateManager {
    /**
     * Null means nothing is pending; a Lazy that holds null means an entry without a deep link, so
     * the two cases stay apart.
     */
    private var entry: Lazy<DeepLink?>? = null

    fun moveToNextState(deepLink: DeepLink?) {
        // A new intent replaces any entry that was not consumed.
        entry = lazyOf(deepLink)
    }

    fun consume(block: (DeepLink?) -> Unit) {
        entry?.let {
            // The entry is cleared before block runs, so each moveToNextState is consumed at most
            // once, even if block calls consume again.
            entry = null
            block(it.value)
        }
    }
}

interface NavContextCreator {
    suspend fun create(location: URI): NavContext
}

interface UiLoaderPresenter {
    suspend fun onBuildSingleWebViewExperience(first: NavContext)
    suspend fun onBuildNativeNavigationExperience(candidates: FreezeCandidates, firstUrl: URI, branding: NavBranding)
}

/**
 * A menu item with the navigation context that shows it.
 */
class FreezeCandidate(val menuItem: MenuItem, val navContext: NavContext, val shouldPreload: Boolean)

/**
 * Iteration visits only the menu candidates; the overflow context is kept apart.
 */
class FreezeCandidates(val candidates: List<FreezeCandidate>, val overflow: NavContext) :
    Iterable<FreezeCandidate> by candidates

/**
 * LoadUrlMode.Location leaves a context that is already loaded as it is.
 */
suspend fun preloadCandidate(candidate: FreezeCandidate) {
    candidate.navContext.loadUrl(LoadUrlMode.Location)
}

/**
 * After a user switch every page loads again for the new user.
 */
suspend fun NavContext.userSwitchChange() = reset()

/**
 * Builds the UI from the first page: its native navigation json gives the tabs; without one the
 * page stays a single web view.
 */
internal class UiLoader(
    private val activity: CommunitiesWebviewActivity,
    private val userManager: CommunityUserManager,
    private val navContextCreator: NavContextCreator,
    markerScope: MarkerScope<GlobalMarker>,
    private val navContextManager: NavContextManager,
    private val tabNavigator2: TabNavigator2,
    private val urlMatcher: UrlMatcher,
) : MarkerScope<GlobalMarker> by markerScope {
    // Built from the same marker scope that UiLoader delegates to, so both record into one scope.
    private val presenter: UiLoaderPresenter = NavUiLoaderPresenter(activity, tabNavigator2, markerScope)

    suspend fun buildUi(firstUrl: URI) {
        mark(GlobalMarker.NativeNavigationLoading)
        val first = navContextCreator.create(firstUrl)
        // Any result other than LoadedUrl, such as AuthRequired, passes null to parsePayload.
        val payload = parsePayload((first.loadUrl(LoadUrlMode.Location) as? LoadUrlResult.LoadedUrl)?.bootstrapData)
        if (payload == null) {
            // Without tabs the first context is the only one frozen.
            navContextManager.freeze(first)
            presenter.onBuildSingleWebViewExperience(first)
        } else {
            mark(GlobalMarker.NativeNavigationJsonParsed)
            // The first page serves the tab it belongs to, or else the overflow.
            val firstIdx = payload.menuItems.indexOfFirst { urlMatcher.isMatch(it.targetUrl, firstUrl) }
            // Only the matching item reuses the first context, which is already loaded, so it is
            // not preloaded; every other item gets a new context marked for preload.
            val candidates = payload.menuItems.mapIndexed { idx, item ->
                if (idx == firstIdx) FreezeCandidate(item, first, false)
                else FreezeCandidate(item, navContextCreator.create(item.targetUrl), true)
            }
            // With a match, first belongs to a tab, so the overflow gets its own context at
            // firstUrl. Without a match, first itself becomes the overflow, so no page is shown
            // twice.
            val overflow = if (firstIdx == -1) first else navContextCreator.create(firstUrl)
            // Tab contexts and the overflow are frozen together before the presenter gets them.
            navContextManager.freeze(candidates.map { it.navContext }, overflow)
            presenter.onBuildNativeNavigationExperience(FreezeCandidates(candidates, overflow), firstUrl, payload.branding)
        }
        // Recorded on both paths, after the presenter has built the UI.
        mark(GlobalMarker.NativeNavigationExperience) { setEventAttributes(buildEventAttr(userManager)) }
    }
}
