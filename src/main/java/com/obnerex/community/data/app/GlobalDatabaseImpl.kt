package com.obnerex.community.data.app

import com.obnerex.community.data.GlobalDatabase
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

internal class GlobalDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), GlobalDatabase {
  override val networkCheckQueries: NetworkCheckQueriesImpl = NetworkCheckQueriesImpl(this, driver)

  override val sessionQueries: SessionQueriesImpl = SessionQueriesImpl(this, driver)

  override val urlQueries: UrlQueriesImpl = UrlQueriesImpl(this, driver)

  public object Schema : SqlDriver.Schema {
    override val version: Int
      get() = 3

    override fun create(driver: SqlDriver): Unit {
      driver.execute(null, """
          |CREATE TABLE session (
          |    id INTEGER PRIMARY KEY,
          |    uuid TEXT NOT NULL,
          |    startTimeMs INTEGER NOT NULL,
          |    endTimeMs INTEGER,
          |    isActive INTEGER DEFAULT 0 NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX session_endTimeMs ON session(endTimeMs)", 0)
      driver.execute(null, """
          |CREATE TABLE url (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
          |    value TEXT NOT NULL UNIQUE,
          |    destination TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE NetworkCheck (
          |  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |      url TEXT NOT NULL UNIQUE,
          |      lastUpdated INTEGER DEFAULT 0,
          |      successful INTEGER DEFAULT 0 NOT NULL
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
            |CREATE TABLE session (
            |    id INTEGER PRIMARY KEY,
            |    uuid TEXT NOT NULL,
            |    startTimeMs INTEGER NOT NULL,
            |    endTimeMs INTEGER,
            |    isActive INTEGER DEFAULT 0 NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX session_endTimeMs ON session(endTimeMs)", 0)
        driver.execute(null, """
            |CREATE TABLE url (
            |    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
            |    value TEXT NOT NULL UNIQUE,
            |    destination TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE NetworkCheck (
            |  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |      url TEXT NOT NULL UNIQUE,
            |      lastUpdated INTEGER DEFAULT 0,
            |      successful INTEGER DEFAULT 0 NOT NULL
            |)
            """.trimMargin(), 0)
      }
    }
  }
}
