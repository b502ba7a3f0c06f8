/*
 * Reads and writes settings through the KeyValuePair Dao. It opens the database lazily and reopens
 * it when Core.app is a different object. Every access is a blocking query on the caller's thread,
 * including the main thread.
 */
package com.talvovan.kiki.preference

import android.app.Application

import androidx.room.Room
import androidx.room.RoomDatabase

import com.talvovan.kiki.Core
import com.talvovan.kiki.database.KeyValuePair
import com.talvovan.kiki.database.PublicDatabase

/** Settings kept in PublicDatabase ("config.db", the file ConfigBackupHelper backs up). */
object DataStore {
    private var db: PublicDatabase? = null
    private var dbApp: Application? = null

    /** The database of the current Application (Core.app), opened on first use. */
    private val publicStore: KeyValuePair.Dao
        get() {
            // On first use dbApp is null, so this branch always opens the database. After that it
            // runs only when the Application instance changes, and it closes the old handle first.
            if (dbApp !== Core.app) {
                db?.close()
                db = Room.databaseBuilder(Core.app, PublicDatabase::class.java, "config.db")
                    .setJournalMode(RoomDatabase.JournalMode.TRUNCATE).allowMainThreadQueries().build()
                dbApp = Core.app
            }
            return db!!.keyValuePairDao()
        }

    /**
     * A missing row and a row of another type both read as "vpn".
     */
    val serviceMode: String get() = publicStore["serviceMode"]?.string ?: "vpn"

    /** Starts the service on the locked boot (true) rather than after unlock (false, default). */
    var directBootAware: Boolean
        get() = publicStore["directBootAware"]?.boolean ?: false
        set(value) {
            publicStore.put(KeyValuePair("directBootAware").put(value))
        }
}
