/*
 * Checks the series screens against the server started by StandInRule, with the client account
 * logged in before each test. The first test covers the grouped series list with its title search
 * and favorites, then opening a series, the episode search, the watched flag that survives a
 * reopen, and playback of one episode, traced through the server's stream log. The second turns
 * off two series settings and checks that they persist and change what the list loads, then checks
 * the logs screen. The helpers type into a search field past its debounce and lay out a
 * RecyclerView so each item's card can be read.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.data.SeriesStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J13 (séries e episódios) e J14 (ajustes de séries) contra o stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private ActivityController<FilmePlayerActivity> player;

    @Before
    public void entrar() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
    }

    @After
    public void fecharPlayer() {
        // Only the first test builds a player, so the field is null after the second test.
        if (player != null) player.pause().stop().destroy();
    }

    @Test
    public void seriesAgrupadasComBuscaFavoritosEEpisodiosAssistidosETocados() {
        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        RecyclerView lista = series.findViewById(R.id.recycler_series);
        // The list fills from the server, so it is empty until that load ends.
        StandInRule.esperar(() -> lista.getAdapter().getItemCount() > 0);
        // O episódio +18 fica oculto e o filme da lista não é série.
        assertEquals(Arrays.asList("Reino Partido", "Turma da Rua"), textos(lista, R.id.text_serie_titulo));
        assertEquals(Arrays.asList("Temporadas: 2 • Episódios: 3", "Temporadas: 1 • Episódios: 3"), textos(lista, R.id.text_serie_meta));
        digitar(series, R.id.edit_busca_titulo_series, "turma");
        assertEquals(Collections.singletonList("Turma da Rua"), textos(lista, R.id.text_serie_titulo));
        // With the search on "turma", card 0 is Turma da Rua, so that series becomes a favorite.
        // After the search is cleared, the favorites-only filter must list just that series, and a
        // second click turns the filter off again.
        cards(lista).get(0).findViewById(R.id.icon_serie_favorite).performClick();
        digitar(series, R.id.edit_busca_titulo_series, "");
        series.findViewById(R.id.icon_favoritos_series).performClick();
        assertEquals(Collections.singletonList("Turma da Rua"), textos(lista, R.id.text_serie_titulo));
        series.findViewById(R.id.icon_favoritos_series).performClick();

        // OK segurado 4 s favorita (a soltura não vira clique); o clique seguinte abre a série.
        View card = cards(lista).get(0);
        card.requestFocus();
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Four seconds of virtual main-looper time pass while the key is still down, long enough
        // to count as a hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Starts recorded before the key release are dropped, so the check after performClick
        // looks only at what came after this point.
        shadowOf(series).clearNextStartedActivities();
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Card 0 is Reino Partido once the search and the filter are off, so both series are now
        // favorites.
        assertTrue(new SeriesStorage(series).isFavorite("Reino Partido"));
        card.performClick();
        Intent abrirSerie = shadowOf(series).getNextStartedActivity();
        assertNotNull("o clique depois da soltura abre a série", abrirSerie);
        ActivityController<SeriesEpisodesActivity> controle = Robolectric.buildActivity(SeriesEpisodesActivity.class, abrirSerie).setup();
        SeriesEpisodesActivity episodios = controle.get();
        RecyclerView eps = episodios.findViewById(R.id.recycler_episodes);
        // Labels show season and episode in order: two episodes in season 1 and one in season 2.
        assertEquals(Arrays.asList("S01 E01", "S01 E02", "S02 E01"), textos(eps, R.id.text_temporada_episodio));
        // The spaced query "s01 e02" must match the title written "S01E02", and "partido s02"
        // mixes a word of the title with a season code.
        digitar(episodios, R.id.edit_busca_episodio, "s01 e02");
        assertEquals(Collections.singletonList("Reino Partido S01E02"), textos(eps, R.id.text_episode_titulo));
        // The flag on the only visible card marks S01E02 as watched. The header count below is
        // what shows this.
        cards(eps).get(0).findViewById(R.id.icon_episode_flag).performClick();
        digitar(episodios, R.id.edit_busca_episodio, "partido s02");
        assertEquals(Collections.singletonList("Reino Partido S02E01"), textos(eps, R.id.text_episode_titulo));
        // The screen is destroyed and rebuilt from the same intent, so the count of 1 watched can
        // only come from storage.
        controle.pause().stop().destroy();

        episodios = Robolectric.buildActivity(SeriesEpisodesActivity.class, abrirSerie).setup().get();
        // A marca de assistido volta do armazenamento ao reabrir.
        String meta = ((TextView) episodios.findViewById(R.id.text_serie_meta_header)).getText().toString();
        assertEquals("SÉRIES DRAMA • 3 episódios • 1 assistidos", meta);
        eps = episodios.findViewById(R.id.recycler_episodes);
        // With no search active, card 1 is S01E02 again.
        cards(eps).get(1).performClick();
        Intent tocar = shadowOf(episodios).getNextStartedActivity();
        assertEquals("Reino Partido - Reino Partido S01E02", tocar.getStringExtra("filme_nome"));
        // Earlier stream requests are cleared, so entry 0 is the player's first fetch.
        standIn.servidor.clearStreamRequests();
        player = Robolectric.buildActivity(FilmePlayerActivity.class, tocar).setup();
        StandInRule.esperar(() -> !standIn.servidor.streamRequests().isEmpty());
        // The logged request shows which file the player asked for and the user agent it sent.
        assertEquals("/stream/series-2026/reino-partido-s01e02.mp4", standIn.servidor.streamRequests().get(0).get("path"));
        assertEquals("Lavf/58.76.100", standIn.servidor.streamRequests().get(0).get("user-agent"));
    }

    @Test
    public void ajustesDeSeriesPersistemEAListaSegue() {
        // One click on each switch leaves both unchecked after the rebuild, so both start out on.
        ActivityController<SeriesSettingsActivity> controle = Robolectric.buildActivity(SeriesSettingsActivity.class).setup();
        SeriesSettingsActivity ajustes = controle.get();
        ((SwitchMaterial) ajustes.findViewById(R.id.switch_series_adulto)).performClick();
        ((SwitchMaterial) ajustes.findViewById(R.id.switch_series_2026)).performClick();
        ajustes.findViewById(R.id.card_logs_series).performClick();
        // The logs intent is kept and opened only at the end, after the series screens have run,
        // so the log then mentions SeriesActivity.
        Intent logs = shadowOf(ajustes).getNextStartedActivity();
        assertEquals(SeriesLogsActivity.class.getName(), logs.getComponent().getClassName());
        controle.pause().stop().destroy();

        ajustes = Robolectric.buildActivity(SeriesSettingsActivity.class).setup().get();
        SwitchMaterial lista2026 = ajustes.findViewById(R.id.switch_series_2026);
        assertFalse(lista2026.isChecked());
        assertFalse(((SwitchMaterial) ajustes.findViewById(R.id.switch_series_adulto)).isChecked());
        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        // With the 2026 list off, the series screen shows this toast and loads no series.
        assertEquals(series.getString(R.string.series_lista_desativada_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) series.findViewById(R.id.recycler_series)).getAdapter().getItemCount());

        // Turning the 2026 list back on while the adult switch stays off lists Segredos +18, which
        // the first test, run with default settings, doesn't see.
        lista2026.performClick();
        series = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        RecyclerView lista = series.findViewById(R.id.recycler_series);
        StandInRule.esperar(() -> lista.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("Reino Partido", "Segredos +18", "Turma da Rua"), textos(lista, R.id.text_serie_titulo));

        SeriesLogsActivity telaLogs = Robolectric.buildActivity(SeriesLogsActivity.class, logs).setup().get();
        assertTrue(((TextView) telaLogs.findViewById(R.id.logs_text)).getText().toString().contains("SeriesActivity"));
    }

    // ===== Ajudantes =====

    /** Digita e passa o debounce da busca. */
    private static void digitar(Activity tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
        // Without this wait the list would still show the results of the previous query when it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static List<String> textos(RecyclerView lista, int id) {
        List<String> out = new ArrayList<>();
        // Every card must have a TextView with this id, else a ClassCastException or
        // NullPointerException ends the test.
        for (View card : cards(lista)) out.add(((TextView) card.findViewById(id)).getText().toString());
        return out;
    }

    /** Dispõe a lista numa área alta, para que cada item tenha o seu card. */
    private static List<View> cards(RecyclerView lista) {
        // findViewHolderForAdapterPosition returns null for an item that was not laid out, so a
        // list taller than 20000 px would throw here.
        lista.requestLayout();
        lista.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1000, 20000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) out.add(lista.findViewHolderForAdapterPosition(i).itemView);
        return out;
    }
}
