/*
 * Defines the SQLDelight-style database that holds the site queries. Schema and invoke hand off to
 * the schema and newInstance extensions, so PlayPubDatabase(driver) builds one.
 */
package com.obnerex.community.data

import com.obnerex.community.data.playpub.newInstance
import com.obnerex.community.data.playpub.schema
import com.obnerex.community.sites.data.SiteQueries
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver

interface PlayPubDatabase : Transacter {
  val siteQueries: SiteQueries

  companion object {
    val Schema: SqlDriver.Schema
      get() = PlayPubDatabase::class.schema

    operator fun invoke(driver: SqlDriver): PlayPubDatabase = PlayPubDatabase::class.newInstance(driver)
  }
}
