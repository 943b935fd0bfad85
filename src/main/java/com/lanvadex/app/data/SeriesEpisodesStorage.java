/*
 * Persists which episodes were watched as a set of string keys in its own SharedPreferences file,
 * separate from the settings file. Each key joins the series name and the episode URL, with season
 * and episode numbers left out.
 */
package com.lanvadex.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SeriesEpisodesStorage {
    private static final String PREFS_NAME = "agora_ja_series_episodes";
    private static final String KEY_WATCHED = "episodes_watched_keys";

    private final SharedPreferences prefs;

    public SeriesEpisodesStorage(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isWatched(String serieNome, SerieEpisode episodio) {
        return getWatchedKeys().contains(buildKey(serieNome, episodio));
    }

    public void setWatched(String serieNome, SerieEpisode episodio, boolean assistido) {
        Set<String> keys = getWatchedKeys();
        String key = buildKey(serieNome, episodio);
        if (assistido) {
            keys.add(key);
        } else {
            keys.remove(key);
        }
        prefs.edit().putStringSet(KEY_WATCHED, keys).apply();
    }

    private Set<String> getWatchedKeys() {
        // Copies the stored set because the set returned by getStringSet must not be modified.
        // setWatched edits the copy and writes the whole set back.
        return new HashSet<>(prefs.getStringSet(KEY_WATCHED, new HashSet<>()));
    }

    private String buildKey(String serieNome, SerieEpisode episodio) {
        return safe(serieNome).toLowerCase(Locale.ROOT).trim()
                + "|"
                + safe(episodio.getUrl()).toLowerCase(Locale.ROOT).trim();
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }
}
