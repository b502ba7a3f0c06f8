/*
 * Declares the Room database that holds only KeyValuePair rows, and empties it on request.
 */
package com.talvovan.kiki.database

import androidx.room.Database
import androidx.room.RoomDatabase

/** The settings database ("config.db"); PublicDatabase_Impl is its implementation. */
@Database(entities = [KeyValuePair::class], version = 3)
abstract class PublicDatabase : RoomDatabase() {
    abstract fun keyValuePairDao(): KeyValuePair.Dao

    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `KeyValuePair`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            // SQLite refuses VACUUM inside a transaction, so it is skipped while one is still
            // open.
            if (!db.inTransaction()) db.execSQL("VACUUM")
        }
    }
}
