/*
 * Retrofit contract fetching remote configuration: one GET whose JSON fields map by name onto the
 * response class below.
 */
package com.lanvadex.app.data;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Interface Retrofit para buscar configurações remotas do app
 */
public interface AppConfigApi {

    @GET("lista_config_2026.php")
    Call<ListaConfig2026Response> getListaConfig2026();

    class ListaConfig2026Response {
        public boolean ok;
        public String url_lista_de_filmes_2026_filmes;
        public String url_lista_de_filmes_2026_serie;
        public String updated_at;
        public String erro;
    }
}
