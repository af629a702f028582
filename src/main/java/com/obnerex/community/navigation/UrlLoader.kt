/*
 * Contracts for loading pages into a navigation context's web view. A request is either a page URL
 * or a record reference with a start page. WebViewUrlLoader.load turns a request into web-view
 * calls and then suspends on a UrlLoaderCallback until the page reports it is bootstrapped.
 * UrlMatcher compares URLs; UiLoader uses it to match the first page to a tab.
 */
package com.obnerex.community.navigation

import java.net.URI

/**
 * Loads a community url or record page and reports the [UrlLoaderState].
 */
interface UrlLoader {
    suspend fun loadUrl(url: URI?): UrlLoaderState
    suspend fun openRecord(pageRef: String, startPage: URI): UrlLoaderState
    suspend fun reset()
}

sealed class UrlLoaderState {
    object NeverLoaded : UrlLoaderState()
    object NotLoaded : UrlLoaderState()
    object Loading : UrlLoaderState()
    object Loaded : UrlLoaderState()
}

sealed class LoadRequest {
    data class PageUrl(val url: URI) : LoadRequest()
    data class PageRef(val pageRef: String, val startPage: URI) : LoadRequest()
}

interface LoadRequestHandler {
    /**
     * Loads [request] and returns once the page is loaded.
     */
    suspend fun load(request: LoadRequest): UrlLoaderState.Loaded
}

/**
 * Turns a url into a frontdoor url when the user must be authenticated for it.
 */
interface FrontDoorManager {
    suspend fun frontDoorIfNeeded(url: URI): URI
}

/**
 * Waits for the signals a loading page sends back.
 */
interface UrlLoaderAwaitLoadedCallback {
    /**
     * Suspends until the page is bootstrapped and returns its native navigation json, if any.
     */
    suspend fun awaitBootstrapped(): String?
    suspend fun awaitJSReady()
}

interface UrlLoaderCallback : UrlLoaderAwaitLoadedCallback {
    /**
     * Forgets the signals of the previous page.
     */
    suspend fun reset()
}

/**
 * Loads urls and record pages into a web view.
 */
interface WebViewUrlLoader {
    suspend fun loadUrl(url: URI)
    suspend fun openRecord(pageRef: String)

    /**
     * Loads [request] and suspends until [callback] reports the page bootstrapped; a record page
     * opens once its start page is ready.
     */
    suspend fun load(request: LoadRequest, callback: UrlLoaderCallback): UrlLoaderState.Loaded {
        // The when covers both LoadRequest subclasses, so a new kind of request will not compile
        // until it is handled here.
        when (request) {
            is LoadRequest.PageUrl -> loadUrl(request.url)
            is LoadRequest.PageRef -> {
                loadUrl(request.startPage)
                // openRecord is sent only after the start page reports it is JS ready.
                callback.awaitJSReady()
                openRecord(request.pageRef)
            }
        }
        // Both kinds of request wait here; the returned json is dropped, because this method
        // reports only Loaded.
        callback.awaitBootstrapped()
        return UrlLoaderState.Loaded
    }
}

/**
 * Matches urls against the navigation contexts.
 */
interface UrlMatcher {
    fun isMatch(first: URI, second: URI): Boolean
    fun indexOf(url: URI): Int
}
