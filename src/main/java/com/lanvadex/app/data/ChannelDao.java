package com.lanvadex.app.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChannelDao {

    /**
     * An M3U may list the same URL twice; the later row replaces the earlier one instead of
     * failing the whole insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ChannelEntity> channels);

    @Query("DELETE FROM channel_cache WHERE source = :source")
    void deleteBySource(String source);

    @Query("DELETE FROM channel_cache")
    void deleteAll();

    /**
     * Rows come back in no particular order; ChannelRepository sorts them.
     */
    @Query("SELECT * FROM channel_cache WHERE source IN (:sources)")
    List<ChannelEntity> getChannelsBySources(List<String> sources);

    @Query("SELECT COUNT(*) FROM channel_cache WHERE source IN (:sources)")
    int countBySources(List<String> sources);
}
