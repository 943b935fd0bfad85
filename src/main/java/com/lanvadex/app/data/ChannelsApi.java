/*
 * Retrofit definition of the channels endpoint: a GET on canais.php with the channel type passed
 * as the tipo query parameter, decoded into a ChannelsResponse holding an array of ChannelApiItem
 * entries.
 */
package com.lanvadex.app.data;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit para API PHP de canais (parametro tipo).
 */
public interface ChannelsApi {

    @GET("canais.php")
    Call<ChannelsResponse> getChannels(@Query("tipo") String tipo);

    class ChannelsResponse {
        public boolean ok;
        public String tipo;
        public int total;
        public ChannelApiItem[] canais;
        public String erro;
    }

    class ChannelApiItem {
        public int id;
        public String nome;
        public String url;
        public String logo_url;
        public String categoria;
        public int ordem;
    }
}
