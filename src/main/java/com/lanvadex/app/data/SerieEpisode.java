/*
 * Serializable episode model whose display name, URL, logo, category, season and episode numbers
 * are fixed at construction, plus a mutable watched flag.
 */
package com.lanvadex.app.data;

import java.io.Serializable;

public class SerieEpisode implements Serializable {
    private final String nomeExibicao;
    private final String url;
    private final String logoUrl;
    private final String categoria;
    private final int temporada;
    private final int episodio;
    /**
     * Starts false and lives only in this object. SeriesEpisodesStorage keeps the persisted
     * watched state, so this flag reflects saved progress only when set from there.
     */
    private boolean assistido;

    public SerieEpisode(String nomeExibicao, String url, String logoUrl, String categoria, int temporada, int episodio) {
        this.nomeExibicao = nomeExibicao;
        this.url = url;
        this.logoUrl = logoUrl;
        this.categoria = categoria;
        this.temporada = temporada;
        this.episodio = episodio;
    }

    public String getNomeExibicao() {
        return nomeExibicao;
    }

    public String getUrl() {
        return url;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getCategoria() {
        return categoria;
    }

    public int getTemporada() {
        return temporada;
    }

    public int getEpisodio() {
        return episodio;
    }

    public boolean isAssistido() {
        return assistido;
    }

    public void setAssistido(boolean assistido) {
        this.assistido = assistido;
    }
}
