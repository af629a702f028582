/*
 * Implements the sites database with SQLDelight: a version 2 schema with one sites table, plus
 * SiteQueriesImpl, which reads sites three ways and changes which site is active. Every read
 * returns a Query registered in its own listener list. Every write passes all three lists to
 * notifyQueries, since the changed columns appear in each result. setActive and upsert with
 * setActive 1 leave exactly the chosen site active, while updateActiveUrl touches only sites that
 * are already active.
 */
package com.obnerex.community.data.playpub

import com.obnerex.community.data.PlayPubDatabase
import com.obnerex.community.data.Sites
import com.obnerex.community.sites.data.SiteQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import kotlin.reflect.KClass

internal val KClass<PlayPubDatabase>.schema: SqlDriver.Schema
  get() = PlayPubDatabaseImpl.Schema

internal fun KClass<PlayPubDatabase>.newInstance(driver: SqlDriver): PlayPubDatabase =
    PlayPubDatabaseImpl(driver)

internal class PlayPubDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), PlayPubDatabase {
  override val siteQueries: SiteQueriesImpl = SiteQueriesImpl(this, driver)

  // New databases get the sites table from create and version 1 files get it from migrate, so the
  // two statements must stay identical.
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

internal class SiteQueriesImpl(
  private val database: PlayPubDatabaseImpl,
  private val driver: SqlDriver,
) : TransacterImpl(driver), SiteQueries {
  /**
   * Each list collects the live queries of the read with the same name.
   */
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  internal val selectActive: MutableList<Query<*>> = copyOnWriteList()

  internal val withId: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns map by position in table order, and hasSlashS and isActive are true only when the
   * stored value is 1.
   */
  override fun <T : Any> selectAll(mapper: (
    id: String,
    url: String,
    hasSlashS: Boolean,
    isActive: Boolean,
  ) -> T): Query<T> = Query(-2082337405, selectAll, driver, "Site.sq", "selectAll",
      "SELECT * FROM sites") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!! == 1L,
      cursor.getLong(3)!! == 1L
    )
  }

  override fun selectAll(): Query<Sites> = selectAll { id, url, hasSlashS, isActive ->
    Sites(
      id,
      url,
      hasSlashS,
      isActive
    )
  }

  override fun <T : Any> selectActive(mapper: (
    id: String,
    url: String,
    hasSlashS: Boolean,
    isActive: Boolean,
  ) -> T): Query<T> = Query(1234553096, selectActive, driver, "Site.sq", "selectActive",
      "SELECT * FROM sites WHERE isActive = 1") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!! == 1L,
      cursor.getLong(3)!! == 1L
    )
  }

  override fun selectActive(): Query<Sites> = selectActive { id, url, hasSlashS, isActive ->
    Sites(
      id,
      url,
      hasSlashS,
      isActive
    )
  }

  /**
   * id is the primary key, so the result has zero or one row.
   */
  override fun <T : Any> withId(id: String, mapper: (
    id: String,
    url: String,
    hasSlashS: Boolean,
    isActive: Boolean,
  ) -> T): Query<T> = WithIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!! == 1L,
      cursor.getLong(3)!! == 1L
    )
  }

  override fun withId(id: String): Query<Sites> = withId(id) { id_, url, hasSlashS, isActive ->
    Sites(
      id_,
      url,
      hasSlashS,
      isActive
    )
  }

  override fun setActive(id: String): Unit {
    // The comparison id = ? evaluates to 1 for the matching row and 0 for every other row, so
    // every row is rewritten. With a active and b inactive, setActive("b") leaves only b active,
    // and an unknown id leaves no site active.
    driver.execute(1407306390, """UPDATE sites SET isActive = (id = ?)""", 1) {
      bindString(1, id)
    }
    notifyQueries(1407306390, {database.siteQueries.selectAll + database.siteQueries.selectActive +
        database.siteQueries.withId})
  }

  override fun updateActiveUrl(url: String): Unit {
    // Rewrites the url of every active site; when no site is active, nothing changes.
    driver.execute(-1226383522, """UPDATE sites SET url = ? WHERE isActive = 1""", 1) {
      bindString(1, url)
    }
    notifyQueries(-1226383522, {database.siteQueries.selectAll + database.siteQueries.selectActive +
        database.siteQueries.withId})
  }

  override fun setActiveIfNoneActive(id: String): Unit {
    // Activates the given site only while no site is active. An unknown id, or a site that is
    // already active, leaves the table unchanged.
    driver.execute(1917516590, """
    |UPDATE sites SET isActive = 1
    |WHERE id = ? AND NOT EXISTS (SELECT 1 FROM sites WHERE isActive = 1)
    """.trimMargin(), 1) {
      bindString(1, id)
    }
    notifyQueries(1917516590, {database.siteQueries.selectAll + database.siteQueries.selectActive +
        database.siteQueries.withId})
  }

  /**
   * A new site is inserted, an existing one keeps its isActive unless setActive is 1, which makes
   * it the only active site.
   */
  override fun upsert(
    url: String,
    hasSlashS: Boolean,
    id: String,
    setActive: Long,
  ): Unit {
    // All three statements commit together, and notification runs only after the transaction ends.
    transaction {
      // A new id gets a row with hasSlashS and isActive at their default of 0. An existing row is
      // ignored here, which keeps its isActive.
      driver.execute(-1651364340, """INSERT OR IGNORE INTO sites(id, url) VALUES (?, ?)""", 2) {
        bindString(1, id)
        bindString(2, url)
      }
      // Runs for new and existing rows alike, so url and hasSlashS always end up as passed.
      driver.execute(-1651364339, """UPDATE sites SET url = ?, hasSlashS = ? WHERE id = ?""", 3) {
        bindString(1, url)
        bindLong(2, if (hasSlashS) 1L else 0L)
        bindString(3, id)
      }
      // When setActive is 1, the WHERE clause holds for every row and only this id becomes active.
      // Any other value, such as 0 or 2, makes the WHERE clause false and changes no row.
      driver.execute(-1651364338, """UPDATE sites SET isActive = (id = ?) WHERE ? = 1""", 2) {
        bindString(1, id)
        bindLong(2, setActive)
      }
    }
    notifyQueries(-1651364340, {database.siteQueries.selectAll + database.siteQueries.selectActive +
        database.siteQueries.withId})
  }

  private inner class WithIdQuery<out T : Any>(
    @JvmField
    val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(withId, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(-1497546557,
        """SELECT * FROM sites WHERE id = ?""", 1) {
      bindString(1, id)
    }

    override fun toString(): String = "Site.sq:withId"
  }
}
