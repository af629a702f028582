/*
 * Rewrites server URIs between login form and community form, and maps the facade's buildType
 * string to a BuildTypeX.
 */
package com.meltafen.facade.extensions

import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.servers.Server
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import kotlin.text.RegexOption

/**
 * Keeps protocol, host and port, and drops the query. Example with hasSlashS: path "/foo/s/login"
 * loses "/s/login" and gives "/foo". Without it, only one trailing slash goes, so "/foo/" gives
 * "/foo".
 */
@Throws(MalformedURLException::class, URISyntaxException::class)
fun URI.toLogin(hasSlashS: Boolean): URI {
    val url = this.toURL()
    val protocol = url.protocol
    val host = url.host
    val port = url.port
    val path = removeSlashSIfRequired(url.path, hasSlashS)
    return URL(protocol, host, port, path).toURI()
}

fun URI.toCommunity(hasSlashS: Boolean): URI {
    val url = this.toURL()
    val protocol = url.protocol
    val host = url.host
    val port = url.port
    // Reuses the login path, then appends "/s/" or "/". This means "/foo/s/login" and "/foo/s/"
    // both end up as "/foo/s/".
    val path = addSlashSIfRequired(this.toLogin(hasSlashS).rawPath, hasSlashS)
    return URL(protocol, host, port, path).toURI()
}

// Strips a trailing slash and, for /s/ communities, the /s segment and everything after it.
private fun removeSlashSIfRequired(path: String, hasSlashS: Boolean): String {
    if (hasSlashS) {
        return path.trim().replace("(/$)|(/s(/.*)?$)".toRegex(RegexOption.IGNORE_CASE), "")
    } else {
        return path.trim().replace("/$".toRegex(RegexOption.IGNORE_CASE), "")
    }
}

private fun addSlashSIfRequired(path: String, hasSlashS: Boolean): String {
    return (if (hasSlashS) {
        path + "/s/"
    } else {
        path + "/"
    })

}

/**
 * Uses the stored hasSlashS flag, not actualSlashS.
 */
val Server.loginUrl: URI
    @Throws(MalformedURLException::class, URISyntaxException::class)
    get() = url.toURI().toLogin(hasSlashS)

/**
 * A null buildType means Publisher. The two names are matched exactly, and any other name throws
 * with the facade's string in the message.
 */
val AndroidFacade3.buildTypeX: BuildTypeX get() = when (buildType) {
    null -> BuildTypeX.Publisher(this)
    "PlaygroundPreSale" -> BuildTypeX.Playground.PreSale
    "PlaygroundReleaseCoverage" -> BuildTypeX.Playground.ReleaseCoverage
    else -> throw IllegalArgumentException("Unsupported build type: $this")
}
