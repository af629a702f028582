/*
 * The object delegates to one DatabaseServiceImpl, created when the object is first loaded.
 */
package com.obnerex.community.database

import com.obnerex.community.data.PlayPubDatabase
import com.obnerex.community.service.PlayPubAndroidService

interface DatabaseService {
    val database: PlayPubDatabase
}

/**
 * The database opens on first use, in the context PlayPubAndroidService was bound to.
 */
object PlayPubDatabaseService : DatabaseService by DatabaseServiceImpl(PlayPubAndroidService)
