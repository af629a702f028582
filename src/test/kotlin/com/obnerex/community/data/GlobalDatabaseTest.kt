/*
 * Checks the network-check queries of `GlobalDatabase`. The `AndroidSqliteDriver` gets a null
 * name, which gives an in-memory database, so each test instance starts empty. The tests cover
 * insert then select, a replacing second insert for the same URL, and `removeAll`.
 */
package com.obnerex.community.data

import com.squareup.sqldelight.android.AndroidSqliteDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GlobalDatabaseTest {

    private val queries =
        GlobalDatabase(AndroidSqliteDriver(GlobalDatabase.Schema, RuntimeEnvironment.getApplication(), null)).networkCheckQueries

    @Test
    fun insertedNetworkCheckIsSelectedAgain() {
        queries.insert(url = "http://localhost:8765/community", lastUpdated = 5L, successful = true)
        val check = queries.select("http://localhost:8765/community").executeAsOne()
        assertEquals(5L, check.lastUpdated)
        assertEquals(true, check.successful)
    }

    @Test
    fun insertForTheSameUrlReplacesAndRemoveAllClears() {
        queries.insert(url = "http://localhost:8765/a", lastUpdated = 1L, successful = true)
        // A second insert for the same URL replaces the row; `executeAsOne` below would throw if
        // two rows matched.
        queries.insert(url = "http://localhost:8765/a", lastUpdated = 2L, successful = false)
        val check = queries.select("http://localhost:8765/a").executeAsOne()
        assertEquals(2L, check.lastUpdated)
        assertEquals(false, check.successful)
        queries.removeAll()
        // After `removeAll`, `executeAsOneOrNull` returns null instead of throwing.
        assertNull(queries.select("http://localhost:8765/a").executeAsOneOrNull())
    }
}
