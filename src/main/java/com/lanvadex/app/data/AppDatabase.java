/*
 * Room database for the live-channel cache, with ChannelEntity rows reached through ChannelDao;
 * getInstance builds one shared instance on its first call.
 */
package com.lanvadex.app.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Banco Room do cache de canais ao vivo (tabela channel_cache), em arquivo proprio.
 */
@Database(entities = {ChannelEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract ChannelDao channelDao();

    // Volatile, so a thread that reads a non-null value outside the lock sees a fully built
    // database.
    private static volatile AppDatabase INSTANCE;

    public static AppDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each building a database.
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(
                            context.getApplicationContext(),
                            AppDatabase.class,
                            "agora_ja_channels_cache.db"
                    ).build();
                }
            }
        }
        return INSTANCE;
    }
}
