/*
 * Holds one film from the catalog API or the cache: fixed catalog fields plus one mutable favorite
 * flag.
 */
package com.lanvadex.app.data;

public class Filme {
    private final int id;
    private final String nome;
    private final String url;
    private final String logoUrl;
    private final String categoria;
    private final int ordem;
    /**
     * The only mutable field. It always starts false and FilmeCacheEntity does not store it, so
     * callers must set it after building or loading a Filme.
     */
    private boolean favoritado;

    public Filme(int id, String nome, String url, String logoUrl, String categoria, int ordem) {
        this.id = id;
        this.nome = nome;
        this.url = url;
        this.logoUrl = logoUrl;
        this.categoria = categoria;
        this.ordem = ordem;
        this.favoritado = false;
    }

    public int getId() { return id; }
    public String getNome() { return nome; }
    public String getUrl() { return url; }
    public String getLogoUrl() { return logoUrl; }
    public String getCategoria() { return categoria; }
    public int getOrdem() { return ordem; }

    public boolean isFavoritado() { return favoritado; }
    public void setFavoritado(boolean favoritado) { this.favoritado = favoritado; }
}
