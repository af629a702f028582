/*
 * Pairs a stored URL value with its destination and prints both, with the id, in multi-line form.
 */
package com.obnerex.community.data

data class Url(
    val id: Long,
    val value_: String,
    val destination: String
) {
    override fun toString(): String = """
  |Url [
  |  id: $id
  |  value_: $value_
  |  destination: $destination
  |]
  """.trimMargin()
}
