package com.lanvadex.app.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanvadex.app.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * The rule clears ApiClient's cached services before and after, so the address set here does
     * not carry into other tests.
     */
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void enderecoNovoChegaATodosOsServicosMesmoQueOutroONoteAntes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int semServidor;
        // Port 0 picks a free port; closing the socket leaves nothing listening there.
        try (ServerSocket livre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            semServidor = livre.getLocalPort();
        }
        // Os canais foram montados para um endereço antigo; depois o endereço muda e o getApi o
        // registra primeiro: os canais também passam a ir ao novo.
        System.setProperty("lanvadex.api.url", "http://127.0.0.1:" + semServidor + "/api/");
        ApiClient.getChannelsApi(app);
        System.setProperty("lanvadex.api.url", standIn.servidor.baseUrl());
        ApiClient.getApi(app);
        // execute() blocks until the response arrives, and get() makes the test wait for that
        // code.
        int codigo = Executors.newSingleThreadExecutor().submit(() ->
                ApiClient.getChannelsApi(app).getChannels("aovivo").execute().code()).get();
        assertEquals(200, codigo);
    }
}
