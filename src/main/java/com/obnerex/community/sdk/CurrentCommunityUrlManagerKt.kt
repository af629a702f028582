@file:JvmName("CurrentCommunityUrlManagerKt")

package com.obnerex.community.sdk

import com.meltafen.facade.extensions.toCommunity
import com.obnerex.community.uri.hasSlashS
import com.obnerex.community.uri.uriOrNull
import com.obnerex.community.uri.withoutQueryParams
import com.obnerex.community.uri.withoutSlashS
import kotlinx.coroutines.flow.StateFlow
import java.net.URI

/**
 * False until a base URL exists. Otherwise this is a plain string prefix test against the base
 * URL, with or without its /s form.
 */
operator fun StateFlow<URI?>.contains(url: URI) : Boolean {
    val baseUrl = value ?: return false
    return url.toString().startsWith(baseUrl.toString()) ||
            url.toString().startsWith(baseUrl.withoutSlashS.toString())
}

/**
 * Query parameters on the given URL are ignored. Any exception while comparing gives false.
 */
fun String?.isStartPageOf(currentCommunityUrl: StateFlow<URI?>): Boolean {
    val baseUrl = currentCommunityUrl.value ?: return false
    return runCatching { baseUrl.toCommunity(baseUrl.hasSlashS()) == this?.uriOrNull()?.withoutQueryParams }.getOrDefault(false)
}
