/*
 * Serializable series model with an id, name, logo URL and category fixed at construction, a
 * growable SerieEpisode list and a mutable favourite flag. addEpisodio appends episodes in call
 * order.
 */
package com.lanvadex.app.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Serie implements Serializable {
    private final int id;
    private final String nome;
    private final String logoUrl;
    private final String categoria;
    private final List<SerieEpisode> episodios = new ArrayList<>();
    private boolean favoritada;

    public Serie(int id, String nome, String logoUrl, String categoria) {
        this.id = id;
        this.nome = nome;
        this.logoUrl = logoUrl;
        this.categoria = categoria;
    }

    public void addEpisodio(SerieEpisode episodio) {
        episodios.add(episodio);
    }

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getCategoria() {
        return categoria;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this Serie.
     */
    public List<SerieEpisode> getEpisodios() {
        return episodios;
    }

    public boolean isFavoritada() {
        return favoritada;
    }

    public void setFavoritada(boolean favoritada) {
        this.favoritada = favoritada;
    }
}
