/*
 * Drives the sign-up screen end to end against the server started by StandInRule. It opens
 * RegisterActivity from the intent that LoginActivity's sign-up button starts, then submits the
 * form again and again, each time fixing one field, so that every validation toast is checked in
 * turn. Last, it submits a valid account and checks that the app finishes the screen, opens
 * HomeActivity and stores a trial session.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.data.AuthManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Built inside the test and read by the helpers below, so the helpers only work once the
     * activity exists.
     */
    private RegisterActivity cadastro;

    @Test
    public void cadastroMostraCadaErroEContaValidaEntraNoTesteEAbreHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_cadastrar).performClick();
        Intent abrir = shadowOf(login).getNextStartedActivity();
        cadastro = Robolectric.buildActivity(RegisterActivity.class, abrir).setup().get();

        // Each submit here fails on exactly one field, and the expected toasts fix the order:
        // nome, e-mail, e-mail format, telefone, senha length, then senha match.
        assertEquals(texto(R.string.cadastro_erro_nome), enviar());
        preencher(R.id.reg_nome, "Nova Pessoa");
        assertEquals(texto(R.string.cadastro_erro_email), enviar());
        preencher(R.id.reg_email, "nova.pessoa@");
        assertEquals(texto(R.string.cadastro_erro_email_invalido), enviar());
        preencher(R.id.reg_email, "nova.pessoa@lanvadex.test");
        // This value is 32 characters long, while the accepted "(11) 90000-0000" has 15, so
        // telefone is rejected for length.
        preencher(R.id.reg_telefone, "(11) 90000-0000 ramal 1234567890");
        assertEquals(texto(R.string.cadastro_erro_telefone), enviar());
        preencher(R.id.reg_telefone, "(11) 90000-0000");
        preencher(R.id.reg_senha, "12345");
        assertEquals(texto(R.string.cadastro_erro_senha), enviar());
        preencher(R.id.reg_senha, "segredo1");
        preencher(R.id.reg_confirmar_senha, "segredo2");
        assertEquals(texto(R.string.cadastro_erro_senha_diferente), enviar());
        // After six rejected submits the screen must still be open, because only a valid form
        // closes it.
        assertFalse(cadastro.isFinishing());

        preencher(R.id.reg_confirmar_senha, "segredo1");
        cadastro.findViewById(R.id.reg_salvar).performClick();
        // The successful save is awaited, not asserted at once, since the screen only finishes
        // after the account is created.
        StandInRule.esperar(cadastro::isFinishing);
        assertEquals(texto(R.string.cadastro_ok), ShadowToast.getTextOfLatestToast());
        Intent home = shadowOf(cadastro).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        // A fresh AuthManager reads what sign-up stored. The new account is on plan Teste, it is
        // due three days from today, and keep-logged-in is on.
        AuthManager auth = new AuthManager(cadastro);
        assertEquals("Teste", auth.getLoggedUser().plano);
        assertEquals(LocalDate.now().plusDays(3).toString(), auth.getTrialDataVencimento());
        assertTrue(auth.isKeepLoggedIn());
        // A HomeActivity built from the started intent must not finish at once, so the stored
        // session is accepted there.
        assertFalse(Robolectric.buildActivity(HomeActivity.class, home).setup().get().isFinishing());
    }

    private String texto(int id) {
        return cadastro.getString(id);
    }

    private void preencher(int id, String valor) {
        ((EditText) cadastro.findViewById(id)).setText(valor);
    }

    /**
     * Returns the latest toast overall, so a click that showed no toast would return an earlier
     * message.
     */
    private CharSequence enviar() {
        cadastro.findViewById(R.id.reg_salvar).performClick();
        return ShadowToast.getTextOfLatestToast();
    }
}
