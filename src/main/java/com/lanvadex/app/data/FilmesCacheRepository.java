/*
 * Stores one film list per source key in the Room cache. getBySource maps stored rows back to
 * Filme objects, and replaceBySource swaps out everything held under a key.
 */
package com.lanvadex.app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache local de listas de filmes por source key.
 */
public class FilmesCacheRepository {
    private final FilmeCacheDao dao;

    public FilmesCacheRepository(Context context) {
        FilmesCacheDatabase db = FilmesCacheDatabase.getInstance(context);
        dao = db.filmeCacheDao();
    }

    public List<Filme> getBySource(String sourceKey) {
        List<FilmeCacheEntity> rows = dao.getBySource(sourceKey);
        List<Filme> out = new ArrayList<>();
        // A null DAO result yields an empty, modifiable list, so callers never get null.
        if (rows == null) return out;
        for (FilmeCacheEntity row : rows) out.add(row.toFilme());
        return out;
    }

    public void replaceBySource(String sourceKey, List<Filme> filmes) {
        // Delete and insert are separate DAO calls, so a reader between them sees the source
        // empty. Null or empty input leaves the source cleared.
        dao.deleteBySource(sourceKey);
        if (filmes == null || filmes.isEmpty()) return;
        List<FilmeCacheEntity> rows = new ArrayList<>(filmes.size());
        for (Filme f : filmes) {
            rows.add(new FilmeCacheEntity(sourceKey, f));
        }
        dao.insertAll(rows);
    }

    public void clearAll() {
        dao.deleteAll();
    }
}
