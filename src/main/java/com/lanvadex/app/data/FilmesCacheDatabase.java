/*
 * Provides one process-wide Room database for the film cache. It is built lazily from the
 * application context on the first getInstance call, and the film cache DAO is reached through
 * filmeCacheDao().
 */
package com.lanvadex.app.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class FilmesCacheDatabase extends RoomDatabase {
    public abstract FilmeCacheDao filmeCacheDao();

    private static volatile FilmesCacheDatabase INSTANCE;

    /**
     * Double-checked locking makes concurrent first callers build only one database. The volatile
     * field plus the second null check inside the lock give this guarantee.
     */
    public static FilmesCacheDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (FilmesCacheDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(
                            context.getApplicationContext(),
                            FilmesCacheDatabase.class,
                            "agora_ja_filmes_cache.db"
                    ).build();
                }
            }
        }
        return INSTANCE;
    }
}
