/*
 * Represents a stored session with a string uuid, a start time in milliseconds, an optional end
 * time and an active flag.
 */
package com.obnerex.community.data

data class Session(
    val id: Long,
    val uuid: String,
    val startTimeMs: Long,
    val endTimeMs: Long?,
    val isActive: Boolean
) {
    override fun toString(): String = """
  |Session [
  |  id: $id
  |  uuid: $uuid
  |  startTimeMs: $startTimeMs
  |  endTimeMs: $endTimeMs
  |  isActive: $isActive
  |]
  """.trimMargin()
}
