/*
 * Resolves link text to an absolute web URL, or to NotResolvable in every case that fails.
 */
package com.obnerex.community.uri

import java.net.URI
import kotlinx.coroutines.flow.StateFlow

sealed class AbsoluteUrlResult {
    data class AbsoluteUrl(val value: URI) : AbsoluteUrlResult() {
        companion object {
            /**
             * Absolute http(s) text is taken as is; relative text is resolved against the current community URL.
             */
            fun absoluteUrl(text: String, currentCommunityUrl: StateFlow<URI?>): AbsoluteUrlResult {
                val uri = text.uriOrNull() ?: return NotResolvable
                if (uri.isAbsolute) return if (uri.scheme.startsWith("http", true)) AbsoluteUrl(uri) else NotResolvable
                return currentCommunityUrl.value?.resolve(uri)?.let(::AbsoluteUrl) ?: NotResolvable
            }
        }
    }

    object NotResolvable : AbsoluteUrlResult()
}
