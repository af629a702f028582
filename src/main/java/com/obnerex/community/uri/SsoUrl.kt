/*
 * Decides whether a URL belongs to the sign-in flow of a My Domain auth config. The result is true
 * when the URL contains the login page's domain and path, ignoring case, or contains the scheme,
 * host and path of any SSO URL. With no login page URL the answer is false.
 */
package com.obnerex.community.uri

import com.salesforce.androidsdk.util.AuthConfigUtil
import java.net.URI

fun isSsoUrl(url: String, authConfig: AuthConfigUtil.MyDomainAuthConfig?): Boolean {
    // if there's no loginPageUrl, we don't know, fallback to false
    if (authConfig?.loginPageUrl == null) return false

    // URI.create throws IllegalArgumentException on a login page URL that does not parse, and that
    // exception reaches the caller.
    val normalizedLoginHostPath = URI.create(authConfig.loginPageUrl).normalize()
    val loginUri = URI.create(authConfig.loginPageUrl)

    // create the domain prefix of type URI (ie https://mydomain.example/more/)
    val loginUriDomain = URI.create(loginUri.domain() + normalizedLoginHostPath.path)

    // check if the url contains the login page domain and path, ignoring case
    val loginPageUrlMatches = authConfig.loginPageUrl != null &&
            (url.contains(loginUriDomain.normalize().toString(), true))

    // if the provided url matches the loginPageUrl return true
    if (loginPageUrlMatches) return true

    // otherwise check if the url matches one of the sso urls, fallback to false
    return authConfig.ssoUrls?.takeIf {
        // takeIf keeps the list only when some entry matches, so null here means no match; a null
        // or empty list gives false.
        it.any { ssoUrl ->
            val ssoHost = ssoUrl
                .split('?', limit = 2) // split at query param
                .first() // first item is path
                .let {
                    // Query is dropped so only scheme, host and path are compared; this match is
                    // case-sensitive.
                    URI(it).normalize().toString()
                }
            url.contains(ssoHost)
        }
    } != null
}
