/*
 * SQLDelight queries over stored network checks, one row per URL with an optional lastUpdated and
 * a success flag. Transacter adds transactions.
 */
package com.obnerex.community.network.data

import com.obnerex.community.data.NetworkCheck
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface NetworkCheckQueries : Transacter {
  /**
   * The mapper form builds any type from the four columns.
   */
  fun <T : Any> select(url: String, mapper: (
    id: Long,
    url: String,
    lastUpdated: Long?,
    successful: Boolean
  ) -> T): Query<T>

  fun select(url: String): Query<NetworkCheck>

  /**
   * Replaces the row of the same url, if any.
   */
  fun insert(
    url: String,
    lastUpdated: Long?,
    successful: Boolean
  )

  fun removeAll()
}
