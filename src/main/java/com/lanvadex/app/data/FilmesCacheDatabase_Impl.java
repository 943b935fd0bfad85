/*
 * Implements FilmesCacheDatabase for Room around a single table, filmes_cache. createOpenHelper
 * wraps a RoomOpenHelper delegate that creates, drops, opens and validates that table against
 * schema version 1. createInvalidationTracker registers the same table for change notifications,
 * and filmeCacheDao hands out one shared FilmeCacheDao_Impl. The delegate's onOpen stores the
 * opened handle and starts the tracker before any user callback runs. clearAllTables empties the
 * table inside a transaction and then compacts the file. No auto-migrations or migration specs are
 * declared.
 */
package com.lanvadex.app.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FilmesCacheDatabase_Impl extends FilmesCacheDatabase {
  // The DAO is created on first use. The field is volatile so the unlocked read in filmeCacheDao
  // sees a fully built instance.
  private volatile FilmeCacheDao _filmeCacheDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 is the schema version. The identity hash passed after the delegate must match the one
    // that createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The composite key (sourceKey, filmeId) lets one film id appear once per source. Only
        // ordem, sourceKey and filmeId are NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `filmes_cache` (`sourceKey` TEXT NOT NULL, `filmeId` INTEGER NOT NULL, `nome` TEXT, `url` TEXT, `logoUrl` TEXT, `categoria` TEXT, `ordem` INTEGER NOT NULL, PRIMARY KEY(`sourceKey`, `filmeId`))");
        // The sourceKey index serves the per-source reads and deletes that the repository issues.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_filmes_cache_sourceKey` ON `filmes_cache` (`sourceKey`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash that later opens compare with the hash given to
        // RoomOpenHelper.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'aaa74a75a370c0fddf6bbf7554c15ce2')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only filmes_cache is dropped. Each registered callback is then told that a destructive
        // migration happened.
        db.execSQL("DROP TABLE IF EXISTS `filmes_cache`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker is initialised, so the tracker and later callbacks
        // work on this handle.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any FTS sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected schema mirroring createAllTables. The boolean is NOT NULL, and the integer is
        // the primary-key position: 1 for sourceKey, 2 for filmeId, 0 for columns outside the key.
        final HashMap<String, TableInfo.Column> _columnsFilmesCache = new HashMap<String, TableInfo.Column>(7);
        _columnsFilmesCache.put("sourceKey", new TableInfo.Column("sourceKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilmesCache.put("filmeId", new TableInfo.Column("filmeId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilmesCache.put("nome", new TableInfo.Column("nome", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilmesCache.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilmesCache.put("logoUrl", new TableInfo.Column("logoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilmesCache.put("categoria", new TableInfo.Column("categoria", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilmesCache.put("ordem", new TableInfo.Column("ordem", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFilmesCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFilmesCache = new HashSet<TableInfo.Index>(1);
        _indicesFilmesCache.add(new TableInfo.Index("index_filmes_cache_sourceKey", false, Arrays.asList("sourceKey"), Arrays.asList("ASC")));
        final TableInfo _infoFilmesCache = new TableInfo("filmes_cache", _columnsFilmesCache, _foreignKeysFilmesCache, _indicesFilmesCache);
        final TableInfo _existingFilmesCache = TableInfo.read(db, "filmes_cache");
        // Any column, index or foreign-key difference fails validation. The message then prints
        // the expected and the found table info side by side.
        if (!_infoFilmesCache.equals(_existingFilmesCache)) {
          return new RoomOpenHelper.ValidationResult(false, "filmes_cache(com.lanvadex.app.data.FilmeCacheEntity).\n"
                  + " Expected:\n" + _infoFilmesCache + "\n"
                  + " Found:\n" + _existingFilmesCache);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "aaa74a75a370c0fddf6bbf7554c15ce2", "53490fab545906762997e3ce1187a088");
    // The helper uses the name and factory from Room's configuration, with the delegate above as
    // its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only filmes_cache is observed, since there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "filmes_cache");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since the delete and VACUUM below are blocking disk
    // work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `filmes_cache`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs. VACUUM runs only when no outer
      // transaction is still open, because SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lists the type converters the DAO needs so Room can check they were supplied.
    _typeConvertersMap.put(FilmeCacheDao.class, FilmeCacheDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public FilmeCacheDao filmeCacheDao() {
    // Fast path without locking. The lock is taken only while the DAO is still null, and the
    // second check keeps a single instance.
    if (_filmeCacheDao != null) {
      return _filmeCacheDao;
    } else {
      synchronized(this) {
        if(_filmeCacheDao == null) {
          _filmeCacheDao = new FilmeCacheDao_Impl(this);
        }
        return _filmeCacheDao;
      }
    }
  }
}
