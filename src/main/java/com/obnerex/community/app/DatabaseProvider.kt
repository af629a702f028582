/*
 * Reading a queries property of each database makes sure both databases are created now.
 */
package com.obnerex.community.app

import com.obnerex.community.service.PlayPubServices

/** Builds the app's databases at start, ahead of their first query (their drivers open on it). */
object DatabaseProvider {
    fun init() {
        GlobalServices.database.networkCheckQueries
        PlayPubServices.database.siteQueries
    }
}
