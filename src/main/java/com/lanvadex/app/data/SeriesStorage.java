/*
 * Keeps the user's favourite series as a set of trimmed, lower-cased names in a private
 * SharedPreferences file. Each read copies the stored set, and each add or remove writes back a
 * changed copy. Matching therefore ignores case and surrounding spaces, and null or blank names
 * are ignored.
 */
package com.lanvadex.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SeriesStorage {

    private static final String PREFS_NAME = "agora_ja_series";
    private static final String KEY_FAVORITES = "series_favorite_names";

    private final SharedPreferences prefs;

    public SeriesStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public Set<String> getFavoriteNames() {
        // Returns a copy, because the set that SharedPreferences returns must not be modified in
        // place.
        Set<String> saved = prefs.getStringSet(KEY_FAVORITES, new HashSet<>());
        return new HashSet<>(saved);
    }

    public boolean isFavorite(String serieNome) {
        if (serieNome == null || serieNome.trim().isEmpty()) return false;
        return getFavoriteNames().contains(normalize(serieNome));
    }

    public void addFavorite(String serieNome) {
        if (serieNome == null || serieNome.trim().isEmpty()) return;

        Set<String> favorites = getFavoriteNames();
        favorites.add(normalize(serieNome));

        prefs.edit()
                .putStringSet(KEY_FAVORITES, favorites)
                .apply();
    }

    public void removeFavorite(String serieNome) {
        if (serieNome == null || serieNome.trim().isEmpty()) return;

        Set<String> favorites = getFavoriteNames();
        favorites.remove(normalize(serieNome));

        prefs.edit()
                .putStringSet(KEY_FAVORITES, favorites)
                .apply();
    }

    /**
     * Both storing and lookup pass through this method, so "  Show " and "show" count as the same
     * favourite.
     */
    private String normalize(String value) {
        return value.trim()
                .toLowerCase(Locale.ROOT);
    }
}
