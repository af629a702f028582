package com.obnerex.community.data.playpub

import com.obnerex.community.data.PlayPubDatabase
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

internal class PlayPubDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), PlayPubDatabase {
  override val siteQueries: SiteQueriesImpl = SiteQueriesImpl(this, driver)

  public object Schema : SqlDriver.Schema {
    override val version: Int
      get() = 2

    override fun create(driver: SqlDriver): Unit {
      driver.execute(null, """
          |CREATE TABLE sites (
          |    id TEXT PRIMARY KEY,
          |    url TEXT NOT NULL,
          |    hasSlashS INTEGER DEFAULT 0 NOT NULL,
          |    isActive INTEGER DEFAULT 0 NOT NULL
          |)
          """.trimMargin(), 0)
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int,
    ): Unit {
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE sites (
            |    id TEXT PRIMARY KEY,
            |    url TEXT NOT NULL,
            |    hasSlashS INTEGER DEFAULT 0 NOT NULL,
            |    isActive INTEGER DEFAULT 0 NOT NULL
            |)
            """.trimMargin(), 0)
      }
    }
  }
}
