/*
 * Checks that FilmesSettingsActivity's four movie sources behave as exclusive switches. It also
 * checks that the custom URL, the chosen source and the adult filter survive a destroy and
 * rebuild, and that FilmesActivity then loads from the saved URL. Finally, the logs card must open
 * FilmesLogsActivity with content in it. Switches are read through chave, which returns the found
 * view as a SwitchMaterial.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J12: ajustes de filmes contra o stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilmesSettingsActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void fontesUmaDeCadaVezFiltroEUrlPersistemEAListaSegue() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        ActivityController<FilmesSettingsActivity> ajustes = Robolectric.buildActivity(FilmesSettingsActivity.class).setup();
        FilmesSettingsActivity tela = ajustes.get();
        // The 2026 list is the source switched on at first open.
        assertTrue(chave(tela, R.id.switch_filmes_2026).isChecked());

        // Each click turns a new source on and the previous one off; the chain runs from the API
        // through Git to the custom URL.
        chave(tela, R.id.switch_api_filmes).performClick();
        assertFalse(chave(tela, R.id.switch_filmes_2026).isChecked());
        chave(tela, R.id.switch_git_filmes).performClick();
        assertFalse(chave(tela, R.id.switch_api_filmes).isChecked());
        chave(tela, R.id.switch_filmes_custom_enable).performClick();
        assertFalse(chave(tela, R.id.switch_git_filmes).isChecked());
        EditText url = tela.findViewById(R.id.edit_filmes_custom_url);
        // The URL field is visible once the custom source is on.
        assertEquals(View.VISIBLE, url.getVisibility());
        String lista = standIn.servidor.baseUrl().replace("api/", "listas/filmes_2026.m3u");
        // The spaces around the address are typed on purpose: the reread expects the bare address,
        // so it is trimmed on the way to storage.
        url.setText(" " + lista + " ");
        // One click leaves the adult switch unchecked on reread, so it started checked.
        chave(tela, R.id.switch_filmes_adulto).performClick();
        tela.findViewById(R.id.card_logs_filmes).performClick();
        Intent logs = shadowOf(tela).getNextStartedActivity();
        assertEquals(FilmesLogsActivity.class.getName(), logs.getComponent().getClassName());
        // The first screen is destroyed before the rebuild, so the second one can only show what
        // was persisted.
        ajustes.pause().stop().destroy();

        tela = Robolectric.buildActivity(FilmesSettingsActivity.class).setup().get();
        assertTrue(chave(tela, R.id.switch_filmes_custom_enable).isChecked());
        assertFalse(chave(tela, R.id.switch_filmes_2026).isChecked() || chave(tela, R.id.switch_api_filmes).isChecked()
                || chave(tela, R.id.switch_git_filmes).isChecked() || chave(tela, R.id.switch_filmes_adulto).isChecked());
        assertEquals(lista, ((EditText) tela.findViewById(R.id.edit_filmes_custom_url)).getText().toString());

        // A lista segue: a URL personalizada, agora com o filme +18 (22 filmes, 2 páginas).
        FilmesActivity filmes = Robolectric.buildActivity(FilmesActivity.class).setup().get();
        RecyclerView recycler = filmes.findViewById(R.id.recycler_filmes);
        // The first page holds 20 items.
        StandInRule.esperar(() -> recycler.getAdapter().getItemCount() == 20);
        assertEquals("1 / 2", ((TextView) filmes.findViewById(R.id.text_pagina)).getText().toString());
        filmes.findViewById(R.id.btn_pagina_proxima).performClick();
        // Worked numbers: 22 minus the 20 on page 1 leaves 2 on page 2.
        assertEquals(2, recycler.getAdapter().getItemCount());

        FilmesLogsActivity telaLogs = Robolectric.buildActivity(FilmesLogsActivity.class, logs).setup().get();
        // The log screen shows entries from FilmesActivity, recorded while the list loaded above.
        assertTrue(((TextView) telaLogs.findViewById(R.id.logs_text)).getText().toString().contains("FilmesActivity"));
    }

    private static SwitchMaterial chave(FilmesSettingsActivity tela, int id) {
        return tela.findViewById(id);
    }
}
