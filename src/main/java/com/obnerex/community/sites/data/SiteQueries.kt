/*
 * Declares the database operations on sites: three updates that work by id or on the active site,
 * an upsert, and three reads. Each read returns a SQLDelight Query either as Sites rows or through
 * a mapper that takes the four columns. Transacter lets callers group these calls in a
 * transaction.
 */
package com.obnerex.community.sites.data

import com.obnerex.community.data.Sites
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SiteQueries : Transacter {
  fun setActive(id: String)

  fun updateActiveUrl(url: String)

  fun setActiveIfNoneActive(id: String)

  /**
   * setActive is a Long here, and MutableSitesImpl passes 1 or 0.
   */
  fun upsert(
    url: String,
    hasSlashS: Boolean,
    id: String,
    setActive: Long
  )

  fun selectAll(): Query<Sites>

  fun <T : Any> selectAll(mapper: (
    id: String,
    url: String,
    hasSlashS: Boolean,
    isActive: Boolean
  ) -> T): Query<T>

  fun selectActive(): Query<Sites>

  fun <T : Any> selectActive(mapper: (
    id: String,
    url: String,
    hasSlashS: Boolean,
    isActive: Boolean
  ) -> T): Query<T>

  fun withId(id: String): Query<Sites>

  fun <T : Any> withId(id: String, mapper: (
    id: String,
    url: String,
    hasSlashS: Boolean,
    isActive: Boolean
  ) -> T): Query<T>
}
