/*
 * Implements ChannelDao on the channel_cache table with Room's runtime helpers. The constructor
 * prepares one insert adapter and two reusable delete statements, which live as long as this
 * object. The three write methods each run inside a database transaction. The two read methods
 * build an IN list with one placeholder per source, bind the sources, read the cursor, then
 * release the pooled query.
 */
package com.lanvadex.app.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChannelDao_Impl implements ChannelDao {
  // The database that every method below uses for its transactions, statements and queries.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ChannelEntity> __insertionAdapterOfChannelEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySource;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ChannelDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter compiles the INSERT OR REPLACE once and rebinds it for each entity.
    this.__insertionAdapterOfChannelEntity = new EntityInsertionAdapter<ChannelEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order matches bind indexes 1 to 5 below. Changing one side requires changing
        // the other.
        return "INSERT OR REPLACE INTO `channel_cache` (`name`,`url`,`logoUrl`,`category`,`source`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ChannelEntity entity) {
        // Null strings are bound as SQL NULL; for url and source that fails the NOT NULL
        // constraint, as Room's generated code would.
        if (entity.name == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.name);
        }
        if (entity.url == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.url);
        }
        if (entity.logoUrl == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.logoUrl);
        }
        if (entity.category == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.category);
        }
        if (entity.source == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.source);
        }
      }
    };
    // The shared statement is compiled once and reused. Each use acquires it and must release it.
    this.__preparedStmtOfDeleteBySource = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM channel_cache WHERE source = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM channel_cache";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<ChannelEntity> channels) {
    // This is Room's check that a blocking call is not made inside a suspending transaction; each
    // DAO method runs it before touching the database.
    __db.assertNotSuspendingTransaction();
    // The whole list is written in one transaction: either every row is written or none is.
    __db.beginTransaction();
    try {
      // The adapter binds and executes each entity in list order. Any failure throws before
      // setTransactionSuccessful, so endTransaction rolls back every row already written.
      __insertionAdapterOfChannelEntity.insert(channels);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBySource(final String source) {
    __db.assertNotSuspendingTransaction();
    // A null source binds NULL, and "source = NULL" matches no row, so nothing is deleted.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySource.acquire();
    if (source == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, source);
    }
    // The outer try releases the statement even when beginTransaction or the delete throws.
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteBySource.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // This takes no arguments but follows the same order as deleteBySource: acquire, transaction,
    // then release in finally.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ChannelEntity> getChannelsBySources(final List<String> sources) {
    // One "?" per source in the IN list, each bound below; the SQL text never holds a value.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM channel_cache WHERE source IN (");
    // A null list still gets one placeholder, bound to NULL. "source IN (NULL)" matches no row, so
    // the result is empty. For example, three sources give "IN (?,?,?)" and an _argCount of 3.
    final int _inputSize = sources == null ? 1 : sources.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    // The query object comes from a shared pool sized by _argCount. The finally block below must
    // release it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // SQLite bind indexes start at 1, so the loop binds sources[i] at index i + 1.
    int _argIndex = 1;
    if (sources == null) {
      _statement.bindNull(_argIndex);
    } else {
      for (String _item : sources) {
        if (_item == null) {
          _statement.bindNull(_argIndex);
        } else {
          _statement.bindString(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    __db.assertNotSuspendingTransaction();
    // This is the blocking read. The false means the cursor is not copied into memory first, so it
    // must be read and closed here.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the SELECT * column order does not matter. A missing
      // column throws instead of reading the wrong field.
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      // The list is sized to the row count so it does not grow while rows are added.
      final List<ChannelEntity> _result = new ArrayList<ChannelEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChannelEntity _item_1;
        _item_1 = new ChannelEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item_1.name = null;
        } else {
          _item_1.name = _cursor.getString(_cursorIndexOfName);
        }
        // url is read with no null check because the column is NOT NULL.
        _item_1.url = _cursor.getString(_cursorIndexOfUrl);
        if (_cursor.isNull(_cursorIndexOfLogoUrl)) {
          _item_1.logoUrl = null;
        } else {
          _item_1.logoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _item_1.category = null;
        } else {
          _item_1.category = _cursor.getString(_cursorIndexOfCategory);
        }
        // source is NOT NULL too, so it is read directly.
        _item_1.source = _cursor.getString(_cursorIndexOfSource);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countBySources(final List<String> sources) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM channel_cache WHERE source IN (");
    // The IN list and bindings are built exactly as in getChannelsBySources; a null list binds
    // NULL and gives 0.
    final int _inputSize = sources == null ? 1 : sources.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (sources == null) {
      _statement.bindNull(_argIndex);
    } else {
      for (String _item : sources) {
        if (_item == null) {
          _statement.bindNull(_argIndex);
        } else {
          _statement.bindString(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // COUNT(*) always returns one row; 0 is kept as a fallback for an empty cursor.
      final int _result;
      if (_cursor.moveToFirst()) {
        // The only column is the count, at index 0.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list: every column is a plain string, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
