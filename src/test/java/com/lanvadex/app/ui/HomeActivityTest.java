/*
 * Checks the home screen against plan data from the rule's server: the greeting, the expiry line
 * with its colour and weight, a new plan check on each resume, and which section cards a family
 * account sees. The first test changes the expiry on the server before setup and between resumes,
 * and waits on the text because the check completes asynchronously. It then clicks each card and
 * icon and matches the started activity by index across two parallel arrays. The second test seeds
 * all-allowed permissions locally and expects the server's permissions to replace them.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.data.AuthManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void homeMostraResumoDoPlanoAtualizaAoVoltarEAbreCadaSecao() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        // O vencimento muda no servidor: a Home consulta verificar_plano.php ao entrar e a cada volta.
        standIn.servidor.definirVencimento("cliente@lanvadex.test", LocalDate.now().plusDays(5));
        ActivityController<HomeActivity> controle = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controle.get();
        TextView vencimento = home.findViewById(R.id.home_trial_vencimento);
        // esperar polls until the text matches, because the plan check answers after setup has
        // returned.
        StandInRule.esperar(() -> vencimento.getText().toString().equals(vencimentoEm(5)));
        assertEquals("Olá, Ana Cliente! Plano: Mensal", ((TextView) home.findViewById(R.id.home_trial_label)).getText().toString());
        // Five days left shows the expiry in red and bold; the 30-day case below expects white and
        // normal, so the switch between styles lies between those two counts.
        assertEquals(home.getColor(R.color.agora_vermelho), vencimento.getCurrentTextColor());
        assertEquals(Typeface.BOLD, vencimento.getTypeface().getStyle());

        standIn.servidor.definirVencimento("cliente@lanvadex.test", LocalDate.now().plusDays(30));
        // Pausing and resuming triggers the second plan check without recreating the activity, so
        // the same TextView is read again.
        controle.pause().resume();
        StandInRule.esperar(() -> vencimento.getText().toString().equals(vencimentoEm(30)));
        assertEquals(home.getColor(R.color.agora_branco), vencimento.getCurrentTextColor());
        assertEquals(Typeface.NORMAL, vencimento.getTypeface().getStyle());
        // The new expiry is also saved into the stored logged user, in the yyyy-MM-dd form
        // LocalDate.toString produces.
        assertEquals(LocalDate.now().plusDays(30).toString(), new AuthManager(home).getLoggedUser().data_vencimento);

        // botoes[i] must start telas[i], so both arrays must keep the same length and order.
        int[] botoes = {R.id.card_ao_vivo, R.id.card_futebol, R.id.card_filmes, R.id.card_series, R.id.icon_perfil, R.id.icon_config};
        Class<?>[] telas = {LiveActivity.class, FutebolActivity.class, FilmesActivity.class, SeriesActivity.class,
                ProfileActivity.class, ConfigActivity.class};
        for (int i = 0; i < botoes.length; i++) {
            View botao = home.findViewById(botoes[i]);
            assertEquals(View.VISIBLE, botao.getVisibility());
            botao.performClick();
            assertEquals(telas[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void contaFamiliaVeSoAoVivoEFilmesComPermissoesDoServidor() {
        StandInRule.entrar("familia@lanvadex.test", "familia123");
        // Permissões guardadas de antes (tudo liberado): a Home as troca pelas do servidor.
        AuthManager.Permissoes antigas = new AuthManager.Permissoes();
        antigas.pode_config = antigas.pode_ao_vivo = antigas.pode_futebol = antigas.pode_filmes = antigas.pode_series = 1;
        new AuthManager(RuntimeEnvironment.getApplication()).setPermissions(antigas);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The futebol card turning GONE marks that the server's permissions have arrived and
        // replaced the stored all-allowed ones.
        StandInRule.esperar(() -> home.findViewById(R.id.card_futebol).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.card_ao_vivo).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.card_filmes).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.card_series).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.icon_config).getVisibility());
        assertEquals("Plano: Mensal", ((TextView) home.findViewById(R.id.home_trial_label)).getText().toString());
        assertEquals(vencimentoEm(8), ((TextView) home.findViewById(R.id.home_trial_vencimento)).getText().toString());
    }

    /**
     * Formats the date that is dias days from today as dd/MM/yyyy, with zero-padded day and month,
     * to match the expiry label.
     */
    private static String vencimentoEm(int dias) {
        return "Vencimento em " + LocalDate.now().plusDays(dias).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }
}
