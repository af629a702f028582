/*
 * Data holder carrying a single payload string, serializable with kotlinx.serialization.
 */
package com.obnerex.community.navigation

import kotlinx.serialization.Serializable

@Serializable
data class IconDetails(
    val payload: String,
)
