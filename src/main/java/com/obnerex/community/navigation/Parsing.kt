package com.obnerex.community.navigation

import com.obnerex.community.app.mapper
import kotlinx.serialization.decodeFromString

/**
 * Returns null for null, blank or malformed JSON, and for an empty menu list.
 */
fun parsePayload(json: String?): Payload? {
  if (json.isNullOrBlank()) {
    return null
  }
  // run the risky deserialization in a runCatching block b/c `decodeFromString` will throw an
  // exception if it fails
  return runCatching {
    // decode the JSON payload
    val payload = mapper.decodeFromString<Payload>(json)
    // making sure that we actually have menu items here
    payload.takeIf { it.menuItems.isNotEmpty() }
  }.getOrNull()
}
