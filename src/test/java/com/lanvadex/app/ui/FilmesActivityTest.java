/*
 * Exercises FilmesActivity against the test server for each movie source: the 2026 list, the API,
 * a custom URL, the Git source and the local cache. It also covers FilmePlayerActivity, checking
 * the stream requests it sends and how it fails. Each test picks its source through
 * PreferencesManager before abrirFilmes builds the screen and waits for the first cards. Cards are
 * read through cards(), which lays the RecyclerView out in a tall area so every adapter position
 * has a view holder. Stream requests are recorded from the moment abrirPlayer launches the player,
 * and fecharPlayer tears the player down after each test.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.data.Filme;
import com.lanvadex.app.data.FilmesCacheRepository;
import com.lanvadex.app.data.Lista2026ConfigRepository;
import com.lanvadex.app.data.PreferencesManager;
import com.lanvadex.app.util.AppLogCollector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** J10 (Filmes) e J11 (player de filmes) contra o stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilmesActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Holds the screen from the last abrirFilmes call; titulos, clicar, pagina and card all read
     * it, so abrirFilmes must run first.
     */
    private FilmesActivity tela;
    private RecyclerView lista;
    /**
     * Set only by abrirPlayer and null otherwise, which is what fecharPlayer checks.
     */
    private ActivityController<FilmePlayerActivity> player;

    @Before
    public void entrar() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
    }

    /** Solta o ExoPlayer, para que não siga pedindo o stream depois do teste. */
    @After
    public void fecharPlayer() {
        // Moves the controller through pause, stop and destroy in lifecycle order.
        if (player != null) player.pause().stop().destroy();
    }

    @Test
    public void lista2026PaginaBuscaOrdenaFavoritaEGuardaHistorico() {
        abrirFilmes();
        // 22 filmes na lista (sem episódios nem links que não são vídeo); o +18 fica oculto: 21, 20 por página.
        assertEquals("1 / 2", pagina());
        List<String> primeira = titulos();
        assertEquals(20, primeira.size());
        assertEquals("A Última Onda", primeira.get(0));
        assertFalse(primeira.contains("Proibido +18"));
        String url = new Lista2026ConfigRepository(tela).getCachedFilmes2026Url();
        // The cached list address is the server base with api/ swapped for the list path.
        assertEquals(standIn.servidor.baseUrl().replace("api/", "listas/filmes_2026.m3u"), url);
        // The cache key is "filmes_2026_" plus the hex of the URL's String hashCode. The count of
        // 21 shows the hidden adult entry is not cached either. The test waits because the cache
        // write can finish after the cards are shown.
        StandInRule.esperar(() -> noCache("filmes_2026_" + Integer.toHexString(url.hashCode())) == 21);

        clicar(R.id.btn_pagina_proxima);
        // The 21st movie sits alone on page 2.
        assertEquals(Collections.singletonList("Sombras do Passado"), titulos());
        assertEquals("2 / 2", pagina());
        clicar(R.id.btn_pagina_anterior);
        assertEquals("1 / 2", pagina());

        // An accented, partial fragment of the title is enough to match, and digitar waits past
        // the search debounce.
        digitar(R.id.edit_busca_titulo, "códi");
        assertEquals(Collections.singletonList("Código Vermelho"), titulos());
        // Clears the title filter before setting the category one, so the two filters never apply
        // together here.
        digitar(R.id.edit_busca_titulo, "");
        digitar(R.id.edit_busca_categoria, "terror");
        assertEquals(Collections.singletonList("Fantasmas do Porto"), titulos());
        digitar(R.id.edit_busca_categoria, "");
        clicar(R.id.icon_ordenacao);
        // After the sort toggle, Sombras do Passado, the last title before, comes first.
        assertEquals("Sombras do Passado", titulos().get(0));

        // Marks a favorite from the card icon. The favorites filter then shows only that movie,
        // and the second click on the filter turns it off.
        card("Risos em Dobro").findViewById(R.id.icon_filme_favorite).performClick();
        clicar(R.id.icon_favoritos);
        assertEquals(Collections.singletonList("Risos em Dobro"), titulos());
        clicar(R.id.icon_favoritos);
        card("Rastro de Fogo").performClick();
        Intent abriu = shadowOf(tela).getNextStartedActivity();
        assertEquals(FilmePlayerActivity.class.getName(), abriu.getComponent().getClassName());
        // O histórico traz também o que foi visto em outra página.
        clicar(R.id.btn_pagina_proxima);
        card("A Última Onda").performClick();
        clicar(R.id.btn_pagina_anterior);
        clicar(R.id.icon_historico);
        assertEquals(Arrays.asList("A Última Onda", "Rastro de Fogo"), titulos());

        // The collapse icon toggles the filter container between GONE and VISIBLE.
        clicar(R.id.icon_recolher_barra);
        assertEquals(View.GONE, tela.findViewById(R.id.container_filtros).getVisibility());
        clicar(R.id.icon_recolher_barra);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.container_filtros).getVisibility());
    }

    @Test
    public void fonteApiPaginaOrdenaEOcultaAdultos() {
        PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
        // The sources are switched before abrirFilmes, so the screen is built with the API as its
        // only source.
        prefs.setFilmes2026Enabled(false);
        prefs.setApiFilmesEnabled(true);
        abrirFilmes();
        assertEquals("1 / 2", pagina());
        assertEquals("A Casa do Fim da Rua", titulos().get(0));
        clicar(R.id.btn_pagina_proxima);
        // API pages arrive after the click, so the test polls instead of reading at once.
        StandInRule.esperar(() -> pagina().equals("2 / 2"));
        assertEquals("Zebra no Quintal", titulos().get(9));
        clicar(R.id.icon_ordenacao);
        // Changing the sort goes back to page 1, with the last title of the old order now first.
        StandInRule.esperar(() -> pagina().equals("1 / 2") && titulos().get(0).equals("Zebra no Quintal"));

        digitar(R.id.edit_busca_titulo, "segredos");
        // With the adult filter on, "segredos" leaves no card and a single empty page.
        StandInRule.esperar(() -> pagina().equals("1 / 1") && titulos().isEmpty());
        prefs.setFilmesAdultFilterEnabled(false);
        // A different text is typed so the field changes and the search runs again, now with the
        // adult filter off.
        digitar(R.id.edit_busca_titulo, "e segredos");
        StandInRule.esperar(() -> titulos().equals(Collections.singletonList("Sexo e Segredos")));
    }

    @Test
    public void fonteUrlPersonalizadaGuardaSoFilmesEAvisaQuandoNadaVem() {
        PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
        prefs.setFilmes2026Enabled(false);
        prefs.setFilmesCustomEnabled(true);
        // A lista de séries: só a entrada sem SxxEyy é filme.
        prefs.setFilmesCustomUrl(standIn.servidor.baseUrl().replace("api/", "listas/series_2026.m3u"));
        abrirFilmes();
        assertEquals(Collections.singletonList("Missão Final 2026"), titulos());

        prefs.setFilmesCustomUrl(standIn.servidor.baseUrl().replace("api/", "listas/nao-existe.m3u"));
        // Rebuilt directly instead of through abrirFilmes, because abrirFilmes would wait forever
        // for a card that never comes; the test waits for the toast instead.
        tela = Robolectric.buildActivity(FilmesActivity.class).setup().get();
        StandInRule.esperar(() -> "Nenhum filme encontrado no endereço personalizado".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cacheLocalApareceEnquantoOEnderecoAindaNaoRespondeu() throws Exception {
        // Um endereço que aceita a conexão e não responde: a baixa fica em curso.
        try (ServerSocket mudo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + mudo.getLocalPort() + "/lista.m3u";
            PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
            prefs.setFilmes2026Enabled(false);
            prefs.setFilmesCustomEnabled(true);
            prefs.setFilmesCustomUrl(url);
            // Writes the cache on a worker thread and blocks on get(). The key "filmes_custom_"
            // plus the hex hashCode of the URL must match the key the screen reads for this URL,
            // or the cached row would not show.
            Executors.newSingleThreadExecutor().submit(() -> new FilmesCacheRepository(RuntimeEnvironment.getApplication())
                    .replaceBySource("filmes_custom_" + Integer.toHexString(url.hashCode()),
                            Collections.singletonList(new Filme(7, "Guardado no Cache", url + "#7", null, "DRAMA", 1)))).get();
            abrirFilmes();
            assertEquals(Collections.singletonList("Guardado no Cache"), titulos());
            // A visible list and a hidden loading text show that cached rows are displayed while
            // the download is still pending.
            assertEquals(View.VISIBLE, lista.getVisibility());
            assertEquals(View.GONE, tela.findViewById(R.id.text_carregando).getVisibility());
        }
    }

    @Test
    public void fonteGitGuardaSoGruposFilmesOcultaAdultosEAbreOPlayer() {
        PreferencesManager prefs = new PreferencesManager(RuntimeEnvironment.getApplication());
        prefs.setFilmes2026Enabled(false);
        prefs.setFilmesGitEnabled(true);
        abrirFilmes();
        // "Show da Virada" não é de um grupo FILMES; "Noite Quente" (+18) fica oculto.
        assertEquals(Arrays.asList("Cartas ao Mar", "Pacto de Sangue", "Trilha do Cangaço", "Vovó Radical"), titulos());
        card("Trilha do Cangaço").performClick();
        Intent abriu = shadowOf(tela).getNextStartedActivity();
        assertEquals(FilmePlayerActivity.class.getName(), abriu.getComponent().getClassName());
        // The stream URL handed to the player is the server base with api/ replaced by the Git
        // stream path.
        assertEquals(standIn.servidor.baseUrl().replace("api/", "stream/filmes-git/trilha-do-cangaco.mp4"),
                abriu.getStringExtra("filme_url"));
        // group-title="FILMES-AÇÃO" perde o prefixo e o hífen.
        assertEquals("AÇÃO", abriu.getStringExtra("filme_categoria"));

        prefs.setFilmesAdultFilterEnabled(false);
        abrirFilmes();
        // Once the filter is off, the reopened screen shows five titles, the adult one included;
        // the test polls because the load finishes later.
        StandInRule.esperar(() -> titulos().size() == 5);
        assertTrue(titulos().contains("Noite Quente"));
    }

    @Test
    public void cardAbrePlayerQuePedeOStreamComCabecalhosEReferer() {
        abrirFilmes();
        FilmePlayerActivity tocando = abrirPlayer("Código Vermelho");
        // 1ª tentativa como video/mp2t (progressivo) falha na playlist; a auto-detecção toca o HLS.
        tocarAte(() -> pedidos().stream().anyMatch(p -> p.get("path").endsWith(".ts")));
        List<Map<String, String>> pedidos = pedidos();
        // The first request is the playlist itself and carries icy-metadata 1. The loop then
        // requires the same user-agent, referer and accept-language on every request, segments
        // included.
        assertEquals("/stream/filmes-2026/codigo-vermelho.m3u8", pedidos.get(0).get("path"));
        assertEquals("1", pedidos.get(0).get("icy-metadata"));
        for (Map<String, String> p : pedidos) {
            assertEquals("Lavf/58.76.100", p.get("user-agent"));
            // The referer is the server origin with its port and a trailing slash.
            assertEquals("http://127.0.0.1:" + standIn.servidor.port() + "/", p.get("referer"));
            assertEquals("pt-BR,pt;q=0.9,en;q=0.8", p.get("accept-language"));
        }
        assertEquals("Código Vermelho", ((TextView) tocando.findViewById(R.id.text_titulo_filme)).getText().toString());
    }

    @Test
    public void streamQueFalhaTerminaEmFilmeIndisponivel() {
        abrirFilmes();
        FilmePlayerActivity tocando = abrirPlayer("Fantasmas do Porto");
        String indisponivel = tocando.getString(R.string.filme_indisponivel);
        tocarAte(() -> indisponivel.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(indisponivel, ((TextView) tocando.findViewById(R.id.text_carregando_filme)).getText().toString());
        // O 404 chega ao ExoPlayer como erro HTTP: só as 3 novas tentativas do próprio carregador, e
        // não é um formato a trocar.
        assertEquals(4, pedidos().size());
        // Every one of the four recorded requests got 404.
        for (Map<String, String> p : pedidos()) assertEquals("404", p.get("status"));
        // The log must name the ExoPlayer error code for a bad HTTP status.
        assertTrue(AppLogCollector.get().getLogText().contains("(ERROR_CODE_IO_BAD_HTTP_STATUS)"));
        // The player stays open after the failure and shows the unavailable message.
        assertFalse(tocando.isFinishing());
    }

    // ===== Ajudantes =====

    private void abrirFilmes() {
        tela = Robolectric.buildActivity(FilmesActivity.class).setup().get();
        lista = tela.findViewById(R.id.recycler_filmes);
        // Waits for at least one item, so tests that expect an empty result cannot use this
        // helper.
        StandInRule.esperar(() -> lista.getAdapter().getItemCount() > 0);
    }

    private FilmePlayerActivity abrirPlayer(String titulo) {
        card(titulo).performClick();
        Intent intent = shadowOf(tela).getNextStartedActivity();
        // Clearing after the card click and before the player is built leaves pedidos with only
        // this player's requests.
        standIn.servidor.clearStreamRequests();
        // Keeps the controller in the player field so fecharPlayer can destroy it.
        player = Robolectric.buildActivity(FilmePlayerActivity.class, intent).setup();
        return player.get();
    }

    private List<Map<String, String>> pedidos() {
        return standIn.servidor.streamRequests();
    }

    /** O ExoPlayer agenda pelo relógio do Robolectric: avança-o enquanto espera. */
    private static void tocarAte(BooleanSupplier condicao) {
        // Allows 20 seconds of real time. Each round advances the Robolectric clock by 100 ms and
        // sleeps 10 ms of real time so loader threads can progress, and the final assert fails
        // with a message if the limit passes.
        long limite = System.nanoTime() + 20_000_000_000L;
        while (!condicao.getAsBoolean() && System.nanoTime() < limite) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condição não atingida a tempo", condicao.getAsBoolean());
    }

    /** Room recusa a thread principal: lê o cache numa thread de trabalho, como o app. */
    private int noCache(String fonte) {
        try {
            // Uses a new single-thread executor per call and blocks on get(); any failure,
            // including a Room error, is rethrown as AssertionError.
            return Executors.newSingleThreadExecutor().submit(() ->
                    new FilmesCacheRepository(RuntimeEnvironment.getApplication()).getBySource(fonte).size()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String pagina() {
        return ((TextView) tela.findViewById(R.id.text_pagina)).getText().toString();
    }

    private void clicar(int id) {
        tela.findViewById(id).performClick();
        // Runs the tasks the click posted, so page and filter changes apply before the next read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Digita e passa o debounce de 350 ms da busca. */
    private void digitar(int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
        // 400 ms is 50 ms more than the 350 ms debounce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private List<String> titulos() {
        List<String> out = new ArrayList<>();
        for (View card : cards()) out.add(((TextView) card.findViewById(R.id.text_filme_titulo)).getText().toString());
        return out;
    }

    private View card(String titulo) {
        for (View card : cards()) {
            if (((TextView) card.findViewById(R.id.text_filme_titulo)).getText().toString().equals(titulo)) return card;
        }
        // Fails with the missing title when no card matches.
        throw new AssertionError("sem card: " + titulo);
    }

    /** Dispõe a lista numa área alta, para que cada item tenha o seu card. */
    private List<View> cards() {
        // Forces a fresh layout at 1000 by 20000 px so every item is bound. Without it,
        // findViewHolderForAdapterPosition returns null for positions that were not laid out.
        lista.requestLayout();
        lista.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1000, 20000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) out.add(lista.findViewHolderForAdapterPosition(i).itemView);
        return out;
    }
}
