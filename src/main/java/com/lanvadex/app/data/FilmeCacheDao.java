/*
 * Room DAO for the filmes_cache table, whose rows are grouped by sourceKey. insertAll overwrites a
 * row that has the same (sourceKey, filmeId) key, and getBySource returns one source's rows sorted
 * by nome.
 */
package com.lanvadex.app.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FilmeCacheDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<FilmeCacheEntity> filmes);

    @Query("DELETE FROM filmes_cache WHERE sourceKey = :sourceKey")
    void deleteBySource(String sourceKey);

    @Query("DELETE FROM filmes_cache")
    void deleteAll();

    @Query("SELECT * FROM filmes_cache WHERE sourceKey = :sourceKey ORDER BY nome ASC")
    List<FilmeCacheEntity> getBySource(String sourceKey);
}
