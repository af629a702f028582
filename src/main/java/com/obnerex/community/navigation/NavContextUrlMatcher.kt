/*
 * Maps a URL to a navigation context slot, comparing URLs without query parameters; single-context
 * experiences always get slot 0, others the first context whose location matches, else the
 * overflow slot.
 */
package com.obnerex.community.navigation

import com.obnerex.community.uri.withoutQueryParams
import java.net.URI

class NavContextUrlMatcher(
		private val navContextManager: NavContextManager
) : UrlMatcher {
	override fun isMatch(first: URI, second: URI) =
		first.withoutQueryParams == second.withoutQueryParams

	override fun indexOf(url: URI): Int =
		navContextManager.experience.let { experience ->
			when (experience) {
				Experience.SingleContext -> 0
				is Experience.OverflowSupported -> navContextManager.indexOfFirst {
					it.location?.let { location -> isMatch(location, url) } == true
				}.takeIf {
					// When no context matches, indexOfFirst gives -1, which is replaced by the
					// overflow index.
					it != -1
				} ?: experience.overflowIdx
			}
		}
}
