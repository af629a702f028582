/*
 * Holds a site record keyed by a string id, with its URL, a hasSlashS flag and an active flag.
 */
package com.obnerex.community.data

data class Sites(
    val id: String,
    val url: String,
    val hasSlashS: Boolean,
    val isActive: Boolean
) {
    override fun toString(): String = """
  |Sites [
  |  id: $id
  |  url: $url
  |  hasSlashS: $hasSlashS
  |  isActive: $isActive
  |]
  """.trimMargin()
}
