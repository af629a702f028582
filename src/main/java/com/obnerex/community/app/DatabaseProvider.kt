package com.obnerex.community.app

import com.obnerex.community.service.PlayPubServices

/** Opens the app's databases at start, ahead of their first query. */
object DatabaseProvider {
    fun init() {
        GlobalServices.database.networkCheckQueries
        PlayPubServices.database.siteQueries
    }
}
