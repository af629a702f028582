/*
 * Implements the SQLite database behind GlobalDatabase with SQLDelight. It holds a version 3
 * schema that creates or upgrades the session, url and NetworkCheck tables, plus one query object
 * per table. GlobalDatabaseImpl builds each query object with itself and the shared driver. Each
 * write runs its SQL through the driver and then passes the listener lists of the affected reads
 * to notifyQueries, so Query objects already handed out by select or selectActive re-run. The
 * KClass extensions let callers get the schema and construct the database without naming the
 * implementing class.
 */
package com.obnerex.community.data.app

import com.obnerex.community.ailtn.data.SessionQueries
import com.obnerex.community.ailtn.data.UrlQueries
import com.obnerex.community.data.GlobalDatabase
import com.obnerex.community.data.NetworkCheck
import com.obnerex.community.data.Session
import com.obnerex.community.network.data.NetworkCheckQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import kotlin.reflect.KClass

/**
 * The returned schema is what a driver uses to create a new file at version 3 or to upgrade an
 * older one.
 */
internal val KClass<GlobalDatabase>.schema: SqlDriver.Schema
  get() = GlobalDatabaseImpl.Schema

internal fun KClass<GlobalDatabase>.newInstance(driver: SqlDriver): GlobalDatabase =
    GlobalDatabaseImpl(driver)

internal class GlobalDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), GlobalDatabase {
  override val networkCheckQueries: NetworkCheckQueriesImpl = NetworkCheckQueriesImpl(this, driver)

  override val sessionQueries: SessionQueriesImpl = SessionQueriesImpl(this, driver)

  override val urlQueries: UrlQueriesImpl = UrlQueriesImpl(this, driver)

  // Create runs only for a new database and migrate only for an existing one. A new table
  // therefore needs a create statement, a matching migrate step and a higher version.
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

    // Steps run in ascending order, and each applies only when the upgrade crosses its version.
    // For example, going from 2 to 3 skips the first block and only creates NetworkCheck, while
    // going from 1 to 3 runs both blocks.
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

internal class NetworkCheckQueriesImpl(
  private val database: GlobalDatabaseImpl,
  private val driver: SqlDriver,
) : TransacterImpl(driver), NetworkCheckQueries {
  /**
   * Live NetworkCheck select queries register in this list, and both writes pass it to
   * notifyQueries so those queries re-run.
   */
  internal val select: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns are read by position in table order because the query uses SELECT *. The non-null
   * assertions match the NOT NULL columns, and successful is true only when the stored value is
   * exactly 1.
   */
  override fun <T : Any> select(url: String, mapper: (
    id: Long,
    url: String,
    lastUpdated: Long?,
    successful: Boolean,
  ) -> T): Query<T> = SelectQuery(url) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!! == 1L
    )
  }

  override fun select(url: String): Query<NetworkCheck> = select(url) { id, url_, lastUpdated,
      successful ->
    NetworkCheck(
      id,
      url_,
      lastUpdated,
      successful
    )
  }

  override fun insert(
    url: String,
    lastUpdated: Long?,
    successful: Boolean,
  ): Unit {
    // Because url is UNIQUE, inserting a url that already exists makes SQLite delete the old row
    // and insert a new one. That row gets a fresh id instead of being updated in place.
    driver.execute(-1185045893, """
    |INSERT OR REPLACE INTO NetworkCheck(url, lastUpdated, successful)
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
      bindString(1, url)
      bindLong(2, lastUpdated)
      bindLong(3, if (successful) 1L else 0L)
    }
    notifyQueries(-1185045893, {database.networkCheckQueries.select})
  }

  override fun removeAll(): Unit {
    driver.execute(1653286412, """DELETE FROM NetworkCheck""", 0)
    notifyQueries(1653286412, {database.networkCheckQueries.select})
  }

  /**
   * Each instance is bound to one url, and at most one row can match because url is UNIQUE.
   */
  private inner class SelectQuery<out T : Any>(
    @JvmField
    val url: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(select, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(-1457414120,
        """SELECT * FROM NetworkCheck WHERE url = ?""", 1) {
      bindString(1, url)
    }

    override fun toString(): String = "NetworkCheck.sq:select"
  }
}

internal class SessionQueriesImpl(
  private val database: GlobalDatabaseImpl,
  private val driver: SqlDriver,
) : TransacterImpl(driver), SessionQueries {
  /**
   * Holds the live selectActive queries so that both session writes can notify them.
   */
  internal val selectActive: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Only the newest active row by id is returned, so older rows that are still active stay hidden.
   * An empty result means no session is active.
   */
  override fun <T : Any> selectActive(mapper: (
    id: Long,
    uuid: String,
    startTimeMs: Long,
    endTimeMs: Long?,
    isActive: Boolean,
  ) -> T): Query<T> = Query(-1046434497, selectActive, driver, "Session.sq", "selectActive",
      "SELECT * FROM session WHERE isActive = 1 ORDER BY id DESC LIMIT 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4)!! == 1L
    )
  }

  override fun selectActive(): Query<Session> = selectActive { id, uuid, startTimeMs, endTimeMs,
      isActive ->
    Session(
      id,
      uuid,
      startTimeMs,
      endTimeMs,
      isActive
    )
  }

  /**
   * Leaves any row that is already active untouched, so two rows end up active unless endActive
   * ran first.
   */
  override fun insertActive(uuid: String, startTimeMs: Long): Unit {
    driver.execute(-1427683412, """
    |INSERT INTO session(uuid, startTimeMs, isActive)
    |VALUES (?, ?, 1)
    """.trimMargin(), 2) {
      bindString(1, uuid)
      bindLong(2, startTimeMs)
    }
    notifyQueries(-1427683412, {database.sessionQueries.selectActive})
  }

  /**
   * Closes every active row in one statement and stamps each one with the same endTimeMs, which
   * may be null.
   */
  override fun endActive(endTimeMs: Long?): Unit {
    driver.execute(-1862375542, """UPDATE session SET endTimeMs = ?, isActive = 0 WHERE isActive = 1""", 1) {
      bindLong(1, endTimeMs)
    }
    notifyQueries(-1862375542, {database.sessionQueries.selectActive})
  }
}

/**
 * Has no statements of its own and only exposes the transaction methods it inherits from
 * TransacterImpl.
 */
internal class UrlQueriesImpl(
  private val database: GlobalDatabaseImpl,
  private val driver: SqlDriver,
) : TransacterImpl(driver), UrlQueries
