/*
 * Holds the image URL of a push notification, read from the "image" JSON key.
 */
package com.obnerex.community.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Notification(
    @SerialName("image")
    val imageUrl: String,
)
