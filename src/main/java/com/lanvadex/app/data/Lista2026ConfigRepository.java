/*
 * Supplies the 2026 films and series list URLs from a remote config API reached through ApiClient.
 * Both URLs are cached in a private SharedPreferences file for five hours. The two public getters
 * go through the synchronized getConfigInternal, which serves the cache when it is fresh and
 * complete. Otherwise it makes a blocking Retrofit call, validates both URLs and stores them with
 * the sync time. Failures come back as UrlResult errors, not exceptions. Because execute() blocks
 * on the network, these getters must run off the main thread.
 */
package com.lanvadex.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import retrofit2.Response;

public class Lista2026ConfigRepository {
    private static final String TAG = "Lista2026ConfigRepo";
    private static final String PREFS_NAME = "agora_ja_lista_2026_config_cache";
    private static final String KEY_FILMES_URL = "url_lista_de_filmes_2026_filmes";
    private static final String KEY_SERIES_URL = "url_lista_de_filmes_2026_serie";
    private static final String KEY_LAST_SYNC_MS = "last_sync_ms";
    /**
     * 5 × 60 × 60 × 1000 = 18,000,000 ms, which is five hours.
     */
    private static final long CACHE_DURATION_MS = 5L * 60L * 60L * 1000L;

    private final Context appContext;
    private final SharedPreferences prefs;

    public Lista2026ConfigRepository(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public UrlResult getFilmes2026UrlResult() {
        // Only the value false is passed in the shown code, so the cache is used whenever it
        // qualifies.
        ConfigData cfg = getConfigInternal(false);
        if (cfg.errorMessage != null) {
            return UrlResult.error(cfg.errorMessage);
        }
        return UrlResult.success(cfg.filmesUrl);
    }

    public UrlResult getSeries2026UrlResult() {
        ConfigData cfg = getConfigInternal(false);
        if (cfg.errorMessage != null) {
            return UrlResult.error(cfg.errorMessage);
        }
        return UrlResult.success(cfg.seriesUrl);
    }

    /**
     * Reads the cache only, with no network call, whatever the cache's age.
     */
    public String getCachedFilmes2026Url() {
        return sanitize(prefs.getString(KEY_FILMES_URL, null));
    }

    /**
     * Synchronized so concurrent callers wait for one request instead of fetching in parallel.
     */
    private synchronized ConfigData getConfigInternal(boolean forceRefresh) {
        String cachedFilmes = sanitize(prefs.getString(KEY_FILMES_URL, null));
        String cachedSeries = sanitize(prefs.getString(KEY_SERIES_URL, null));
        long lastSyncMs = prefs.getLong(KEY_LAST_SYNC_MS, 0L);
        long now = System.currentTimeMillis();

        // For example, synced four hours ago with both URLs valid means cache only. Synced six
        // hours ago, never synced (0), or either URL missing means a network call.
        boolean canUseCacheOnly = !forceRefresh
                && lastSyncMs > 0L
                && (now - lastSyncMs) < CACHE_DURATION_MS
                && cachedFilmes != null
                && cachedSeries != null;

        if (canUseCacheOnly) {
            return ConfigData.success(cachedFilmes, cachedSeries);
        }

        try {
            Response<AppConfigApi.ListaConfig2026Response> response = ApiClient
                    .getConfigApi(appContext)
                    .getListaConfig2026()
                    .execute();

            // Needs HTTP success, a body and the body's ok flag. Anything else falls through to
            // the HTTP error.
            if (response.isSuccessful() && response.body() != null && response.body().ok) {
                AppConfigApi.ListaConfig2026Response apiData = response.body();
                String newFilmes = sanitize(apiData.url_lista_de_filmes_2026_filmes);
                String newSeries = sanitize(apiData.url_lista_de_filmes_2026_serie);

                // Both URLs must pass sanitize. If one fails, nothing is stored and the old cache
                // stays as it was.
                if (newFilmes == null || newSeries == null) {
                    return ConfigData.error("URL informada no banco com erro: verifique os campos de filmes e series.");
                }

                prefs.edit()
                        .putString(KEY_FILMES_URL, newFilmes)
                        .putString(KEY_SERIES_URL, newSeries)
                        .putLong(KEY_LAST_SYNC_MS, now)
                        .apply();

                AppLogger.d(TAG, "URLs 2026 atualizadas via API e cacheadas por 5h");
                return ConfigData.success(newFilmes, newSeries);
            }

            // The stored URLs are not used as a fallback on failure. The caller gets an error even
            // if a cache exists.
            int status = response != null ? response.code() : -1;
            AppLogger.w(TAG, "Falha ao consultar config 2026. HTTP=" + status);
            return ConfigData.error("URL informada no banco com erro: falha ao consultar configuracao (HTTP " + status + ").");
        } catch (Exception e) {
            AppLogger.w(TAG, "Erro ao consultar config 2026: " + e.getMessage());
            // Network or parsing exceptions end up here, with their message appended to the error
            // text.
            return ConfigData.error("URL informada no banco com erro: " + e.getMessage());
        }
    }

    private static String sanitize(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) return null;
        return trimmed;
    }

    /**
     * A null errorMessage means success, and then both URLs are non-null.
     */
    private static class ConfigData {
        final String filmesUrl;
        final String seriesUrl;
        final String errorMessage;

        ConfigData(String filmesUrl, String seriesUrl, String errorMessage) {
            this.filmesUrl = filmesUrl;
            this.seriesUrl = seriesUrl;
            this.errorMessage = errorMessage;
        }

        static ConfigData success(String filmesUrl, String seriesUrl) {
            return new ConfigData(filmesUrl, seriesUrl, null);
        }

        static ConfigData error(String message) {
            return new ConfigData(null, null, message);
        }
    }

    public static class UrlResult {
        public final String url;
        public final String erro;

        private UrlResult(String url, String erro) {
            this.url = url;
            this.erro = erro;
        }

        public static UrlResult success(String url) {
            return new UrlResult(url, null);
        }

        public static UrlResult error(String erro) {
            return new UrlResult(null, erro);
        }

        /**
         * ok() is false for error results, because their url is always null.
         */
        public boolean ok() {
            return url != null && !url.trim().isEmpty();
        }
    }
}
