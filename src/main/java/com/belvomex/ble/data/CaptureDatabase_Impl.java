/*
 * Sets up the Room database for a single table, favorite_table, in which each row holds an
 * auto-increment id, a client_app text that is unique through an index, and a favorite text.
 * createOpenHelper gives Room a schema-version-1 delegate that creates, drops, validates and opens
 * the schema and passes each lifecycle event to the registered RoomDatabase callbacks. The SQLite
 * helper itself comes from the configured factory. The invalidation tracker watches
 * favorite_table. favoriteDao lazily builds one FavoriteDao_Impl for this database, and
 * clearAllTables empties the table. No migrations, auto-migrations or type converters are
 * declared.
 */
package com.belvomex.ble.data;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CaptureDatabase_Impl extends CaptureDatabase {
  /**
   * Volatile so that the double-checked creation in favoriteDao hands other threads a fully built
   * DAO.
   */
  private volatile FavoriteDao _favoriteDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 1 is the schema version. The first hash passed after the delegate is the same
    // value that createAllTables stores in room_master_table, and Room compares the two when it
    // opens the database.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Creates the schema
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `favorite_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `client_app` TEXT NOT NULL, `favorite` TEXT NOT NULL)");
        // The unique index allows one row per client_app. With the DAO's INSERT OR REPLACE, adding
        // a favorite for an existing client_app replaces that app's row instead of failing.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_favorite_table_client_app` ON `favorite_table` (`client_app`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The master table keeps a single fixed-id row; OR REPLACE overwrites that row instead of
        // adding another.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'edf8fcb35694f40259995f2d15382c28')");
      }

      // Drops the schema
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only favorite_table is dropped here, and callbacks are then told that a destructive
        // migration took place.
        _db.execSQL("DROP TABLE IF EXISTS `favorite_table`");
        List _callbacks = mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        List _callbacks = mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onCreate(_db);
          }
        }
      }

      // Called when the database is opened
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker is bound to it before any
        // callback runs, so callbacks can already use both.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        List _callbacks = mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Full-text-search sync triggers are removed before a migration changes the schema.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected table layout with the one found on disk
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsFavoriteTable = new HashMap<String, TableInfo.Column>(3);
        // Column arguments are name, type, not-null, primary-key position, default value and
        // origin; only id has a primary-key position, namely 1.
        _columnsFavoriteTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFavoriteTable.put("client_app", new TableInfo.Column("client_app", "TEXT", true, 0, null, 1));
        _columnsFavoriteTable.put("favorite", new TableInfo.Column("favorite", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysFavoriteTable = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesFavoriteTable = new HashSet<TableInfo.Index>(1);
        _indicesFavoriteTable.add(new TableInfo.Index("index_favorite_table_client_app", true, Arrays.asList("client_app"), Arrays.asList("ASC")));
        final TableInfo _infoFavoriteTable = new TableInfo("favorite_table", _columnsFavoriteTable, _foreignKeysFavoriteTable, _indicesFavoriteTable);
        final TableInfo _existingFavoriteTable = TableInfo.read(_db, "favorite_table");
        // Any difference in columns, indices or foreign keys fails validation. The message then
        // shows both layouts, and Room does not open the database.
        if (! _infoFavoriteTable.equals(_existingFavoriteTable)) {
          return new RoomOpenHelper.ValidationResult(false, "favorite_table(com.belvomex.ble.data.Favorite).\n"
                  + " Expected:\n" + _infoFavoriteTable + "\n"
                  + " Found:\n" + _existingFavoriteTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "edf8fcb35694f40259995f2d15382c28", "0a3e331babac4f7dbcc8f1022bc31d3c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration picks the SQLite helper implementation, which opens the
    // named file through the callback above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // With no shadow tables and no views, observers are told only of changes to favorite_table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "favorite_table");
  }

  @Override
  public void clearAllTables() {
    // Deleting and vacuuming can block, so this must not be called from the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `favorite_table`");
      super.setTransactionSuccessful();
    } finally {
      // A full WAL checkpoint runs after the transaction ends. VACUUM runs only when no outer
      // transaction is still open, because it cannot run inside one.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // FavoriteDao needs no type converters; its entry maps to an empty list.
    _typeConvertersMap.put(FavoriteDao.class, FavoriteDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public FavoriteDao favoriteDao() {
    // Double-checked locking: the lock is taken only until the DAO exists, and the second check
    // inside it keeps two racing threads from building two DAOs.
    if (_favoriteDao != null) {
      return _favoriteDao;
    } else {
      synchronized(this) {
        if(_favoriteDao == null) {
          _favoriteDao = new FavoriteDao_Impl(this);
        }
        return _favoriteDao;
      }
    }
  }
}
