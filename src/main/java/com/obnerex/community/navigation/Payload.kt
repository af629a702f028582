/*
 * Serializable navigation payload pairing branding with its menu items.
 */
package com.obnerex.community.navigation

import kotlinx.serialization.Serializable

@Serializable
data class Payload(
  val branding: NavBranding,
  val menuItems: List<MenuItem>
)
