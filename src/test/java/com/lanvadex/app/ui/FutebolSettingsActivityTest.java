/*
 * Drives the football settings screen under Robolectric: after signing in through
 * StandInRule.entrar, it turns the SportSRC switch off, then builds the settings screen again,
 * FutebolActivity and the football logs screen to check that the choice was saved and acted on.
 * The flow depends on the preference written by the first click being read by each activity built
 * afterwards in the same test. It also depends on AppLogCollector keeping the line the settings
 * screen writes when the switch goes off.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FutebolSettingsActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void desligarSportSrcPersisteBloqueiaFutebolELogsMostramSoFutebol() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        FutebolSettingsActivity ajustes = Robolectric.buildActivity(FutebolSettingsActivity.class).setup().get();
        CompoundButton chave = ajustes.findViewById(R.id.switch_futebol_api_sportsrc);
        // The switch starts checked, so the single click below turns the API off rather than on.
        assertTrue(chave.isChecked());
        chave.performClick();

        // Reaberta, a tela mostra a escolha salva; o futebol não busca jogos.
        FutebolSettingsActivity reaberta = Robolectric.buildActivity(FutebolSettingsActivity.class).setup().get();
        assertFalse(((CompoundButton) reaberta.findViewById(R.id.switch_futebol_api_sportsrc)).isChecked());
        FutebolActivity futebol = Robolectric.buildActivity(FutebolActivity.class).setup().get();
        String desativada = futebol.getString(R.string.futebol_api_desativada);
        assertEquals(desativada, ((TextView) futebol.findViewById(R.id.text_resumo_futebol)).getText().toString());
        assertEquals(desativada, ShadowToast.getTextOfLatestToast());

        // O cartão de logs abre a tela de logs do futebol, só com as linhas do futebol.
        shadowOf(reaberta).clearNextStartedActivities();
        reaberta.findViewById(R.id.card_logs_futebol).performClick();
        Intent logs = shadowOf(reaberta).getNextStartedActivity();
        assertEquals(FutebolLogsActivity.class.getName(), logs.getComponent().getClassName());
        String texto = ((TextView) Robolectric.buildActivity(FutebolLogsActivity.class, logs).setup().get()
                .findViewById(R.id.logs_text)).getText().toString();
        assertTrue(texto.contains("FutebolSettingsActivity: API SporteRSC desativada"));
        // Every line, not only the one checked above, must mention Futebol, which shows the logs
        // screen filters out other screens' lines.
        for (String linha : texto.split("\n")) assertTrue(linha, linha.contains("Futebol"));
    }
}
