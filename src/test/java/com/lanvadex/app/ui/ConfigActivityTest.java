/*
 * Logs in through StandInRule, opens ConfigActivity and checks that each of its four settings
 * cards starts the matching settings screen. Each screen must then build from the intent it was
 * given and stay open. The card ids and the screen classes sit in two parallel arrays, so index i
 * of one must match index i of the other.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void cartoesAbremAsQuatroTelasDeConfiguracao() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // Drops any activity started during setup, so the first getNextStartedActivity in the loop
        // returns only the first card's intent.
        shadowOf(config).clearNextStartedActivities();
        int[] cartoes = {R.id.card_lista_ao_vivo, R.id.card_lista_filmes, R.id.card_lista_futebol, R.id.card_lista_series};
        Class<?>[] telas = {ChannelSettingsActivity.class, FilmesSettingsActivity.class, FutebolSettingsActivity.class, SeriesSettingsActivity.class};
        for (int i = 0; i < cartoes.length; i++) {
            config.findViewById(cartoes[i]).performClick();
            Intent intent = shadowOf(config).getNextStartedActivity();
            assertEquals(telas[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity tela = Robolectric.buildActivity((Class<Activity>) telas[i], intent).setup().get();
            assertFalse(tela.isFinishing());
        }
    }
}
