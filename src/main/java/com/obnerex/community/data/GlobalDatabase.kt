/*
 * Declares the SQLDelight database entry point, which exposes query objects for network checks,
 * sessions and URLs and gets transaction support from Transacter.
 */
package com.obnerex.community.data

import com.obnerex.community.ailtn.data.SessionQueries
import com.obnerex.community.ailtn.data.UrlQueries
import com.obnerex.community.data.app.schema
import com.obnerex.community.data.app.newInstance
import com.obnerex.community.network.data.NetworkCheckQueries
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver

interface GlobalDatabase : Transacter {

    val networkCheckQueries: NetworkCheckQueries
    val sessionQueries: SessionQueries
    val urlQueries: UrlQueries

    companion object {

        /**
         * Lets callers write GlobalDatabase(driver), with construction handed to newInstance on
         * the class reference.
         */
        operator fun invoke(driver: SqlDriver): GlobalDatabase {
            return GlobalDatabase::class.newInstance(driver)
        }

        /**
         * The getter looks the schema up on each access rather than caching it.
         */
        val Schema: SqlDriver.Schema
            get() = GlobalDatabase::class.schema
    }
}
