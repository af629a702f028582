/*
 * Resolves link text to an absolute URL relative to the current community URL, then sorts it into
 * a location. The managed URL lists are checked in a fixed order: within-app, in-app browser,
 * external browser and shared-cookie. After those come allow-listed subdomains, a domain match
 * against the community host, and finally the configured default location. The first match wins,
 * so a URL that appears in several lists gets the earliest category. Relative patterns are
 * compared against the path after "/s/", and absolute patterns against the full URL string.
 */
package com.obnerex.community.uri

import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern
import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern.AbsoluteUrlPattern
import com.obnerex.community.uri.ManagedUrlPatternResult.ManagedUrlPattern.RelativeUrlPattern
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.UrlDefaultLocation
import kotlinx.coroutines.flow.StateFlow
import java.net.MalformedURLException
import java.net.URI

class ManagedUrlManagerImpl(
    private val facade: AndroidFacade3,
    private val managedUrlSource: ManagedUrlSource,
    private val currentCommunityUrl: StateFlow<URI?>,
) : ManagedUrlManager {

    @Throws(MalformedURLException::class)
    override fun resolve(text: String): Location2.Managed =
        when (val result = AbsoluteUrlResult.AbsoluteUrl.absoluteUrl(text, currentCommunityUrl)) {
            is AbsoluteUrlResult.NotResolvable ->
                Location2.Managed.External(text)
            is AbsoluteUrlResult.AbsoluteUrl -> {
                // The lists are read once, so every check in this call uses the same snapshot.
                val managedUrls = managedUrlSource.current
                when {
                    managedUrls.withinApp.contains(result) ->
                        Location2.Managed.WithinApp(result)

                    managedUrls.inAppBrowser.contains(result) ->
                        Location2.Managed.InAppBrowser(result)

                    managedUrls.externalBrowser.contains(result) ->
                        Location2.Managed.ExternalBrowser(result)

                    managedUrls.inAppSharedCookieBrowser.contains(result) ->
                        Location2.Managed.SharedCookie(result)

                    result.isAllowedSubdomain() ->
                        Location2.Managed.WithinApp(result)

                    result.isStrictlyWithinApp() ->
                        Location2.Managed.WithinApp(result)

                    else ->
                        result.getDefaultLocation()
                }
            }
        }

    /**
     * Checks if this absolute url is strictly within the application or not.
     * Returns true if the host of the current community url is, or ends with, the domain of this url, ignoring case.
     *
     * @return true if the url should be allowed or false if the url should be routed elsewhere
     */
    @Throws(MalformedURLException::class)
    private fun AbsoluteUrlResult.AbsoluteUrl.isStrictlyWithinApp(): Boolean =
        isStrictlyWithinApp(value)

    @Throws(MalformedURLException::class)
    override fun isStrictlyWithinApp(url: URI): Boolean {
        val domain = url.domain()?.takeIf(String::isNotEmpty) ?: return false
        val communityHost = currentCommunityUrl.value?.host ?: return false
        // The leading dot keeps "notexample.com" from matching the domain "example.com".
        return communityHost.equals(domain, true) || communityHost.endsWith(".$domain", true)
    }

    /**
     * If a url has not been matched to any other category and there is no existing allow list rule that classifies
     * the url to be within the app, then the configured "defaultLocation" is applied, falling back to the
     * in-app browser.
     */
    private fun AbsoluteUrlResult.AbsoluteUrl.getDefaultLocation() =
        when (facade.features.urlManagement?.defaultLocation) {
            // A missing setting or any other value falls back to InAppBrowser.
            UrlDefaultLocation.WithinApp -> Location2.Managed.WithinApp(this)
            UrlDefaultLocation.ExternalBrowser -> Location2.Managed.ExternalBrowser(this)
            else -> null
        } ?: Location2.Managed.InAppBrowser(this)

    private fun AbsoluteUrlResult.AbsoluteUrl.isAllowedSubdomain(): Boolean =
        value.checkAllowListSubdomain(facade.features.allowListSubdomains?.patterns)

    private fun Collection<ManagedUrlPattern>.contains(absoluteUrl: AbsoluteUrlResult.AbsoluteUrl): Boolean =
        any { contains(it, absoluteUrl) }

    /**
     * Relative example: a path "/shop/s/orders/12" becomes "/orders/12/", and the pattern
     * "/orders" becomes "/orders/", so they match; the trailing slash keeps "/ordersold/" from
     * matching.
     */
    private fun contains(pattern: ManagedUrlPattern, absoluteUrl: AbsoluteUrlResult.AbsoluteUrl): Boolean =
        when (pattern) {
            is RelativeUrlPattern -> getPathWithoutCommunityPrefix(absoluteUrl.value).startsWith(pattern.path.getWithTrailingSlash())
            is AbsoluteUrlPattern -> absoluteUrl.value.toString().getWithTrailingSlash().startsWith(pattern.url.toString())
        }

    /**
     * The greedy ".*" strips everything up to the last "/s/", so "/a/s/b/s/c" gives "/c/"; a path
     * without "/s/" keeps its full value plus a slash.
     */
    private fun getPathWithoutCommunityPrefix(uri: URI): String =
        Regex("^.*/s/").replace(uri.path, "/").getWithTrailingSlash()

    /**
     * Trims whitespace and removes at most one trailing slash before adding one, so "" gives "/"
     * and "a//" gives "a//".
     */
    private fun String.getWithTrailingSlash(): String =
        trim().removeSuffix("/") + "/"
}
