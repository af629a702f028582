/*
 * Normalises server URLs into community form and picks the build variant. A Publisher reads its
 * servers from the facade's list, and the two Playground singletons each carry their own Eula.
 */
package com.meltafen.facade.extensions

import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.servers.Server
import java.net.MalformedURLException
import java.net.URISyntaxException

/**
 * Copies the server with its URL rebuilt by toCommunity. Example: a path "/foo/s/login" with the
 * /s/ form becomes "/foo/s/".
 */
val Server.resolvedUrl: Server
    @Throws(MalformedURLException::class, URISyntaxException::class)
    get() {
        val uri = url.toURI()
        return Server(
            name,
            uri.toCommunity(actualSlashS()).toURL(),
            actualSlashS(),
            isLWR
        )
    }

/**
 * A URL ending in "/s/" counts as the /s/ form even when the stored hasSlashS flag is false.
 */
fun Server.actualSlashS(): Boolean = if (url.toString().endsWith("/s/")) true else hasSlashS

sealed class BuildTypeX {

    class Publisher(private val facade: AndroidFacade3) : BuildTypeX() {
        /**
         * This is the second server; it is null when the list is null or has fewer than two
         * entries.
         */
        val sandboxServer: Server?
            @Throws(MalformedURLException::class, URISyntaxException::class)
            get() = facade.features.servers?.getOrNull(1)?.resolvedUrl

        /**
         * The explicit exception covers only a null list; an empty list fails earlier, at get(0).
         */
        val communityServer: Server
            get() = facade.features.servers?.get(0)?.resolvedUrl
                ?: throw Exception("Expected the first server in features.server to contain the community server.")
    }

    sealed class Playground : BuildTypeX() {
        val eula: Eula = Eula();

        object PreSale : Playground()
        object ReleaseCoverage : Playground()
    }
}
