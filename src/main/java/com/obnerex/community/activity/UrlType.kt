/*
 * Names the three ways a tested URL can be converted. convert returns Any unchanged and maps
 * Community and Login to toCommunity and toLogin, each given whether /s is on.
 */
package com.obnerex.community.activity

import com.meltafen.facade.extensions.toCommunity
import com.meltafen.facade.extensions.toLogin
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException

enum class UrlType(internal val attrIdx: Int) {
    Any(attrIdx = 0),
    Community(attrIdx = 1),
    Login(attrIdx = 2);

    @Throws(MalformedURLException::class, URISyntaxException::class)
    fun convert(url: URI, hasSlashS: Boolean): URI = when (this) {
        Any -> url
        Community -> url.toCommunity(hasSlashS)
        Login -> url.toLogin(hasSlashS)
    }
}
