/*
 * Logs in before each test, then flips every switch on ChannelSettingsActivity and checks that
 * each writes its own PreferencesManager setting, that the logs and custom-channel buttons open
 * their screens, and that LiveActivity reflects the flipped settings. chaves and gravadas are
 * parallel: the switch at index i pairs with the getter at the same index, so adding a switch
 * means adding its getter at the same position.
 */
package com.lanvadex.app.ui;

import static com.lanvadex.app.ui.LiveActivityTest.textos;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.data.PreferencesManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChannelSettingsActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Before
    public void entrar() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
    }

    @Test
    public void cadaChaveGravaSuaPreferenciaEOAoVivoSegue() {
        ChannelSettingsActivity tela = Robolectric.buildActivity(ChannelSettingsActivity.class).setup().get();
        PreferencesManager prefs = new PreferencesManager(tela);
        int[] chaves = {R.id.switch_canais_padrao, R.id.switch_canais_api, R.id.switch_filtro_adulto, R.id.switch_relogio,
                R.id.switch_agora_tocando, R.id.switch_auto_fechar_menu, R.id.switch_vibracao, R.id.switch_som_clique,
                R.id.switch_atalho_volume, R.id.switch_carregando, R.id.switch_auto_ocultar, R.id.switch_canais_personalizados};
        List<BooleanSupplier> gravadas = Arrays.asList(prefs::isDefaultChannelsEnabled, prefs::isApiChannelsEnabled,
                prefs::isAdultFilterEnabled, prefs::isClockEnabled, prefs::isNowPlayingEnabled, prefs::isAutoCloseMenuEnabled,
                prefs::isHapticEnabled, prefs::isSoundEnabled, prefs::isDpadVolumeEnabled, prefs::isLoadingIndicatorEnabled,
                prefs::isAutoHideOverlayEnabled, prefs::isCustomChannelsEnabled);
        // Each switch is compared with its preference before and after its click, so a switch
        // wired to another key fails at that index; toggling relative to the current state keeps
        // the test valid whatever the defaults are.
        for (int i = 0; i < chaves.length; i++) {
            SwitchMaterial chave = tela.findViewById(chaves[i]);
            boolean antes = chave.isChecked();
            assertEquals(antes, gravadas.get(i).getAsBoolean());
            chave.performClick();
            assertEquals(!antes, gravadas.get(i).getAsBoolean());
        }

        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // start caused by the second click.
        tela.findViewById(R.id.card_logs).performClick();
        assertEquals(LogsActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        tela.findViewById(R.id.button_lista_personalizados).performClick();
        assertEquals(CustomChannelsActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());

        // Agora: lista padrao sem a API, adulto a mostra, relogio ligado, "agora tocando" desligado.
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        RecyclerView categorias = live.findViewById(R.id.recycler_categories);
        StandInRule.esperar(() -> categorias.getAdapter().getItemCount() > 3);
        assertEquals(Arrays.asList("Todos", "Favoritos", "Últimos acessados", "ABERTOS", "ADULTO", "DOCUMENTARIOS",
                "ESPORTES", "INFANTIL", "NOTICIAS", "OUTROS"), textos(categorias, R.id.text_category));
        assertEquals(View.VISIBLE, live.findViewById(R.id.text_clock).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.text_now_playing).getVisibility());
    }
}
