/*
 * Loads community pages into a web view and tracks one shared load state, with timing markers
 * around each load. Both loadUrl and openRecord pass their target through the front door manager
 * and then into load. load refuses to start while another load is running. Otherwise it resets the
 * callback and waits, under a timeout, for the request handler's result. A load that gets as far
 * as starting its markers ends them in finally. reset returns the state to NeverLoaded, so a later
 * loadUrl with no url loads location again.
 */
package com.obnerex.community.navigation

import com.obnerex.community.activity.SPLASH_TIMING
import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarker.CommunityLoad
import com.obnerex.community.marker.GlobalMarker.UrlLoaderAlreadyLoading
import com.obnerex.community.marker.GlobalMarker.UrlLoaderComplete
import com.obnerex.community.marker.GlobalMarker.UrlLoaderLoading
import com.obnerex.community.marker.GlobalMarker.UrlLoaderReset
import com.obnerex.community.marker.GlobalMarker.WebAppLoaded
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.scopes.BackgroundScope
import java.net.URI
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class CommunityUrlLoader(
    val location: URI?,
    private val frontDoorManager: FrontDoorManager,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val webViewUrlLoader: WebViewUrlLoader,
    private val callback: UrlLoaderCallback,
    private val awaitLoadedTimeoutMs: Long = SPLASH_TIMING.cumulativeTimeoutMs,
    private val requestHandler: LoadRequestHandler = CommunityLoadRequestHandler(webViewUrlLoader, callback),
) : UrlLoader, MarkerScope<GlobalMarker> by markerScope {
    /**
     * Starts as NeverLoaded. While a load runs it is Loading, which blocks other loads. After a
     * load it holds the handler's result, or NotLoaded on timeout or failure.
     */
    private var state: UrlLoaderState = UrlLoaderState.NeverLoaded

    /**
     * Loads the provided [url] when one is given. Otherwise loads [location],
     * but only if nothing has been loaded yet or the last load failed.
     *
     * @param url Community url to load
     * @return the state of the load
     */
    override suspend fun loadUrl(url: URI?): UrlLoaderState = withContext(BackgroundScope.coroutineContext) {
        when {
            url != null -> {
                val startUrl = frontDoorManager.frontDoorIfNeeded(url)
                load(LoadRequest.PageUrl(startUrl))
            }

            // With neither a url nor a location, nothing loads and the caller gets NotLoaded.
            location == null -> state = UrlLoaderState.NotLoaded

            // If the state is Loading or any other state, location is not loaded again and the
            // current state is returned unchanged.
            state == UrlLoaderState.NeverLoaded || state == UrlLoaderState.NotLoaded -> {
                val startUrl = frontDoorManager.frontDoorIfNeeded(location)
                load(LoadRequest.PageUrl(startUrl))
            }
        }

        state
    }

    /**
     * A PageRef request skips the location and state checks in loadUrl and goes straight to load.
     */
    override suspend fun openRecord(pageRef: String, startPage: URI): UrlLoaderState {
        val request = LoadRequest.PageRef(pageRef, frontDoorManager.frontDoorIfNeeded(startPage))
        return load(request)
    }

    private suspend fun load(request: LoadRequest): UrlLoaderState {
        // A second request while one is running returns Loading at once. It does not touch the
        // callback, start markers or run the handler.
        if (state == UrlLoaderState.Loading) {
            markWarn(UrlLoaderAlreadyLoading)
            return state
        }
        try {
            mark(UrlLoaderLoading) { setEventAttributes(buildEventAttr()) }
            start(WebAppLoaded)
            start(CommunityLoad)
            callback.reset()
            state = UrlLoaderState.Loading
            // If the handler takes longer than awaitLoadedTimeoutMs, it is cancelled and
            // TimeoutCancellationException is caught below.
            state = withTimeout(awaitLoadedTimeoutMs) {
                requestHandler.load(request)
            }
            mark(UrlLoaderComplete)
        } catch (e: TimeoutCancellationException) {
            markError(UrlLoaderLoading) { setEventAttributes(buildErrorEvent(e)) }
            state = UrlLoaderState.NotLoaded
        } finally {
            // A load that failed or was cancelled is not loading any more, so a later load runs.
            if (state == UrlLoaderState.Loading) state = UrlLoaderState.NotLoaded
            // Runs however the load ended, closing the markers started above.
            withContext(NonCancellable) {
                end(WebAppLoaded) { setEventAttributes(buildEventAttr()) }
                end(CommunityLoad) { setEventAttributes(buildEventAttr()) }
            }
        }
        return state
    }

    /**
     * Clearing the state lets the next loadUrl(null) load location again.
     */
    override suspend fun reset() {
        mark(UrlLoaderReset)
        state = UrlLoaderState.NeverLoaded
        callback.reset()
    }
}
