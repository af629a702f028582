/*
 * A closed set of URL pattern kinds, so a when over them must handle both the relative and the
 * absolute form.
 */
package com.obnerex.community.uri

import java.net.URI

sealed class ManagedUrlPatternResult {
    sealed class ManagedUrlPattern : ManagedUrlPatternResult() {
        /** A path under the community, compared without the /s prefix. */
        data class RelativeUrlPattern(val path: String) : ManagedUrlPattern()

        /** A full URL prefix. */
        data class AbsoluteUrlPattern(val url: URI) : ManagedUrlPattern()
    }
}
