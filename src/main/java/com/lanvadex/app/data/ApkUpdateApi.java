/*
 * Retrofit contract for the APK update check: one GET against the base URL, whose JSON Gson maps
 * onto the two classes below by field name.
 */
package com.lanvadex.app.data;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Interface Retrofit para consultar atualizações de APK
 */
public interface ApkUpdateApi {

    @GET("apk_update.php")
    Call<ApkUpdateResponse> getLatestApkUpdate();

    /**
     * Field names must match the JSON keys exactly, since no serialized-name annotations are used.
     */
    class ApkUpdateResponse {
        public boolean ok;
        public boolean tem_atualizacao;
        public ApkItem apk;
        public String erro;
    }

    class ApkItem {
        public int id;
        public String nome;
        public String versao;
        public String letra;
        public String data_versao;
        public String data_versao_formatada;
        public long data_versao_ts;
        public String filename;
        public String download_url;
        public long tamanho;
        public String disponibilizar;
        public String status;
    }
}
