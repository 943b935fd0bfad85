package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.data.AuthManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void contaVencidaERecusadaEVoltaAoLoginComAviso() {
        StandInRule.entrar("vencido@lanvadex.test", "vencido123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // No looper wait is needed here: the refusal, the toast and the switch to LoginActivity
        // are expected by the end of setup.
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(home.getString(R.string.plano_teste_expirado_msg), ShadowToast.getTextOfLatestToast());
        assertNull(new AuthManager(home).getLoggedUser());
    }

    @Test
    public void planoVencidoNoServidorEncerraSessaoEContaVencidaNaoEntraSozinha() {
        entrarMantendoConectado("cliente@lanvadex.test", "cliente123");
        // The due date moves to yesterday on the server only after the local login succeeded, so
        // only a check against the server can notice it.
        standIn.servidor.definirVencimento("cliente@lanvadex.test", LocalDate.now().minusDays(1));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StandInRule.esperar(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(home.getString(R.string.plano_teste_expirado_msg), ShadowToast.getTextOfLatestToast());
        // The warning shows first while the home screen stays open; the exit comes later.
        assertFalse(home.isFinishing());
        // Advancing the virtual clock by 20 seconds lets the delayed exit run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        StandInRule.esperar(home::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(new AuthManager(home).getLoggedUser());

        // Conta vencida guardada com "manter conectado": a próxima partida fica no login.
        entrarMantendoConectado("vencido@lanvadex.test", "vencido123");
        // Building LoginActivity again stands for the next app start with the expired account
        // saved; it must stay on the login screen with the warning and no stored user.
        LoginActivity proxima = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(proxima.isFinishing());
        assertEquals(proxima.getString(R.string.plano_teste_expirado_msg), ShadowToast.getTextOfLatestToast());
        assertNull(new AuthManager(proxima).getLoggedUser());
    }

    @Test
    public void loginEmOutroAparelhoDerrubaSessaoMesmoDepoisDeVoltarDeUmaSecao() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();

        // Home → Séries → Voltar, na ordem em que o Android chama os ciclos de vida.
        home.get().findViewById(R.id.card_series).performClick();
        home.pause();
        // The Series screen is built from the intent the home click started, so it opens exactly
        // as the click asked.
        ActivityController<SeriesActivity> secao = Robolectric.buildActivity(SeriesActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        home.stop();
        secao.pause();
        home.restart().resume();
        secao.stop().destroy();

        standIn.servidor.abrirSessao("cliente@lanvadex.test", "outro-aparelho");
        // A próxima chamada da API desta sessão (a validação periódica de 30 s, ou uma ainda em curso)
        // recebe 401 outro_acesso; o relógio anda de segundo em segundo para não passar dos 15 s do aviso.
        StandInRule.esperar(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        // The dialog's message view is the platform android.R.id.message, which holds the text set
        // on the dialog.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals(home.get().getString(R.string.sessao_outro_acesso_msg),
                ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        assertFalse(home.get().isFinishing());

        // 15 seconds is the notice window mentioned above; after it the home finishes, opens the
        // login and clears the session token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(home.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(new AuthManager(home.get()).getSessionToken());
    }

    private static void entrarMantendoConectado(String email, String senha) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_senha)).setText(senha);
        ((CheckBox) login.findViewById(R.id.login_manter_conectado)).setChecked(true);
        login.findViewById(R.id.login_entrar).performClick();
        StandInRule.esperar(login::isFinishing);
    }
}
