/*
 * Keeps per-user film state in one private SharedPreferences file. Favourite ids live in a string
 * set and favourite details in a JSON array under a separate key. Watch history holds up to 60 ids
 * in indexed int keys, and resume positions are keyed by film id plus a URL hash. Each method
 * reads the stored value, rebuilds it in memory and writes the whole value back with apply(). The
 * two favourite stores are updated together only by addFavorite(Filme) and removeFavorite.
 */
package com.lanvadex.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilmesStorage {
    private static final String PREFS_NAME = "agora_ja_filmes";
    private static final String KEY_FAVORITES = "filmes_favorite_ids";
    private static final String KEY_FAVORITES_DATA = "filmes_favorite_data";
    private static final String KEY_HISTORICO = "filmes_historico_ids";
    private static final int MAX_HISTORICO = 60;

    private final SharedPreferences prefs;

    public FilmesStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public Set<Integer> getFavoriteIds() {
        // Entries that are not numbers are skipped. The returned set is a fresh copy the caller
        // may change.
        Set<String> set = prefs.getStringSet(KEY_FAVORITES, new HashSet<>());
        Set<Integer> out = new HashSet<>();
        for (String s : set) {
            try {
                out.add(Integer.parseInt(s));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    public boolean isFavorite(int filmeId) {
        return getFavoriteIds().contains(filmeId);
    }

    /**
     * Updates both stores. In the JSON list the film replaces any entry with the same id and moves
     * to the end.
     */
    public void addFavorite(Filme filme) {
        // Salva o ID
        Set<String> ids = new HashSet<>();
        for (Integer id : getFavoriteIds()) ids.add(String.valueOf(id));
        ids.add(String.valueOf(filme.getId()));
        // A new set is written instead of editing the one from getStringSet, which
        // SharedPreferences does not allow callers to modify.
        prefs.edit().putStringSet(KEY_FAVORITES, ids).apply();
        
        // Salva o filme completo (para ter a capa)
        List<Filme> filmes = getFavoriteFilmes();
        filmes.removeIf(f -> f.getId() == filme.getId()); // Remove se ja existe
        filmes.add(filme);
        saveFavoriteFilmes(filmes);
    }

    /**
     * Touches only the id set, so getFavoriteFilmes will not list this film. toggleFavorite adds
     * through this overload.
     */
    public void addFavorite(int filmeId) {
        Set<String> ids = new HashSet<>();
        for (Integer id : getFavoriteIds()) ids.add(String.valueOf(id));
        ids.add(String.valueOf(filmeId));
        prefs.edit().putStringSet(KEY_FAVORITES, ids).apply();
    }

    public void removeFavorite(int filmeId) {
        Set<String> ids = new HashSet<>();
        for (Integer id : getFavoriteIds()) {
            if (id != filmeId) ids.add(String.valueOf(id));
        }
        prefs.edit().putStringSet(KEY_FAVORITES, ids).apply();
        
        // Remove o filme completo
        List<Filme> filmes = getFavoriteFilmes();
        filmes.removeIf(f -> f.getId() == filmeId);
        saveFavoriteFilmes(filmes);
    }

    public void toggleFavorite(int filmeId) {
        if (isFavorite(filmeId)) {
            removeFavorite(filmeId);
        } else {
            addFavorite(filmeId);
        }
    }

    public List<Filme> getFavoriteFilmes() {
        List<Filme> filmes = new ArrayList<>();
        // Parsing stops at the first entry lacking id, nome or url, or at malformed JSON, and
        // returns the films read so far. A logoUrl saved as "" for null reads back as "", not
        // null.
        String json = prefs.getString(KEY_FAVORITES_DATA, "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                Filme f = new Filme(
                    obj.getInt("id"),
                    obj.getString("nome"),
                    obj.getString("url"),
                    obj.optString("logoUrl", null),
                    obj.optString("categoria", ""),
                    obj.optInt("ordem", 0)
                );
                // Every film loaded here is marked favourited, whatever flag it had when saved.
                f.setFavoritado(true);
                filmes.add(f);
            }
        } catch (JSONException ignored) {}
        return filmes;
    }

    private void saveFavoriteFilmes(List<Filme> filmes) {
        try {
            JSONArray arr = new JSONArray();
            for (Filme f : filmes) {
                JSONObject obj = new JSONObject();
                obj.put("id", f.getId());
                obj.put("nome", f.getNome());
                obj.put("url", f.getUrl());
                obj.put("logoUrl", f.getLogoUrl() != null ? f.getLogoUrl() : "");
                obj.put("categoria", f.getCategoria() != null ? f.getCategoria() : "");
                obj.put("ordem", f.getOrdem());
                arr.put(obj);
            }
            prefs.edit().putString(KEY_FAVORITES_DATA, arr.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Reads _size first and then keys _0, _1 and so on. The count is capped at MAX_HISTORICO, and
     * negative stored ids are skipped.
     */
    public List<Integer> getHistoricoIds() {
        // Ordem simples (mais recente primeiro), um id por chave indexada,
        // pois StringSet nao preserva ordem.
        List<Integer> out = new ArrayList<>();
        int size = prefs.getInt(KEY_HISTORICO + "_size", 0);
        for (int i = 0; i < size && i < MAX_HISTORICO; i++) {
            int id = prefs.getInt(KEY_HISTORICO + "_" + i, -1);
            if (id >= 0) out.add(id);
        }
        return out;
    }

    public void addHistorico(int filmeId) {
        // Negative ids are rejected, since the reader treats them as missing entries.
        if (filmeId < 0) return;
        LinkedList<Integer> hist = new LinkedList<>(getHistoricoIds());
        // Remove se já existe e adiciona no topo (mais recente)
        hist.remove((Integer) filmeId);
        hist.addFirst(filmeId);
        while (hist.size() > MAX_HISTORICO) hist.removeLast();

        SharedPreferences.Editor e = prefs.edit();
        // Keys past the new size may remain from a longer history. They are ignored because reads
        // stop at _size.
        e.putInt(KEY_HISTORICO + "_size", hist.size());
        for (int i = 0; i < hist.size(); i++) {
            e.putInt(KEY_HISTORICO + "_" + i, hist.get(i));
        }
        e.apply();
    }

    private static final String KEY_PLAYBACK_POS_PREFIX = "filmes_playback_pos_";

    public void savePlaybackPosition(int filmeId, String filmeUrl, long positionMs) {
        String key = buildPlaybackKey(filmeId, filmeUrl);
        if (key == null) return;
        // Negative positions are stored as 0.
        prefs.edit().putLong(key, Math.max(0L, positionMs)).apply();
    }

    public long getPlaybackPosition(int filmeId, String filmeUrl) {
        String key = buildPlaybackKey(filmeId, filmeUrl);
        if (key == null) return 0L;
        return Math.max(0L, prefs.getLong(key, 0L));
    }

    public void clearPlaybackPosition(int filmeId, String filmeUrl) {
        String key = buildPlaybackKey(filmeId, filmeUrl);
        if (key == null) return;
        prefs.edit().remove(key).apply();
    }

    /**
     * A key is null only when the id is negative and the URL is blank. Otherwise it is prefix, id,
     * "_", then the hex hashCode of the URL. URLs with equal hash codes and the same id share one
     * key.
     */
    private String buildPlaybackKey(int filmeId, String filmeUrl) {
        if (filmeId < 0 && (filmeUrl == null || filmeUrl.trim().isEmpty())) return null;
        String safeUrl = filmeUrl == null ? "" : filmeUrl;
        return KEY_PLAYBACK_POS_PREFIX + filmeId + "_" + Integer.toHexString(safeUrl.hashCode());
    }
}
