/*
 * Small URI helpers for the community's /s path ending, for dropping the query and for parsing
 * that yields null on failure.
 */
package com.obnerex.community.uri

import java.net.URI

/**
 * Matches /s or /s/ only at the end of the path: /site/s/ matches, while /s/topic does not.
 */
private val slashS = Regex("/s/?$")

val URI.withoutQueryParams: URI
    get() = URI(scheme, authority, path, null, fragment)

/** The URI with a trailing /s or /s/ cut back to /. */
val URI.withoutSlashS: URI
    get() = URI(scheme, authority, path?.replace(slashS, "/"), query, fragment)

fun URI.hasSlashS(): Boolean = slashS.containsMatchIn(path.orEmpty())

/** A sandbox (test) login host. */
fun URI.isTest(): Boolean = host?.startsWith("test.", ignoreCase = true) == true

/**
 * runCatching turns every exception from parsing into null.
 */
fun String.uriOrNull(): URI? = runCatching { URI(this) }.getOrNull()
