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
    fun valueIsReadBackFromAReopenedDatabase() {
        DataStore.directBootAware = true
        val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), PublicDatabase::class.java, "config.db")
            .allowMainThreadQueries().build()
        assertEquals(true, db.keyValuePairDao()["directBootAware"]?.boolean)
        db.close()
    }
}
