package com.lanvadex.app.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;

@Entity(tableName = "filmes_cache", primaryKeys = {"sourceKey", "filmeId"})
public class FilmeCacheEntity {

    /**
     * sourceKey and filmeId together are the primary key (as FilmesCacheDatabase_Impl creates the
     * table), so a source holds one row per film. With REPLACE, a later insert of the same film
     * under the same key overwrites the earlier row.
     */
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
