/*
 * Serializable error payload holding only a message.
 */
package com.obnerex.community.bridge

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeError(val message: String) {
  /**
   * A throwable with a null message gives an empty string.
   */
  constructor(t: Throwable) : this(t.message.orEmpty())
}
