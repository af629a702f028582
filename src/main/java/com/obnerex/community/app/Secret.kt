/*
 * A serializable pair that holds a secret's name and its value.
 */
package com.obnerex.community.app

import kotlinx.serialization.Serializable

@Serializable
data class Secret(val name: String, val secret: String)
