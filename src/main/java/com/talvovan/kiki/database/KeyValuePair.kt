/*
 * Stores one typed setting as a Room row and reads it back. put(Boolean) tags the row TYPE_BOOLEAN
 * and writes one byte. Each typed getter returns null unless the tag matches, so callers can
 * supply a default with ?:.
 */
package com.talvovan.kiki.database

import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/** One setting of DataStore: its key, the type of its value and the value's bytes. */
@Entity
class KeyValuePair() {
    companion object {
        const val TYPE_UNINIT = 0
        const val TYPE_BOOLEAN = 1
        const val TYPE_STRING = 5
    }

    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM `KeyValuePair` WHERE `key` = :key")
        operator fun get(key: String): KeyValuePair?

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun put(value: KeyValuePair): Long

        @Query("DELETE FROM `KeyValuePair` WHERE `key` = :key")
        fun delete(key: String): Int
    }

    @PrimaryKey
    var key: String = ""
    var valueType: Int = TYPE_UNINIT
    var value: ByteArray = ByteArray(0)

    constructor(key: String) : this() {
        this.key = key
    }

    /**
     * Example: after put(true), value is [1] and boolean is true, while string is null because the
     * tag is 1, not 5.
     */
    val boolean: Boolean? get() = if (valueType == TYPE_BOOLEAN) value[0] != 0.toByte() else null
    val string: String? get() = if (valueType == TYPE_STRING) String(value, Charsets.UTF_8) else null

    fun put(value: Boolean): KeyValuePair {
        valueType = TYPE_BOOLEAN
        this.value = byteArrayOf(if (value) 1 else 0)
        return this
    }
}
