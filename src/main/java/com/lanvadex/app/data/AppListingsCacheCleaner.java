/*
 * Clears every listing cache the app keeps for movies, series, live channels and Glide images,
 * then returns whether each step that ran synchronously succeeded. Each step sits in its own try
 * block, so a failure is logged and marked without stopping the steps after it. For live channels
 * it removes the in-memory list and the Room rows and sets a channel-sync flag.
 */
package com.lanvadex.app.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvadex.app.util.AppLogCollector;
import com.bumptech.glide.Glide;

/**
 * Limpa caches de listagem de conteudo da aplicacao:
 * - Filmes (M3U8 cache + cache Room)
 * - Series
 * - Ao Vivo (memoria + Room + reset de flag de sync)
 * - Cache de memoria e de disco do Glide usado em futebol/listagens
 */
public final class AppListingsCacheCleaner {

    private static final String TAG = "AppListingsCacheCleaner";

    private AppListingsCacheCleaner() {
    }

    /**
     * Limpa caches de forma sincronizada.
     * Deve ser chamado em thread de background.
     */
    public static boolean clearListingsCache(Context context) {
        // A null context returns false and clears nothing.
        if (context == null) return false;
        Context appContext = context.getApplicationContext();
        boolean success = true;
        AppLogCollector logger = AppLogCollector.get();
        logger.d(TAG, "Iniciando limpeza de cache das listagens (filmes/series/ao vivo/futebol)");

        // 1) Filmes - cache M3U8
        try {
            M3U8FilmesParser.limparCache(appContext);
            logger.d(TAG, "Cache M3U8 de filmes limpo");
        } catch (Exception e) {
            success = false;
            logger.e(TAG, "Falha ao limpar cache M3U8 de filmes", e);
        }

        // 2) Filmes - cache Room
        try {
            new FilmesCacheRepository(appContext).clearAll();
            logger.d(TAG, "Cache Room de filmes limpo");
        } catch (Exception e) {
            success = false;
            logger.e(TAG, "Falha ao limpar cache Room de filmes", e);
        }

        // 3) Series
        try {
            SeriesRepository.limparCache(appContext);
            logger.d(TAG, "Cache de series limpo");
        } catch (Exception e) {
            success = false;
            logger.e(TAG, "Falha ao limpar cache de series", e);
        }

        // 4) Ao vivo - cache em memoria + Room + flag de atualizacao
        try {
            ChannelListCache.getInstance().clear();
            AppDatabase.getInstance(appContext).channelDao().deleteAll();
            // Reached only if both clears above succeed, so the sync flag is never set after a
            // failed delete.
            new PreferencesManager(appContext).setNeedChannelSync(true);
            logger.d(TAG, "Cache de canais ao vivo limpo (memoria + Room); sync marcado");
        } catch (Exception e) {
            success = false;
            logger.e(TAG, "Falha ao limpar cache de canais ao vivo", e);
        }

        // 5) Cache de memoria das imagens (Glide) + cache de disco
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Glide requires clearMemory on the main thread, so it is posted there; a failure
            // inside the posted task is only logged and does not change the returned result.
            mainHandler.post(() -> {
                try {
                    Glide.get(appContext).clearMemory();
                    AppLogCollector.get().d(TAG, "Cache de memoria do Glide limpo (futebol/listagens)");
                } catch (Exception e) {
                    AppLogCollector.get().e(TAG, "Falha ao limpar cache de memoria do Glide", e);
                }
            });
            // clearDiskCache must not run on the main thread, so a call from the main thread moves
            // it to a new thread, and other callers run it inline; the threaded run's outcome does
            // not affect the result either.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(() -> {
                    try {
                        Glide.get(appContext).clearDiskCache();
                        AppLogCollector.get().d(TAG, "Cache de disco do Glide limpo (futebol/listagens)");
                    } catch (Exception e) {
                        AppLogCollector.get().e(TAG, "Falha ao limpar cache de disco do Glide", e);
                    }
                }, "glide-clear-disk").start();
            } else {
                Glide.get(appContext).clearDiskCache();
                logger.d(TAG, "Cache de disco do Glide limpo (futebol/listagens)");
            }
        } catch (Exception e) {
            success = false;
            logger.e(TAG, "Falha ao limpar cache do Glide", e);
        }

        // ListingsCacheState.bump() is called once at the end of every run, even after a failed
        // step, and its return is logged as the generation.
        logger.d(TAG, "Limpeza de cache das listagens concluida. ok=" + success + ", generation=" + ListingsCacheState.bump());
        return success;
    }
}
