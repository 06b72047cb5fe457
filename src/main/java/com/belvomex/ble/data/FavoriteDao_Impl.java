/*
 * Carries out the favorites data access on a given Room database. An insert goes through an
 * EntityInsertionAdapter inside a transaction, so a row that clashes on id or client_app replaces
 * the old row. Each query takes a pooled RoomSQLiteQuery, looks up columns by name, copies each
 * cursor row into a new Favorite, and closes the cursor and releases the statement in finally.
 * Every call first asserts that it is not running inside a suspending transaction.
 */
package com.belvomex.ble.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FavoriteDao_Impl implements FavoriteDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfFavorite;

  public FavoriteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavorite = new EntityInsertionAdapter(__db) {
      // SQL used for each insert
      @Override
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a new id. For example,
        // Favorite(0,"appA","x") gets a new row, and a later Favorite(0,"appA","y") clashes on
        // client_app, so the old row is deleted and a new one with a new id is inserted.
        return "INSERT OR REPLACE INTO `favorite_table` (`id`,`client_app`,`favorite`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Object value) {
        bindFavorite(stmt, (Favorite) value);
      }

      // Binds the entity's fields to the insert statement
      protected void bindFavorite(SupportSQLiteStatement stmt, Favorite value) {
        stmt.bindLong(1, value.getId());
        // A null field is bound as NULL. These columns are NOT NULL and have no default, so such
        // an insert fails with an exception.
        if (value.getClient_app() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getClient_app());
        }
        if (value.getFavorite() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFavorite());
        }
      }
    };
  }

  @Override
  public void addFavorite(final Favorite favorite) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, endTransaction runs without setTransactionSuccessful, so the insert is
    // rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFavorite.insert(favorite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Favorite> retrieveFavorites() {
    final String _sql = "Select * from favorite_table";
    // The statement is taken from a shared pool with zero arguments; the release in finally
    // returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfClientApp = CursorUtil.getColumnIndexOrThrow(_cursor, "client_app");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      // The list is sized from the row count; an empty table gives an empty list, not null.
      final List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Favorite _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpClient_app;
        if (_cursor.isNull(_cursorIndexOfClientApp)) {
          _tmpClient_app = null;
        } else {
          _tmpClient_app = _cursor.getString(_cursorIndexOfClientApp);
        }
        final String _tmpFavorite;
        if (_cursor.isNull(_cursorIndexOfFavorite)) {
          _tmpFavorite = null;
        } else {
          _tmpFavorite = _cursor.getString(_cursorIndexOfFavorite);
        }
        _item = new Favorite(_tmpId,_tmpClient_app,_tmpFavorite);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Favorite retrieveFavorites(final String client_app) {
    // LIKE treats the argument as a pattern. Percent and underscore act as wildcards, and ASCII
    // letters match regardless of case, so "AppA" finds the row "appa". A pattern can match
    // several rows, but only the first is returned.
    final String _sql = "Select * from favorite_table where client_app like ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (client_app == null) {
      // A null argument binds NULL; LIKE against NULL is never true, so the result is null.
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, client_app);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfClientApp = CursorUtil.getColumnIndexOrThrow(_cursor, "client_app");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final Favorite _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpClient_app;
        if (_cursor.isNull(_cursorIndexOfClientApp)) {
          _tmpClient_app = null;
        } else {
          _tmpClient_app = _cursor.getString(_cursorIndexOfClientApp);
        }
        final String _tmpFavorite;
        if (_cursor.isNull(_cursorIndexOfFavorite)) {
          _tmpFavorite = null;
        } else {
          _tmpFavorite = _cursor.getString(_cursorIndexOfFavorite);
        }
        _result = new Favorite(_tmpId,_tmpClient_app,_tmpFavorite);
      } else {
        // When no row matches, the method returns null and not an empty Favorite.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty list: the database looks this up for FavoriteDao and finds that it needs no converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
