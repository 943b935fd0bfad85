package com.lanvadex.app.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "filmes_cache")
public class FilmeCacheEntity {

    /**
     * sourceKey alone is the primary key, so the table holds at most one row per key. With
     * REPLACE, a later insert with the same key overwrites the earlier row.
     */
    @PrimaryKey
    @NonNull
    public String sourceKey;
    public int filmeId;
    public String nome;
    public String url;
    public String logoUrl;
    public String categoria;
    public int ordem;

    public FilmeCacheEntity() {
        this.sourceKey = "";
    }

    public FilmeCacheEntity(@NonNull String sourceKey, Filme filme) {
        this.sourceKey = sourceKey;
        this.filmeId = filme.getId();
        this.nome = filme.getNome();
        this.url = filme.getUrl();
        this.logoUrl = filme.getLogoUrl();
        this.categoria = filme.getCategoria();
        this.ordem = filme.getOrdem();
    }

    /**
     * Null text columns become "", so a Filme read from the cache has no null strings. favoritado
     * is not stored and always comes back false.
     */
    public Filme toFilme() {
        return new Filme(
                filmeId,
                nome != null ? nome : "",
                url != null ? url : "",
                logoUrl != null ? logoUrl : "",
                categoria != null ? categoria : "",
                ordem
        );
    }
}
