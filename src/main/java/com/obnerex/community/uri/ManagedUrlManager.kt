/*
 * Contract for sorting a link's text into a managed location and for testing whether a URI belongs
 * to the current community's domain.
 */
package com.obnerex.community.uri

import java.net.MalformedURLException
import java.net.URI

interface ManagedUrlManager {

    /**
     * @throws MalformedURLException
     */
    @Throws(MalformedURLException::class)
    fun resolve(text: String): Location2.Managed

    /**
     * Checks if the provided [url] is strictly within the application or not.
     * Returns true if the host of the current community url is, or ends with, the domain of [url], ignoring case.
     *
     * @param url a URI to check
     * @return true if [url] should be allowed or false otherwise
     */
    @Throws(MalformedURLException::class)
    fun isStrictlyWithinApp(url: URI): Boolean
}
