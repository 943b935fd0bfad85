package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.data.PreferencesManager;
import com.lanvadex.app.util.AppLogCollector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Before
    public void entrar() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
    }

    @Test
    public void aoVivoPelaApiCategoriasBuscaFavoritoRecentesETocaComOsCabecalhos() throws Exception {
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        RecyclerView categorias = live.findViewById(R.id.recycler_categories);
        RecyclerView canais = live.findViewById(R.id.recycler_channels);
        StandInRule.esperar(() -> categorias.getAdapter().getItemCount() > 3);

        // canais.php: "Abertos"/"ABERTOS" e "NOTÍCIAS"/"NOTICIAS" se juntam; o adulto sai pelo filtro padrao.
        assertEquals(Arrays.asList("Todos", "Favoritos", "Últimos acessados", "ABERTOS", "ESPORTES", "INFANTIL", "NOTICIAS"),
                textos(categorias, R.id.text_category));
        linha(categorias, R.id.text_category, "NOTICIAS").performClick();
        assertEquals(Arrays.asList("CNN Brasil", "GloboNews"), textos(canais, R.id.text_channel_name));

        linha(categorias, R.id.text_category, "Todos").performClick();
        ((EditText) live.findViewById(R.id.edit_search)).setText("globo");
        assertEquals(Arrays.asList("Globo SP", "GloboNews"), textos(canais, R.id.text_channel_name));
        linha(canais, R.id.text_channel_name, "GloboNews").findViewById(R.id.icon_favorite).performClick();
        live.findViewById(R.id.icon_favoritos).performClick();
        assertEquals(Collections.singletonList("GloboNews"), textos(canais, R.id.text_channel_name));

        // O canal inicial (o primeiro de ABERTOS) segura novos toques: 1 s no relogio do looper, 500 ms no do sistema.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        linha(canais, R.id.text_channel_name, "GloboNews").performClick();
        StandInRule.esperar(() -> pedido("/stream/ao-vivo/globonews.m3u8") != null);
        Map<String, String> pedido = pedido("/stream/ao-vivo/globonews.m3u8");
        assertEquals("Lavf/58.76.100", pedido.get("user-agent"));
        assertEquals("http://127.0.0.1:" + standIn.servidor.port() + "/", pedido.get("referer"));
        assertEquals("pt-BR,pt;q=0.9,en;q=0.8", pedido.get("accept-language"));
        assertEquals("identity", pedido.get("accept-encoding"));
        assertEquals("no-cache", pedido.get("cache-control"));
        assertEquals("Favoritos • GloboNews • Canal 1",
                ((TextView) live.findViewById(R.id.text_now_playing)).getText().toString());

        live.findViewById(R.id.icon_ultimos).performClick();
        assertEquals(Arrays.asList("GloboNews", "Canal Fora do Ar"), textos(canais, R.id.text_channel_name));
    }

    @Test
    public void listaPadraoPeloCacheComPersonalizadosUmaVezACadaAbertura() {
        PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
        prefs.setApiChannelsEnabled(false);
        prefs.setDefaultChannelsEnabled(true);
        prefs.setCustomChannelsEnabled(true);

        // A primeira abertura le o asset pelo cache Room; a segunda, a copia em memoria.
        for (int abertura = 1; abertura <= 2; abertura++) {
            ActivityController<LiveActivity> controle = Robolectric.buildActivity(LiveActivity.class).setup();
            RecyclerView categorias = controle.get().findViewById(R.id.recycler_categories);
            RecyclerView canais = controle.get().findViewById(R.id.recycler_channels);
            StandInRule.esperar(() -> categorias.getAdapter().getItemCount() > 3);
            // "Sports"/"Esportes" se juntam, "Kids" vira INFANTIL, o adulto sai; OUTROS vem de um personalizado.
            assertEquals(Arrays.asList("Todos", "Favoritos", "Últimos acessados", "ABERTOS", "DOCUMENTARIOS", "ESPORTES",
                    "INFANTIL", "NOTICIAS", "OUTROS"), textos(categorias, R.id.text_category));
            linha(categorias, R.id.text_category, "NOTICIAS").performClick();
            assertEquals(Arrays.asList("Jornal 24h", "Minha TV Local"), textos(canais, R.id.text_channel_name));
            // O personalizado desativado do asset nao entra.
            linha(categorias, R.id.text_category, "ESPORTES").performClick();
            assertEquals(Arrays.asList("Arena Esportes", "Placar Sports"), textos(canais, R.id.text_channel_name));
            controle.pause().stop().destroy();
        }
        // A linha rtmp do asset e contada na sincronizacao.
        assertTrue(ShadowToast.showedToast("Links inválidos encontrados na sincronização: 1"));
    }

    @Test
    public void canalQueResponde404TerminaNaMensagemSemRetentar() {
        // Sem canal salvo, o Ao Vivo toca o primeiro de ABERTOS: "Canal Fora do Ar" responde 404.
        Robolectric.buildActivity(LiveActivity.class).setup();
        avancarAte(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Canal não encontrado (404)."));
        int pedidos = standIn.servidor.streamRequests().size();
        // So as novas tentativas do proprio ExoPlayer; depois, nem o app nem o player pedem de novo.
        assertTrue("pedidos: " + pedidos, pedidos <= 4);
        avancarAte(() -> false, 20_000);
        assertEquals(pedidos, standIn.servidor.streamRequests().size());
        for (Map<String, String> r : standIn.servidor.streamRequests()) {
            assertEquals("/stream/offline/canal-fora-do-ar.m3u8", r.get("path"));
        }
    }

    @Test
    public void trocarDeCanalNaoRecarregaONovoECanalSemLinkNaoDerrubaATela() throws Exception {
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        RecyclerView categorias = live.findViewById(R.id.recycler_categories);
        RecyclerView canais = live.findViewById(R.id.recycler_channels);
        StandInRule.esperar(() -> categorias.getAdapter().getItemCount() > 3);
        linha(categorias, R.id.text_category, "NOTICIAS").performClick();
        tocar(canais, "GloboNews");
        StandInRule.esperar(() -> pedido("/stream/ao-vivo/globonews.m3u8") != null);

        // Com o GloboNews carregando, o stop() da troca leva o player a IDLE: isso não recarrega o CNN.
        tocar(canais, "CNN Brasil");
        AppLogCollector.get().clear();
        avancarAte(() -> false, 5_000);
        assertFalse(AppLogCollector.get().getLogText().contains("Recovery executado"));

        // Um canal da API sem link não toca, e nenhuma recarga posterior derruba a tela.
        linha(categorias, R.id.text_category, "INFANTIL").performClick();
        tocar(canais, "Canal Sem Link");
        avancarAte(() -> false, 20_000);
    }

    /** Passa a trava de toques seguidos (1 s no relogio do looper, 500 ms no do sistema) e toca o canal. */
    private static void tocar(RecyclerView canais, String nome) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        linha(canais, R.id.text_channel_name, nome).performClick();
    }

    private Map<String, String> pedido(String caminho) {
        for (Map<String, String> r : standIn.servidor.streamRequests()) {
            if (r.get("path").equals(caminho)) return r;
        }
        return null;
    }

    private static void avancarAte(java.util.function.BooleanSupplier condicao) {
        avancarAte(condicao, 60_000);
        assertTrue("condição não atingida a tempo", condicao.getAsBoolean());
    }

    /** Avanca o relogio do Robolectric em passos de 100 ms: os temporizadores do app e do player correm. */
    private static void avancarAte(java.util.function.BooleanSupplier condicao, long limiteMs) {
        for (long t = 0; t < limiteMs && !condicao.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Mede e dispoe a lista (a gaveta esta fechada) e devolve o texto de cada linha. */
    static List<String> textos(RecyclerView lista, int idTexto) {
        dispor(lista);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            out.add(((TextView) lista.getChildAt(i).findViewById(idTexto)).getText().toString());
        }
        return out;
    }

    static View linha(RecyclerView lista, int idTexto, String texto) {
        dispor(lista);
        for (int i = 0; i < lista.getChildCount(); i++) {
            View v = lista.getChildAt(i);
            if (texto.equals(((TextView) v.findViewById(idTexto)).getText().toString())) return v;
        }
        throw new AssertionError("linha não encontrada: " + texto);
    }

    private static void dispor(RecyclerView lista) {
        lista.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 800, 4000);
    }
}
