package com.lanvadex.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Armazena favoritos e recentes em SharedPreferences.
 * Chave: URL do canal (identificador único).
 */
public class FavoritesAndRecentStorage {

    private static final String PREFS_NAME = "agora_ja_favorites_recent";
    private static final String KEY_FAVORITES = "favorite_urls";
    private static final String KEY_RECENT = "recent_urls";
    private static final int MAX_RECENT = 20;

    private final SharedPreferences prefs;

    public FavoritesAndRecentStorage(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Obtém o conjunto de URLs favoritadas. */
    public Set<String> getFavoriteUrls() {
        // The set returned by getStringSet must not be modified. addFavorite and removeFavorite
        // copy it before editing.
        return prefs.getStringSet(KEY_FAVORITES, new HashSet<>());
    }

    /** Verifica se uma URL está nos favoritos. */
    public boolean isFavorite(String url) {
        if (url == null) return false;
        Set<String> favorites = getFavoriteUrls();
        return favorites.contains(url);
    }

    /** Adiciona uma URL aos favoritos. */
    public void addFavorite(String url) {
        if (url == null) return;
        Set<String> favorites = new HashSet<>(getFavoriteUrls());
        favorites.add(url);
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply();
    }

    /** Remove uma URL dos favoritos. */
    public void removeFavorite(String url) {
        if (url == null) return;
        Set<String> favorites = new HashSet<>(getFavoriteUrls());
        favorites.remove(url);
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply();
    }

    /** Alterna favorito (adiciona se não estava, remove se estava). */
    public void toggleFavorite(String url) {
        if (url == null) return;
        // apply() updates the in-memory prefs at once, so isFavorite sees the previous toggle even
        // before the disk write ends.
        if (isFavorite(url)) {
            removeFavorite(url);
        } else {
            addFavorite(url);
        }
    }

    /** Obtém a lista de URLs assistidas recentemente (máx. 20). */
    public List<String> getRecentUrls() {
        List<String> recent = new ArrayList<>();
        // Recents are stored as recent_urls_size plus one key per index: recent_urls_0,
        // recent_urls_1, and so on. Reading stops at the saved size and at MAX_RECENT. Index keys
        // past the size are ignored.
        int size = prefs.getInt(KEY_RECENT + "_size", 0);
        for (int i = 0; i < size && i < MAX_RECENT; i++) {
            String url = prefs.getString(KEY_RECENT + "_" + i, null);
            if (url != null) {
                recent.add(url);
            }
        }
        return recent;
    }

    /** Adiciona uma URL aos recentes (remove duplicatas, coloca no topo). */
    public void addRecent(String url) {
        if (url == null) return;
        // Example: adding b to [a, b, c] gives [b, a, c]. Adding a new URL to a full list of 20
        // drops the last entry.
        LinkedList<String> recent = new LinkedList<>(getRecentUrls());
        // Remove se já existe
        recent.remove(url);
        // Adiciona no topo
        recent.addFirst(url);
        // Mantém apenas os últimos MAX_RECENT
        while (recent.size() > MAX_RECENT) {
            recent.removeLast();
        }
        // Salva
        SharedPreferences.Editor editor = prefs.edit();
        // Size and all entries go through one editor, so they are applied together.
        editor.putInt(KEY_RECENT + "_size", recent.size());
        for (int i = 0; i < recent.size(); i++) {
            editor.putString(KEY_RECENT + "_" + i, recent.get(i));
        }
        editor.apply();
    }
}
