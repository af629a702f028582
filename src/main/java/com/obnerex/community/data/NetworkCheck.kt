/*
 * Holds one stored network check: the URL probed, an optional last-updated value and whether the
 * check succeeded.
 */
package com.obnerex.community.data

data class NetworkCheck(
    val id: Long,
    val url: String,
    val lastUpdated: Long?,
    val successful: Boolean
) {
    override fun toString(): String = """
  |NetworkCheck [
  |  id: $id
  |  url: $url
  |  lastUpdated: $lastUpdated
  |  successful: $successful
  |]
  """.trimMargin()
}
