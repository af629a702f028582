package com.obnerex.community.navigation

import com.obnerex.community.scopes.BackgroundScope
import kotlinx.coroutines.withContext

/**
 * A class whose [load] method loads a load request in a background thread.
 *
 */
class CommunityLoadRequestHandler(
    internal val webViewUrlLoader: WebViewUrlLoader,
    internal val urlLoaderCallback: UrlLoaderCallback,
) : LoadRequestHandler {

    /**
     * See [LoadRequestHandler.load].
     */
    override suspend fun load(request: LoadRequest): UrlLoaderState.Loaded =
        withContext(BackgroundScope.coroutineContext) {
            // Runs on the background context so the caller's thread is not blocked; the caller
            // resumes with the loader's result.
            webViewUrlLoader.load(request, urlLoaderCallback)
        }
}
