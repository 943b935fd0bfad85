/*
 * Implements FilmeCacheDao on a RoomDatabase with explicit SQL. The constructor prepares one
 * insert adapter and two reusable delete statements. Each write runs in its own transaction, and
 * the read maps cursor columns to FilmeCacheEntity fields by name. Every method first asserts that
 * it is not inside a suspending Room transaction.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FilmeCacheDao_Impl implements FilmeCacheDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FilmeCacheEntity> __insertionAdapterOfFilmeCacheEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySource;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FilmeCacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFilmeCacheEntity = new EntityInsertionAdapter<FilmeCacheEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here sets the bind indexes below, 1 for sourceKey through 7 for ordem.
        // INSERT OR REPLACE carries out the DAO's REPLACE strategy on the (sourceKey, filmeId)
        // key.
        return "INSERT OR REPLACE INTO `filmes_cache` (`sourceKey`,`filmeId`,`nome`,`url`,`logoUrl`,`categoria`,`ordem`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FilmeCacheEntity entity) {
        // Nullable strings bind SQL NULL. The int columns always bind a value, so an unset filmeId
        // is stored as 0.
        if (entity.sourceKey == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.sourceKey);
        }
        statement.bindLong(2, entity.filmeId);
        if (entity.nome == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.nome);
        }
        if (entity.url == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.url);
        }
        if (entity.logoUrl == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.logoUrl);
        }
        if (entity.categoria == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.categoria);
        }
        statement.bindLong(7, entity.ordem);
      }
    };
    // Shared statements are compiled once and handed out through acquire/release; each method
    // releases its statement in a finally block so the next call can reuse it.
    this.__preparedStmtOfDeleteBySource = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM filmes_cache WHERE sourceKey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM filmes_cache";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<FilmeCacheEntity> filmes) {
    __db.assertNotSuspendingTransaction();
    // All rows go in one transaction: if any row throws, setTransactionSuccessful is skipped and
    // endTransaction rolls back the whole batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFilmeCacheEntity.insert(filmes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBySource(final String sourceKey) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySource.acquire();
    // The argument is bound before the transaction opens, and the outer finally releases the
    // statement whether or not the delete succeeds.
    if (sourceKey == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, sourceKey);
    }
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
  public List<FilmeCacheEntity> getBySource(final String sourceKey) {
    final String _sql = "SELECT * FROM filmes_cache WHERE sourceKey = ? ORDER BY nome ASC";
    // Pooled query object sized for one bound argument; the finally block below returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sourceKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once, so the column order of SELECT * does not matter;
      // a missing column throws before any row is read.
      final int _cursorIndexOfSourceKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceKey");
      final int _cursorIndexOfFilmeId = CursorUtil.getColumnIndexOrThrow(_cursor, "filmeId");
      final int _cursorIndexOfNome = CursorUtil.getColumnIndexOrThrow(_cursor, "nome");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "logoUrl");
      final int _cursorIndexOfCategoria = CursorUtil.getColumnIndexOrThrow(_cursor, "categoria");
      final int _cursorIndexOfOrdem = CursorUtil.getColumnIndexOrThrow(_cursor, "ordem");
      // Capacity comes from the cursor's row count, so the list does not grow while rows are
      // added.
      final List<FilmeCacheEntity> _result = new ArrayList<FilmeCacheEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FilmeCacheEntity _item;
        _item = new FilmeCacheEntity();
        if (_cursor.isNull(_cursorIndexOfSourceKey)) {
          _item.sourceKey = null;
        } else {
          _item.sourceKey = _cursor.getString(_cursorIndexOfSourceKey);
        }
        // The int columns are read directly, while the string columns check isNull first so that
        // NULL becomes a Java null.
        _item.filmeId = _cursor.getInt(_cursorIndexOfFilmeId);
        if (_cursor.isNull(_cursorIndexOfNome)) {
          _item.nome = null;
        } else {
          _item.nome = _cursor.getString(_cursorIndexOfNome);
        }
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfLogoUrl)) {
          _item.logoUrl = null;
        } else {
          _item.logoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
        }
        if (_cursor.isNull(_cursorIndexOfCategoria)) {
          _item.categoria = null;
        } else {
          _item.categoria = _cursor.getString(_cursorIndexOfCategoria);
        }
        _item.ordem = _cursor.getInt(_cursorIndexOfOrdem);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
