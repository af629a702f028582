/*
 * Either still waiting, or done with the page's native navigation JSON, which may be null.
 */
package com.obnerex.community.ailtn

/**
 * Whether the page has signalled a loading stage yet.
 */
sealed class WebAppLoadingResult {
    object Waiting : WebAppLoadingResult()

    data class Done(val nativeNavigationJson: String?) : WebAppLoadingResult()
}
