/*
 * Exercises AuthManager's access rule and logout on Robolectric's application context, with no
 * server involved. Each access case goes through permite, which stores a saved due date and a
 * logged user the way the activities do and then asks isAccessAllowed. usuario builds the user
 * from profile, plan, status and due date, and dia builds due dates relative to today, so the
 * cases hold on any run day.
 */
package com.lanvadex.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own AuthManager.
     */
    private final AuthManager auth = new AuthManager(RuntimeEnvironment.getApplication());

    @Test
    public void semUsuarioLogadoNegaMesmoComPlanoMasterGuardado() {
        // Plan and status are stored but no user is logged in, so the denial shows that a logged
        // user is required before any plan is considered.
        auth.setPlanoStatusLocal("Master", "Ativo");
        assertFalse(auth.isAccessAllowed());
    }

    @Test
    public void masterLiberaEExpiradoBloqueia() {
        // Master (perfil ou plano) vence plano/status expirado e data vencida.
        assertTrue(permite(usuario("Master", "Expirado", "Expirado", dia(-10)), null));
        assertTrue(permite(usuario("Cliente", "Master", "Expirado", dia(-10)), null));
        assertTrue(permite(AuthManager.getMasterUser(), null));
        // Plano ou status "Expirado" bloqueia mesmo com vencimento futuro.
        assertFalse(permite(usuario("Cliente", "Expirado", "Ativo", dia(10)), null));
        assertFalse(permite(usuario("Cliente", "Teste", "Expirado", dia(10)), null));
        assertTrue(permite(usuario("Cliente", "Teste", "Ativo", dia(10)), null));
    }

    @Test
    public void vencimentoAnteriorAHojeBloqueia() {
        // Data do usuario.
        assertFalse(permite(usuario("Cliente", "Teste", "Ativo", dia(-1)), null));
        // dia(0) is today: a due date equal to today still allows access, and only a date before
        // today blocks it.
        assertTrue(permite(usuario("Cliente", "Teste", "Ativo", dia(0)), null));
        assertTrue(permite(usuario("Cliente", "Teste", "Ativo", dia(1)), null));
        // Sem data no usuario, vale a data guardada.
        assertFalse(permite(usuario("Cliente", "Teste", "Ativo", null), dia(-1)));
        assertTrue(permite(usuario("Cliente", "Teste", "Ativo", null), dia(0)));
    }

    @Test
    public void logoutApagaUsuarioEMantemDeviceId() {
        // Read before logout so the last assertion can compare the same id afterwards.
        String deviceId = auth.getDeviceId(RuntimeEnvironment.getApplication());
        auth.setLoggedUser(usuario("Cliente", "Teste", "Ativo", dia(10)));
        auth.setSessionToken("token");
        auth.logout();
        assertNull(auth.getLoggedUser());
        assertFalse(auth.isAccessAllowed());
        assertEquals(deviceId, auth.getDeviceId(RuntimeEnvironment.getApplication()));
    }

    /** Grava o estado como LoginActivity/HomeActivity fazem e consulta a regra. */
    private boolean permite(AuthManager.Usuario u, String vencimentoGuardado) {
        // Set on every call, null included, so a date saved by an earlier case in the same test
        // cannot leak into the next one.
        auth.setTrialDataVencimento(vencimentoGuardado);
        auth.setLoggedUser(u);
        return auth.isAccessAllowed();
    }

    private static AuthManager.Usuario usuario(String perfil, String plano, String status, String vencimento) {
        AuthManager.Usuario u = new AuthManager.Usuario();
        u.perfil = perfil;
        u.plano = plano;
        u.status = status;
        u.data_vencimento = vencimento;
        return u;
    }

    /** Hoje + dias, em yyyy-MM-dd no fuso do aparelho. */
    private static String dia(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        // Locale.US keeps the digits ASCII whatever the device locale; Calendar.add rolls across
        // months, so one day back from the first of a month gives the last day of the month
        // before.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }
}
