/*
 * Maps a URI string to a Location2 by testing substrings and prefixes in a fixed order, where the
 * first match wins, so logout is detected before any front-door check.
 */
package com.obnerex.community.uri

import com.obnerex.community.managers.MatchLocationManager
import com.salesforce.androidsdk.util.AuthConfigUtil
import java.net.URI

class MatchLocationManagerImpl(private val managedUrlManager: ManagedUrlManager) : MatchLocationManager {

    override fun matchLocation(uri: String, authConfig: AuthConfigUtil.MyDomainAuthConfig?): Location2 {
        return when {
            uri.contains("/secur/logout.jsp") ->
                Location2.Managed.Logout(URI(uri))
            uri.contains("/services/identity/mobileauthredirect") ->
                Location2.FrontDoor
            uri.contains("frontdoor.jsp") ||
                    isSsoUrl(uri, authConfig) ->
                Location2.FrontDoor
            (uri.startsWith("/") || uri.startsWith("http", true) || uri.startsWith("https", true)) ->
                managedUrlManager.resolve(uri)
            else ->
                Location2.Managed.External(uri)
        }
    }
}
