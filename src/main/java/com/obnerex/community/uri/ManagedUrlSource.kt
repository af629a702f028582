/*
 * Holds the current URL-management rules as one snapshot that is replaced whole rather than
 * edited.
 */
package com.obnerex.community.uri

import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern

/** The URL-management rules, one list per destination. */
data class ManagedUrlPatterns(
    val withinApp: List<ManagedUrlPattern> = emptyList(),
    val inAppBrowser: List<ManagedUrlPattern> = emptyList(),
    val externalBrowser: List<ManagedUrlPattern> = emptyList(),
    val inAppSharedCookieBrowser: List<ManagedUrlPattern> = emptyList(),
)

interface ManagedUrlSource {
    val current: ManagedUrlPatterns
}

class MutableManagedUrlSourceImpl : ManagedUrlSource {
    /**
     * Volatile, so a reader on any thread sees the latest snapshot assigned; as a snapshot is
     * swapped whole, no reader sees half of an update.
     */
    @Volatile
    override var current: ManagedUrlPatterns = ManagedUrlPatterns()
}
