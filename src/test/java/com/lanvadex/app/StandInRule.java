package com.lanvadex.app;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.lanvadex.app.data.ApiClient;
import com.lanvadex.app.data.AppDatabase;
import com.lanvadex.app.data.ChannelListCache;
import com.lanvadex.app.data.FilmesCacheRepository;
import com.lanvadex.app.data.M3U8FilmesParser;
import com.lanvadex.app.ui.LoginActivity;
import com.lanvadex.stubs.ApiStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sobe o stand-in da API e do SportSRC numa porta livre e aponta o app para ele. */
public class StandInRule extends ExternalResource {
    public ApiStandIn servidor;

    @Override
    protected void before() throws Throwable {
        novoProcesso();
        servidor = ApiStandIn.start(0);
        System.setProperty("lanvadex.api.url", servidor.baseUrl());
        System.setProperty("lanvadex.sportsrc.url", servidor.sportsrcUrl());
        System.setProperty("lanvadex.filmes.git.url", servidor.filmesGitUrl());
    }

    @Override
    protected void after() {
        servidor.stop();
        try {
            novoProcesso();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sob o Robolectric os estáticos do app passam de um teste ao outro, mas cada teste tem o seu
     * stand-in numa porta nova: zera o que um novo processo do app não teria (serviços do ApiClient,
     * cópia do Ao Vivo, lista do Git em memória, linhas dos caches Room, cujos bancos seguem abertos,
     * e as pastas do FileProvider, que são outras a cada teste).
     */
    private static void novoProcesso() throws Exception {
        for (String campo : new String[]{"api", "channelsApi", "filmesApi", "appConfigApi", "apkUpdateApi", "lastBaseUrl"}) {
            Field f = ApiClient.class.getDeclaredField(campo);
            f.setAccessible(true);
            f.set(null, null);
        }
        ChannelListCache.getInstance().clear();
        Field git = M3U8FilmesParser.class.getDeclaredField("cacheMemoria");
        git.setAccessible(true);
        git.set(null, null);
        Field pastas = FileProvider.class.getDeclaredField("sCache");
        pastas.setAccessible(true);
        ((Map<?, ?>) pastas.get(null)).clear();
        Context app = RuntimeEnvironment.getApplication();
        Executors.newSingleThreadExecutor().submit(() -> {
            AppDatabase.getInstance(app).channelDao().deleteAll();
            new FilmesCacheRepository(app).clearAll();
        }).get();
    }

    /** Entra com a conta pelo formulário do LoginActivity, como o usuário faz. */
    public static void entrar(String email, String senha) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_senha)).setText(senha);
        login.findViewById(R.id.login_entrar).performClick();
        esperar(login::isFinishing);
    }

    /** Roda o looper principal até a condição valer: as respostas de rede chegam por ele. */
    public static void esperar(BooleanSupplier condicao) {
        long limite = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        assertTrue("condição não atingida a tempo", condicao.getAsBoolean());
    }
}
