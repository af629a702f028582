/*
 * Opens the sites database lazily on first access through an Android SQLite driver, which creates
 * or migrates the named file with PlayPubDatabase.Schema.
 */
package com.obnerex.community.database

import com.obnerex.community.data.PlayPubDatabase
import com.obnerex.community.service.AndroidService
import com.squareup.sqldelight.android.AndroidSqliteDriver

class DatabaseServiceImpl internal constructor(
  private val androidService: AndroidService
) : DatabaseService {
  override val database by lazy {
    PlayPubDatabase(
      AndroidSqliteDriver(
        PlayPubDatabase.Schema,
        androidService.context,
        "com.obnerex.community.data.playpub.db"
      )
    )
  }
}
