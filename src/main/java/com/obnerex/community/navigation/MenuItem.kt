/*
 * A serializable menu entry: display name, target URI serialized via UriSerializer, and optional
 * icon details.
 */
package com.obnerex.community.navigation

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class MenuItem(
    val name: String,
    @Serializable(with = UriSerializer::class)
    val targetUrl: URI,
    val iconDetails: IconDetails? = null,
)
