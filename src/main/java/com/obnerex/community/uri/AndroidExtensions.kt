/*
 * Converts java.net URIs and URLs to Android Uri values and reduces a host to its last two labels,
 * so that domains can be compared and hosts checked against allow-list patterns. For example,
 * "a.b.example.com" becomes "example.com".
 */
package com.obnerex.community.uri

import android.net.Uri
import java.net.URI
import java.net.URL

val URI.androidUri: Uri
    get() = Uri.parse(this.toString())

val URL.androidUri: Uri
    get() = Uri.parse(this.toString())

fun URI.domain(): String? {
    // Without a scheme the host ends up in the path, so parse it again with one
    val host =
        if (scheme == null) {
            // A scheme-less value such as "example.com/x" has no host, so it is parsed again with
            // an https prefix to recover "example.com"; an empty string yields null.
            this.toString().takeIf(String::isNotEmpty)?.let {
                URI.create("https://$path").host
            }
        } else {
            this.host
        }
    return host?.takeIf(String::isNotEmpty)?.let {
        val components = it.split(".")
        // A single-label host such as "localhost" is returned unchanged.
        if (components.size > 1) {
            "${components[components.size - 2]}.${components.last()}"
        } else {
            it
        }
    }
}

fun URI.checkSameDomain(compare: URI): Boolean {
    // Returns false when either side has no domain.
    return compare.domain()?.equals(this.domain(), ignoreCase = true) ?: false
}

fun URI.checkAllowListSubdomain(patterns: List<String>?): Boolean {
    val host = this.host ?: return false
    return patterns?.any { pattern ->
        if (pattern.startsWith("*") && pattern.removePrefix("*").isNotEmpty()) {
            host.endsWith(pattern.removePrefix("*"))
        } else {
            host == pattern
        }
    } ?: false
}
