/*
 * Declares the session table's queries in SQLDelight's form. Each Query runs when it is executed,
 * and selectActive can map its columns into any type or into Session.
 */
package com.obnerex.community.ailtn.data

import com.obnerex.community.data.Session
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SessionQueries : Transacter {
  /**
   * The latest active session.
   */
  fun <T : Any> selectActive(mapper: (
    id: Long,
    uuid: String,
    startTimeMs: Long,
    endTimeMs: Long?,
    isActive: Boolean
  ) -> T): Query<T>

  fun selectActive(): Query<Session>

  fun insertActive(uuid: String, startTimeMs: Long)

  /**
   * Ends every active session at endTimeMs.
   */
  fun endActive(endTimeMs: Long?)
}
