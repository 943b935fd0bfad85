/*
 * Drives CustomChannelsActivity through its add, edit, delete and toggle actions, then reopens it
 * to check what was saved. Finally it switches LiveActivity to custom channels only and checks
 * that the enabled channels appear under their categories. Row lookups reuse the linha and textos
 * helpers from LiveActivityTest. salvar fills whichever dialog Robolectric saw last, so each call
 * must follow the click that opened that dialog.
 */
package com.lanvadex.app.ui;

import static com.lanvadex.app.ui.LiveActivityTest.linha;
import static com.lanvadex.app.ui.LiveActivityTest.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.data.PreferencesManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CustomChannelsActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Before
    public void entrar() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
    }

    @Test
    public void adicionaEditaRemoveAtivaRecusaInvalidosEOsAtivosVaoAoAoVivo() {
        CustomChannelsActivity tela = Robolectric.buildActivity(CustomChannelsActivity.class).setup().get();
        RecyclerView lista = tela.findViewById(R.id.recycler_custom_channels);
        // Semeada do asset; "Futebol de Várzea" vem desativado.
        assertEquals(Arrays.asList("Minha TV Local", "Canal da Comunidade", "Futebol de Várzea"), textos(lista, R.id.text_custom_name));
        assertFalse(((CompoundButton) linha(lista, R.id.text_custom_name, "Futebol de Várzea")
                .findViewById(R.id.switch_custom_enabled)).isChecked());

        // Nome vazio ou link que nao e http: recusados com a mensagem do app.
        tela.findViewById(R.id.button_add_channel).performClick();
        // The first rejected entry has an empty name and the second has an rtmp link; both must
        // show canal_invalido.
        salvar("", "http://127.0.0.1/canal.m3u8", null);
        assertEquals(tela.getString(R.string.canal_invalido), ShadowToast.getTextOfLatestToast());
        tela.findViewById(R.id.button_add_channel).performClick();
        salvar("Canal RTMP", "rtmp://127.0.0.1/live/canal", null);
        assertEquals(tela.getString(R.string.canal_invalido), ShadowToast.getTextOfLatestToast());
        // A count still at the three seeded rows shows that neither rejected entry was stored.
        assertEquals(3, lista.getAdapter().getItemCount());

        tela.findViewById(R.id.button_add_channel).performClick();
        // Picks ESPORTES in the spinner so the new channel lands in that category; the link points
        // at the test server's port.
        salvar("Canal Novo", "http://127.0.0.1:" + standIn.servidor.port() + "/stream/ao-vivo/canal-novo.m3u8", "ESPORTES");
        linha(lista, R.id.text_custom_name, "Minha TV Local").findViewById(R.id.button_edit_custom).performClick();
        // Passing null for the link and the category keeps both as they were, so only the name
        // changes; the reread shows the category is still NOTICIAS.
        salvar("Minha TV Local HD", null, null);
        linha(lista, R.id.text_custom_name, "Canal da Comunidade").findViewById(R.id.button_delete_custom).performClick();
        // Clicking the switch turns the disabled channel on, so it shows up later in LiveActivity.
        linha(lista, R.id.text_custom_name, "Futebol de Várzea").findViewById(R.id.switch_custom_enabled).performClick();

        // Reaberta, a tela le o que foi gravado (a edicao vai para o fim; o novo recebe o #04).
        RecyclerView relida = Robolectric.buildActivity(CustomChannelsActivity.class).setup().get()
                .findViewById(R.id.recycler_custom_channels);
        assertEquals(Arrays.asList("Futebol de Várzea", "Canal Novo", "Minha TV Local HD"), textos(relida, R.id.text_custom_name));
        // The numbers show that the edited channel keeps #01 even though it moves to the end of
        // the list.
        assertEquals(Arrays.asList("#03", "#04", "#01"), textos(relida, R.id.text_custom_number));
        assertEquals(Arrays.asList("ESPORTES", "ESPORTES", "NOTICIAS"), textos(relida, R.id.text_custom_category));

        PreferencesManager prefs = new PreferencesManager(tela);
        // With API channels off and custom channels on, LiveActivity's lists hold only the custom
        // channels.
        prefs.setApiChannelsEnabled(false);
        prefs.setCustomChannelsEnabled(true);
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        RecyclerView categorias = live.findViewById(R.id.recycler_categories);
        RecyclerView canais = live.findViewById(R.id.recycler_channels);
        StandInRule.esperar(() -> categorias.getAdapter().getItemCount() > 3);
        assertEquals(Arrays.asList("Todos", "Favoritos", "Últimos acessados", "ESPORTES", "NOTICIAS"),
                textos(categorias, R.id.text_category));
        linha(categorias, R.id.text_category, "ESPORTES").performClick();
        // Futebol de Várzea, enabled above, is now listed under ESPORTES next to Canal Novo.
        assertEquals(Arrays.asList("Futebol de Várzea", "Canal Novo"), textos(canais, R.id.text_channel_name));
        linha(categorias, R.id.text_category, "NOTICIAS").performClick();
        assertEquals(Collections.singletonList("Minha TV Local HD"), textos(canais, R.id.text_channel_name));
    }

    /** Preenche o dialogo aberto (null deixa o campo como esta) e toca em Salvar. */
    private static void salvar(String nome, String url, String categoria) {
        // Takes the most recently shown dialog, so the caller must have just clicked add or edit.
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (nome != null) ((EditText) dialogo.findViewById(R.id.edit_name)).setText(nome);
        if (url != null) ((EditText) dialogo.findViewById(R.id.edit_url)).setText(url);
        if (categoria != null) {
            Spinner spinner = dialogo.findViewById(R.id.spinner_category);
            // Turns the category name into a spinner index through the categorias_personalizadas
            // array, so the name must appear in that array.
            spinner.setSelection(Arrays.asList(dialogo.getContext().getResources()
                    .getStringArray(R.array.categorias_personalizadas)).indexOf(categoria));
        }
        // Runs pending main-thread work before tapping Salvar. The idle after the tap lets work
        // posted by the click finish before the caller checks the toast or the list.
        ShadowLooper.idleMainLooper();
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
