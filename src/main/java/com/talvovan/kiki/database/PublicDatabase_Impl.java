/*
 * Room database implementation holding one `KeyValuePair` table. `createOpenHelper` wraps a
 * `RoomOpenHelper` delegate for schema version 3. The delegate creates and drops the table, checks
 * its shape after a migration, and hands the opened database to the invalidation tracker and any
 * registered callbacks. An identity hash written to `room_master_table` and passed to
 * `RoomOpenHelper` ties the stored schema to this code. The DAO is built lazily, once per
 * database, with double-checked locking.
 */
package com.talvovan.kiki.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class PublicDatabase_Impl extends PublicDatabase {
  /**
   * Volatile so that the unlocked first read in `keyValuePairDao` sees a fully built DAO.
   */
  private volatile KeyValuePair.Dao _dao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `key` is the primary key, so each key holds at most one row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `KeyValuePair` (`key` TEXT NOT NULL, `valueType` INTEGER NOT NULL, `value` BLOB NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // `RoomOpenHelper` compares this stored hash with the one given to its constructor when
        // the database opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f1aab1fb633378621635c344dbc8ac7b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `KeyValuePair`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the tracker is set up and the callbacks run, so both can
        // use it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The last argument is the column's position in the primary key: `key` is 1 and the other
        // columns are 0 because they are not part of it.
        final HashMap<String, TableInfo.Column> _columnsKeyValuePair = new HashMap<String, TableInfo.Column>(3);
        _columnsKeyValuePair.put("key", new TableInfo.Column("key", "TEXT", true, 1));
        _columnsKeyValuePair.put("valueType", new TableInfo.Column("valueType", "INTEGER", true, 0));
        _columnsKeyValuePair.put("value", new TableInfo.Column("value", "BLOB", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKeyValuePair = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKeyValuePair = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKeyValuePair = new TableInfo("KeyValuePair", _columnsKeyValuePair, _foreignKeysKeyValuePair, _indicesKeyValuePair);
        final TableInfo _existingKeyValuePair = TableInfo.read(_db, "KeyValuePair");
        // After a migration, the table on disk must match the expected columns, foreign keys and
        // indices exactly; otherwise both descriptions go into the exception.
        if (! _infoKeyValuePair.equals(_existingKeyValuePair)) {
          throw new IllegalStateException("Migration didn't properly handle KeyValuePair(com.talvovan.kiki.database.KeyValuePair).\n"
                  + " Expected:\n" + _infoKeyValuePair + "\n"
                  + " Found:\n" + _existingKeyValuePair);
        }
      }
    }, "f1aab1fb633378621635c344dbc8ac7b", "a79ada0ab5ab3b894f420add507b1e8f");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory from the configuration creates the actual helper, so the SQLite implementation
    // depends on how the database was configured.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only `KeyValuePair` is tracked, so observers hear of writes to that table alone.
    return new InvalidationTracker(this, "KeyValuePair");
  }

  @Override
  public KeyValuePair.Dao keyValuePairDao() {
    // The fast path skips the lock once the DAO exists.
    if (_dao != null) {
      return _dao;
    } else {
      synchronized(this) {
        // This check is repeated under the lock so that two threads arriving together cannot each
        // build a DAO.
        if(_dao == null) {
          _dao = new KeyValuePairDao_PublicDatabase_Impl(this);
        }
        return _dao;
      }
    }
  }
}
