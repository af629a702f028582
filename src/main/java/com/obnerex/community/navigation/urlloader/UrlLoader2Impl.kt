/*
 * Loads a web app URL into a web view and opens records, and tracks the outcome of each in its own
 * state flow. The public loadUrl looks at the stored result and the requested mode to decide
 * whether to start a real load or return what it already has. A real load resolves a front-door
 * URL, hands it to the web view loader, then waits for an auth-required signal or bootstrap data,
 * all under one timeout. openRecord runs loadRecord under the same timeout. Both go through
 * withMarkers, which starts and ends two global markers around the work.
 */
package com.obnerex.community.navigation.urlloader

import com.obnerex.community.activity.SPLASH_TIMING
import com.obnerex.community.ailtn.AiltnEventAttributes
import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.navigation.FrontDoorManager
import com.obnerex.community.navigation.UrlLoaderCallback
import com.obnerex.community.navigation.WebViewUrlLoader
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.uri.withoutQueryParams
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * [UrlLoader2] Implementation
 *
 */
class UrlLoader2Impl @Suppress("LongParameterList") constructor(
    private val getCurrentUrl: () -> URI?,
    private val location: URI?,
    internal val frontDoorManager: FrontDoorManager,
    private val markerScope: MarkerScope<GlobalMarker>,
    internal val webViewUrlLoader: WebViewUrlLoader,
    internal val authRequiredCallback: AuthRequiredCallback,
    internal val urlLoaderCallback: UrlLoaderCallback,
    private val awaitLoadedTimeoutMs: Long = SPLASH_TIMING.cumulativeTimeoutMs,
) : UrlLoader2, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Starts as NotLoaded, becomes Loading while a real load runs, and holds the final result
     * written by the public loadUrl; loadedUrl reads its latest value.
     */
    private val loadUrlResult = MutableStateFlow<LoadUrlResult>(LoadUrlResult.UrlNotLoaded.NotLoaded)
    /**
     * Holds Opening during an openRecord call and its outcome afterwards; reset returns it to
     * NotOpened.
     */
    private val openRecordResult = MutableStateFlow<OpenRecordResult>(OpenRecordResult.RecordNotOpened.NotOpened)

    internal fun loadedUrl(): LoadUrlResult = loadUrlResult.value

    /**
     * Branch order matters: a load in progress or an AuthRequired state wins over every mode,
     * Force included. For example, with state Loading and mode Force the result is Loading, so no
     * second load starts.
     */
    override suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult = withContext(BackgroundScope.coroutineContext) {
        val currentState = loadUrlResult.value
        return@withContext when {
            currentState is LoadUrlResult.UrlNotLoaded.Loading -> LoadUrlResult.UrlNotLoaded.Loading
            currentState is LoadUrlResult.AuthRequired -> LoadUrlResult.AuthRequired
            mode is LoadUrlMode.Force -> loadUrl(mode.url)
            // Location loads only from NotLoaded; once anything is stored, that result is returned
            // unchanged, and a null location also returns the current state.
            mode == LoadUrlMode.Location -> if (location == null) {
                if (currentState is LoadUrlResult.UrlNotLoaded.NotLoaded)
                    LoadUrlResult.UrlNotLoaded.NotLoaded
                else
                    currentState
            } else if (currentState is LoadUrlResult.UrlNotLoaded.NotLoaded) {
                loadUrl(location)
            } else {
                currentState
            }
            // ForceLocation reloads even after a successful load; with a null location it reports
            // NotLoaded, and the also below overwrites any earlier LoadedUrl.
            mode == LoadUrlMode.ForceLocation -> if (location == null) {
                LoadUrlResult.UrlNotLoaded.NotLoaded
            } else {
                loadUrl(location)
            }
            mode == LoadUrlMode.Home -> when {
                currentState == LoadUrlResult.AuthRequired -> LoadUrlResult.AuthRequired
                // Home reloads location when nothing is loaded yet or isCurrentUrlHome says the
                // web view is elsewhere.
                currentState is LoadUrlResult.UrlNotLoaded.NotLoaded || !isCurrentUrlHome() -> {
                    if (location == null) {
                        LoadUrlResult.UrlNotLoaded.NotLoaded
                    } else {
                        loadUrl(location)
                    }
                }
                // Already on the loaded home page: the loaded result is kept.
                else -> currentState
            }
            else -> throw NoWhenBranchMatchedException()
        }.also { loadUrlResult.value = it }
    }

    /**
     * Sets Loading before any awaiting, so concurrent public calls see it. Any throwable inside
     * the timeout, including the timeout itself, becomes NotLoaded with an error event built from
     * that throwable.
     */
    private suspend fun loadUrl(url: URI): LoadUrlResult = withMarkers {
        lateinit var result: Pair<LoadUrlResult, AiltnEventAttributes>
        loadUrlResult.value = LoadUrlResult.UrlNotLoaded.Loading
        try {
            withTimeout(awaitLoadedTimeoutMs) {
                urlLoaderCallback.reset()
                val frontDoorUrl = frontDoorManager.frontDoorIfNeeded(url)
                webViewUrlLoader.loadUrl(frontDoorUrl)
                // Auth is checked first, and bootstrap data is awaited only when auth is not
                // required; the stored URL is the front-door URL, not the one passed in.
                result = if (authRequiredCallback.awaitIsAuthRequired()) {
                    LoadUrlResult.AuthRequired to LoadingEvent.AuthRequiredEvent.buildEventAttributes()
                } else {
                    val bootstrapData = urlLoaderCallback.awaitBootstrapped()
                    LoadUrlResult.LoadedUrl(frontDoorUrl, bootstrapData) to LoadingEvent.SuccessEvent.buildEventAttributes()
                }
            }
        } catch (t: Throwable) {
            result = LoadUrlResult.UrlNotLoaded.NotLoaded to LoadingEvent.ExceptionEvent(t).buildEventAttributes()
        }
        return@withMarkers result
    }

    /**
     * Unlike loadUrl, this method writes its own final state to openRecordResult, because no
     * caller does it.
     */
    override suspend fun openRecord(pageRef: String, startPage: URI): OpenRecordResult = withMarkers {
        lateinit var result: Pair<OpenRecordResult, AiltnEventAttributes>
        openRecordResult.value = OpenRecordResult.RecordNotOpened.Opening
        try {
            withTimeout(awaitLoadedTimeoutMs) {
                result = loadRecord(startPage, pageRef)
            }
        } catch (t: Throwable) {
            result = OpenRecordResult.RecordNotOpened.NotOpened to LoadingEvent.ExceptionEvent(t).buildEventAttributes()
        }
        openRecordResult.value = result.first
        return@withMarkers result
    }

    /**
     * Clearing both states means the next Location or Home call starts a fresh load.
     */
    override suspend fun reset() {
        mark(GlobalMarker.UrlLoaderReset)
        loadUrlResult.value = LoadUrlResult.UrlNotLoaded.NotLoaded
        openRecordResult.value = OpenRecordResult.RecordNotOpened.NotOpened
        urlLoaderCallback.reset()
    }

    /**
     * Both markers are always ended, even when block throws, and the throwable is rethrown
     * afterwards. If block threw, element is null and the markers end without attributes.
     */
    private suspend fun <R : Any, T : Pair<R, AiltnEventAttributes>> withMarkers(block: suspend () -> T): R =
        withContext(AppScope.coroutineContext) {
            var element: T? = null
            var t: Throwable? = null
            try {
                start(GlobalMarker.WebAppLoaded)
                start(GlobalMarker.CommunityLoad)
                block().also { element = it }
            } catch (ex: Throwable) {
                t = ex
            }

            if (element?.second?.isError == true) {
                endError(GlobalMarker.WebAppLoaded) { setEventAttributes(element?.second!!) }
                endError(GlobalMarker.CommunityLoad) { setEventAttributes(element?.second!!) }
            } else {
                end(GlobalMarker.WebAppLoaded) { element?.second?.let { setEventAttributes(it) } }
                end(GlobalMarker.CommunityLoad) { element?.second?.let { setEventAttributes(it) } }
            }

            if (t != null) throw t

            // The assertion holds because this line is reached only when block returned a pair.
            element?.first!!
        }

    /**
     * Both sides go through withoutQueryParams before comparing, and when both URLs are null the
     * result is true.
     */
    private suspend fun isCurrentUrlHome(): Boolean = withContext(AppScope.coroutineContext) {
        getCurrentUrl()?.withoutQueryParams == location?.withoutQueryParams
    }

    internal sealed class LoadingEvent {
        object SuccessEvent : LoadingEvent()
        object AuthRequiredEvent : LoadingEvent()
        class ExceptionEvent(val t: Throwable) : LoadingEvent()
    }

    /**
     * Success gives plain attributes, while auth-required and exception events give error
     * attributes; an exception message may be null.
     */
    private fun LoadingEvent.buildEventAttributes(): AiltnEventAttributes = when (this) {
        is LoadingEvent.SuccessEvent -> buildEventAttr()
        is LoadingEvent.AuthRequiredEvent -> buildErrorEvent("Authentication Required")
        is LoadingEvent.ExceptionEvent -> buildErrorEvent(t.message)
    }
}
