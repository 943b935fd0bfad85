/*
 * Sets up application-wide logging at process start, then syncs the default channel list into
 * cache on a background thread when preferences enable default channels. The crash handler logs
 * each uncaught exception and forwards it to whatever handler was installed before, so the
 * platform's normal crash behaviour still follows.
 */
package com.lanvadex.app;

import androidx.multidex.MultiDexApplication;

import com.lanvadex.app.data.ChannelRepository;
import com.lanvadex.app.data.PreferencesManager;
import com.lanvadex.app.util.AppLogCollector;

public class LanvaDexApp extends MultiDexApplication {
    private static final String TAG = "LanvaDexApp";

    @Override
    public void onCreate() {
        super.onCreate();

        // Inicializa coletor de logs
        AppLogCollector.get().init(this);
        configurarLogGlobalDeCrash();

        // Inicialização leve e não bloqueante.
        new Thread(() -> {
            try {
                PreferencesManager prefs = new PreferencesManager(this);
                boolean mostrarPadrao = prefs.isDefaultChannelsEnabled();

                if (mostrarPadrao) {
                    boolean hideAdult = prefs.isAdultFilterEnabled();
                    ChannelRepository repository = new ChannelRepository();
                    repository.syncToCache(this, hideAdult, mostrarPadrao, false);
                    // Cleared only when syncToCache returns without throwing; after a failure the
                    // flag keeps its previous value.
                    prefs.setNeedChannelSync(false);
                }
            } catch (Throwable t) {
                AppLogCollector.get().e(TAG, "Falha ao sincronizar canais iniciais", t);
            }
        }).start();
    }

    private void configurarLogGlobalDeCrash() {
        Thread.UncaughtExceptionHandler handlerAnterior = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // A failure while logging is swallowed so the exception still reaches the previous
            // handler below.
            try {
                AppLogCollector.get().e(TAG, "CRASH não capturado na thread '"
                        + (thread != null ? thread.getName() : "desconhecida") + "'", throwable);
            } catch (Throwable ignored) {
            }

            if (handlerAnterior != null) {
                handlerAnterior.uncaughtException(thread, throwable);
            }
        });
    }
}
