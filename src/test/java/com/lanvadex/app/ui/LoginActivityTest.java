/*
 * Covers app start-up and the login screen. The first test checks several start-up behaviours. The
 * application object creates its log file and sends an uncaught exception from any thread to
 * AppLogCollector. Calling onCreate again syncs the default channel list when a sync is pending.
 * The launcher intent opens LoginActivity. The other tests fill the form and press enter: valid
 * credentials finish login and start HomeActivity, while empty or wrong ones leave a toast. With
 * keep-connected checked, the next login screen goes straight to home.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanvadex.app.LanvaDexApp;
import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.data.PreferencesManager;
import com.lanvadex.app.util.AppLogCollector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void appIniciaComLogECrashHandlerSincronizaListaPadraoEAbreLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LanvaDexApp);
        assertTrue(new File(app.getFilesDir(), "agora_ja_app_logs.txt").exists());

        // Um crash numa thread qualquer vai para o coletor de logs.
        Thread thread = new Thread(() -> { throw new IllegalStateException("falha de teste"); }, "teste-crash");
        thread.start();
        // join waits for the thread to end, so the crash line is already written when the
        // collector is read.
        thread.join();
        assertTrue(AppLogCollector.get().getLogText().contains("CRASH não capturado na thread 'teste-crash'"));

        // Com a lista padrão ligada, a próxima partida do app sincroniza em segundo plano.
        PreferencesManager prefs = new PreferencesManager(app);
        prefs.setDefaultChannelsEnabled(true);
        prefs.setNeedChannelSync(true);
        // Calling onCreate again plays the next app start; the pending-sync flag set above makes
        // it sync, and the wait below ends when the app clears the flag.
        app.onCreate();
        StandInRule.esperar(() -> !prefs.isNeedChannelSync());

        // O lançador abre a tela de login.
        Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), inicio.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, inicio).setup().get();
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_entrar).getVisibility());
    }

    @Test
    public void loginPeloFormularioAbreHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("cliente@lanvadex.test");
        ((EditText) login.findViewById(R.id.login_senha)).setText("cliente123");
        login.findViewById(R.id.login_entrar).performClick();

        // Login answers asynchronously; the activity finishing is the sign that the server
        // accepted and Home was started.
        StandInRule.esperar(login::isFinishing);
        Intent proxima = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), proxima.getComponent().getClassName());
    }

    @Test
    public void camposVaziosSenhaErradaEManterConectadoNaProximaPartida() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText senha = login.findViewById(R.id.login_senha);
        ((EditText) login.findViewById(R.id.login_email)).setText("cliente@lanvadex.test");
        // Only the e-mail is filled, so the app rejects the form with the empty-fields message.
        login.findViewById(R.id.login_entrar).performClick();
        assertEquals(login.getString(R.string.login_erro_campos), ShadowToast.getTextOfLatestToast());

        senha.setText("senhaerrada");
        login.findViewById(R.id.login_entrar).performClick();
        // The wrong-password reply comes asynchronously, so the test waits for the second toast
        // before reading it.
        StandInRule.esperar(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("E-mail ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        senha.setText("cliente123");
        ((CheckBox) login.findViewById(R.id.login_manter_conectado)).setChecked(true);
        login.findViewById(R.id.login_entrar).performClick();
        StandInRule.esperar(login::isFinishing);

        // Próxima partida: o login vai sozinho para a Home.
        LoginActivity proxima = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The remembered session makes this new instance finish during setup and start Home
        // without the form being used.
        assertTrue(proxima.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(proxima).getNextStartedActivity().getComponent().getClassName());
    }
}
