/*
 * Retrofit definition of the films endpoint: a GET on filmes.php with its filters sent as query
 * parameters, plus the response types the reply is decoded into.
 */
package com.lanvadex.app.data;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit para API PHP de filmes (pagina, busca_titulo, etc).
 */
public interface FilmesApi {

    /**
     * The parameters are boxed types so a caller can pass null; Retrofit leaves out any query
     * parameter whose value is null, which lets the server apply its own default for that filter.
     */
    @GET("filmes.php")
    Call<FilmesResponse> getFilmes(
            @Query("pagina") Integer pagina,
            @Query("busca_titulo") String buscaTitulo,
            @Query("busca_categoria") String buscaCategoria,
            @Query("ordenacao") String ordenacao,
            @Query("ocultar_adultos") Boolean ocultarAdultos
    );

    /**
     * Carries the paging data (pagina, limite, total_paginas, total), the filters echoed back, the
     * list of categories and one page of films.
     */
    class FilmesResponse {
        public boolean ok;
        public int total;
        public int pagina;
        public int limite;
        public int total_paginas;
        public Filtros filtros;
        public String[] categorias;
        public FilmeApiItem[] filmes;
        public String erro;
    }

    class Filtros {
        public String busca_titulo;
        public String busca_categoria;
        public String ordenacao;
        public boolean ocultar_adultos;
    }

    /**
     * Has the same fields as Filme, with logo_url in snake case as in the response.
     */
    class FilmeApiItem {
        public int id;
        public String nome;
        public String url;
        public String logo_url;
        public String categoria;
        public int ordem;
    }
}
