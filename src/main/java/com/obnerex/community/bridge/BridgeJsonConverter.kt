/*
 * Turns a Result into the string returned to JavaScript: errors are encoded as a BridgeError, and
 * successes are decoded as a JSON string from their text form.
 */
package com.obnerex.community.bridge

import com.obnerex.community.app.mapper
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal object BridgeJsonConverter : JsonConverter {

  override fun <T> convert(result: Result<T>): String = when (result) {
    is Result.Error -> mapper.encodeToString(BridgeError(result.error))
    is Result.Ok -> mapper.decodeFromString<String>(result.value.toString())
  }

}
