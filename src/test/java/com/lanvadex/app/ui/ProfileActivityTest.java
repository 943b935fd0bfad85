/*
 * Exercises the profile screen against the rule's server. It covers showing the saved account,
 * saving a phone and password change with app-side and server-side checks, clearing the channel
 * cache, and logging out. It also covers the update flow from the offer dialog to the installer
 * intent. The class instruments its own ui package so that screen code reading
 * System.currentTimeMillis follows Robolectric's clock, which lets idleFor push download timeouts
 * forward. The oferta and salvar helpers wait for their dialog or toast before returning, and
 * emThread runs Room work off the main thread.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.data.ApiClient;
import com.lanvadex.app.data.AppDatabase;
import com.lanvadex.app.data.AuthManager;
import com.lanvadex.app.data.ChannelEntity;
import com.lanvadex.app.data.ChannelRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
// As telas leem o relógio por System.currentTimeMillis(): instrumentadas, seguem o relógio do Robolectric.
@Config(instrumentedPackages = "com.lanvadex.app.ui")
public class ProfileActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void perfilMostraContaSalvaTelefoneTrocaSenhaLimpaCacheESai() throws Exception {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        ProfileActivity perfil = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ana Cliente", texto(perfil, R.id.profile_nome));
        assertEquals("cliente@lanvadex.test", texto(perfil, R.id.profile_email));
        assertEquals("(11) 98888-0001", texto(perfil, R.id.profile_telefone));
        // The stored registration date is expected 120 days before today, in ISO form.
        assertEquals(LocalDate.now().minusDays(120).toString(), texto(perfil, R.id.profile_data_cadastro));

        // Senha curta e confirmação diferente param no app; a senha atual errada, no servidor.
        ((EditText) perfil.findViewById(R.id.profile_telefone)).setText("(11) 90000-1234");
        // Each salvar call resets toasts, clicks save and returns the toast seen. The calls check,
        // in order, a password under six characters, a mismatched confirmation, a wrong current
        // password rejected by the server, and then success.
        assertEquals("A nova senha deve ter pelo menos 6 caracteres", salvar(perfil, "cliente123", "abc", "abc"));
        assertEquals("As senhas não conferem", salvar(perfil, "cliente123", "novasenha1", "outra123"));
        assertEquals("Senha atual incorreta", salvar(perfil, "errada", "novasenha1", "novasenha1"));
        assertEquals("Perfil atualizado", salvar(perfil, "cliente123", "novasenha1", "novasenha1"));
        // The phone typed before the first save is stored in the logged user once a save succeeds.
        assertEquals("(11) 90000-1234", new AuthManager(app).getLoggedUser().telefone);

        // Limpar cache, confirmado: some o cache de canais.
        emThread(() -> { AppDatabase.getInstance(app).channelDao().insertAll(Collections.singletonList(
                new ChannelEntity("Canal", "http://h/1", null, "Notícias", ChannelRepository.SOURCE_DEFAULT_1))); return null; });
        // The channel inserted above makes the zero count after clearing meaningful; the clear
        // runs only once the dialog is confirmed.
        perfil.findViewById(R.id.profile_limpar_cache).performClick();
        confirmar();
        StandInRule.esperar(() -> "Cache limpo com sucesso".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Counted on a worker thread because Room refuses queries on the main thread.
        assertEquals(0, (int) emThread(() -> AppDatabase.getInstance(app).channelDao()
                .countBySources(Collections.singletonList(ChannelRepository.SOURCE_DEFAULT_1))));

        // Sair, confirmado: volta ao login e o servidor encerra a sessão; a nova senha entra.
        String token = new AuthManager(app).getSessionToken();
        shadowOf(perfil).clearNextStartedActivities();
        perfil.findViewById(R.id.profile_sair).performClick();
        confirmar();
        assertEquals(LoginActivity.class.getName(), shadowOf(perfil).getNextStartedActivity().getComponent().getClassName());
        assertNull(new AuthManager(app).getLoggedUser());
        // A 401 from validarSessao means the server has ended the session; esperar polls because
        // logout reaches the server asynchronously.
        StandInRule.esperar(() -> emThread(() -> ApiClient.getApi(app).validarSessao(token).execute().code()) == 401);
        // Signing in with the new password confirms the earlier change reached the server.
        StandInRule.entrar("cliente@lanvadex.test", "novasenha1");
    }

    @Test
    public void atualizacaoCopiaLinkBaixaEEntregaOApkAoInstalador() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        PackageManager pm = app.getPackageManager();
        // Allows package installs so the flow can go on to start the installer intent.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // No aparelho os ids do DownloadManager começam em 1; o do Robolectric começa em 0.
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(new DownloadManager.Request(Uri.parse(standIn.servidor.baseUrl())));
        ProfileActivity perfil = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Drops intents queued during setup, so later reads see only those from the update flow.
        shadowOf(perfil).clearNextStartedActivities();

        String link = "http://127.0.0.1:" + standIn.servidor.port() + "/apk/lanvadex-2.0.0-b.apk";
        // The offer's neutral button copies the APK link; idling runs the posted work before the
        // clipboard is read.
        oferta(perfil).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        // O DownloadManager do Robolectric não baixa: após 15 s parado, o app baixa direto (OkHttp).
        oferta(perfil).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sixteen seconds passes the 15-second stall limit with a second to spare, so the app
        // falls back to downloading directly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Intent[] instalador = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, since lambdas capture only
        // effectively final variables.
        StandInRule.esperar(() -> (instalador[0] = shadowOf(perfil).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, instalador[0].getAction());
        assertEquals("application/vnd.android.package-archive", instalador[0].getType());
        // The data URI must come from the app's FileProvider authority, with a numeric prefix
        // before the APK file name.
        assertTrue(instalador[0].getData().toString().matches("content://com\\.lanvadex\\.app\\.fileprovider/downloads_externo/\\d+_lanvadex-2\\.0\\.0-b\\.apk"));

        // Instalada (o pacote foi atualizado), não há nada mais novo; os logs de atualização contam o caminho.
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        // Marks the installed package as updated now; with that, the next check reports that the
        // latest version is already in use.
        info.lastUpdateTime = System.currentTimeMillis();
        ProfileActivity depois = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        depois.findViewById(R.id.profile_verificar_atualizacao).performClick();
        StandInRule.esperar(() -> "Você já está usando a versão mais recente".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        depois.findViewById(R.id.profile_update_logs).performClick();
        // The update logs screen is built from the intent the profile screen started, as the app
        // itself would open it.
        String logs = texto(Robolectric.buildActivity(UpdateLogsActivity.class, shadowOf(depois).getNextStartedActivity()).setup().get(), R.id.logs_text);
        assertTrue(logs.contains("AppUpdate: Fallback manual concluído com sucesso"));
        // Every line must carry the AppUpdate tag, so lines from other screens do not show here.
        for (String linha : logs.split("\n")) assertTrue(linha, linha.contains("AppUpdate:"));
    }

    @Test
    public void downloadConcluidoVaiAoInstaladorUmaSoVez() throws Exception {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads.enqueue(new DownloadManager.Request(Uri.parse(standIn.servidor.baseUrl())));
        ProfileActivity perfil = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        oferta(perfil).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // O DownloadManager conclui: o arquivo está no destino; a consulta periódica vê o sucesso.
        DownloadManager.Request pedido = shadowOf(downloads).getRequest(1);
        // Writes one byte at the request's destination so the file exists, then marks the request
        // successful, as a finished download would leave it.
        Files.write(Paths.get(shadowOf(pedido).getDestination().getPath()), new byte[]{1});
        shadowOf(pedido).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(perfil).clearNextStartedActivities();
        // One second on the looper lets the periodic status check run and see the success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Intent.ACTION_VIEW, shadowOf(perfil).getNextStartedActivity().getAction());
        // O aviso de conclusão do sistema chega depois, com o mesmo id: o instalador não abre de novo.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        // Idling delivers the broadcast to the app; null then shows no second installer intent was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(perfil).getNextStartedActivity());
    }

    /**
     * Clicks the update check and waits for a new dialog that is showing; comparing with the
     * dialog seen before avoids returning an older one.
     */
    private static AlertDialog oferta(ProfileActivity perfil) {
        perfil.findViewById(R.id.profile_verificar_atualizacao).performClick();
        Object anterior = ShadowDialog.getLatestDialog();
        StandInRule.esperar(() -> ShadowDialog.getLatestDialog() != anterior && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button of the latest dialog, then runs the main-looper work that the
     * click posted.
     */
    private static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String salvar(ProfileActivity perfil, String atual, String nova, String confirmar) {
        ((EditText) perfil.findViewById(R.id.profile_senha_atual)).setText(atual);
        ((EditText) perfil.findViewById(R.id.profile_nova_senha)).setText(nova);
        ((EditText) perfil.findViewById(R.id.profile_confirmar_senha)).setText(confirmar);
        // Resetting toasts makes the wait below stop on this click's toast, not one left from an
        // earlier save.
        ShadowToast.reset();
        perfil.findViewById(R.id.profile_salvar).performClick();
        StandInRule.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String texto(android.app.Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** Room recusa a thread principal: roda numa thread de trabalho, como no app. */
    private static <T> T emThread(Callable<T> tarefa) {
        try {
            // Each call makes a new single-thread executor and blocks on get; any failure,
            // including one thrown by the task, becomes an AssertionError.
            return Executors.newSingleThreadExecutor().submit(tarefa).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
