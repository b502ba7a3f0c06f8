/*
 * Writes a flag through DataStore, copies only config.db, and opens the copy with Room. The value
 * must be found there, so the write must already be in the main database file.
 */
package com.talvovan.kiki

import androidx.room.Room

import com.talvovan.kiki.database.PublicDatabase
import com.talvovan.kiki.preference.DataStore

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    @Test
    fun valueIsReadBackFromACopyOfTheDatabaseFileAlone() {
        DataStore.directBootAware = true
        // the backup (ConfigBackupHelper) copies config.db without any -wal / -journal file
        val app = RuntimeEnvironment.getApplication()
        app.getDatabasePath("config.db").copyTo(app.getDatabasePath("copy.db"))
        val db = Room.databaseBuilder(app, PublicDatabase::class.java, "copy.db")
            .allowMainThreadQueries().build()
        // A missing row also fails here, because null?.boolean gives null, not true.
        assertEquals(true, db.keyValuePairDao()["directBootAware"]?.boolean)
        db.close()
    }
}
