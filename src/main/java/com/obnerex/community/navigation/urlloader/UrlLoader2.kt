/*
 * Result types for loading one navigation context. loadUrl takes a LoadUrlMode and answers with a
 * LoadUrlResult; openRecord answers with an OpenRecordResult. The not-loaded and not-opened cases
 * share sealed parents, so callers can match them in one branch. loadRecord chains the two steps
 * and pairs the outcome with AILTN event attributes.
 */
package com.obnerex.community.navigation.urlloader

import com.obnerex.community.ailtn.AiltnEventAttributes
import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.ailtn.buildEventAttr
import java.net.URI

/**
 * Loads the pages of one navigation context.
 */
interface UrlLoader2 {
    suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult
    suspend fun openRecord(pageRef: String, startPage: URI): OpenRecordResult
    suspend fun reset()
}

sealed class LoadUrlMode {
    /** The context's location, only when nothing is loaded yet. */
    object Location : LoadUrlMode()

    /** The context's location, always. */
    object ForceLocation : LoadUrlMode()

    /** The context's location, when the web view has moved off it. */
    object Home : LoadUrlMode()

    data class Force(val url: URI) : LoadUrlMode()
}

sealed class LoadUrlResult {
    /**
     * NotLoaded and Loading both mean no page is ready.
     */
    sealed class UrlNotLoaded : LoadUrlResult() {
        object NotLoaded : UrlNotLoaded()
        object Loading : UrlNotLoaded()
    }

    object AuthRequired : LoadUrlResult()

    /** [bootstrapData] is the native navigation json the page sent when it bootstrapped. */
    data class LoadedUrl(val url: URI, val bootstrapData: String?) : LoadUrlResult()
}

sealed class OpenRecordResult {
    sealed class RecordNotOpened : OpenRecordResult() {
        object NotOpened : RecordNotOpened()
        object Opening : RecordNotOpened()
    }

    data class RecordOpened(val pageRef: String) : OpenRecordResult()
}

/**
 * Opens [pageRef] in the loaded community, loading [startPage] first when no page is loaded.
 */
internal suspend fun UrlLoader2Impl.loadRecord(startPage: URI, pageRef: String): Pair<OpenRecordResult, AiltnEventAttributes> {
    // && stops early: the start page is forced only when nothing is loaded, and the record fails
    // only when that forced load also misses LoadedUrl.
    if (loadedUrl() !is LoadUrlResult.LoadedUrl && loadUrl(LoadUrlMode.Force(startPage)) !is LoadUrlResult.LoadedUrl) {
        return OpenRecordResult.RecordNotOpened.NotOpened to buildErrorEvent("Start page not loaded")
    }
    // The record opens in whatever page is loaded, which is the start page only when it had to be
    // loaded here.
    urlLoaderCallback.awaitJSReady()
    webViewUrlLoader.openRecord(pageRef)
    return OpenRecordResult.RecordOpened(pageRef) to buildEventAttr()
}
