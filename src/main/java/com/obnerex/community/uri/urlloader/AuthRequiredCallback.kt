/*
 * Lets a URL loader wait on a page's login requirement without blocking a thread.
 */
package com.obnerex.community.uri.urlloader

interface AuthRequiredCallback {
    /** Suspends until the page being loaded tells whether it needs a login. */
    suspend fun awaitIsAuthRequired(): Boolean
}
