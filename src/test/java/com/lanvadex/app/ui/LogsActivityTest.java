/*
 * Checks the log screens. The filtered screens for movies, series, football and updates each show
 * only their own lines. The general screen shows everything, copies it, and clears it after
 * confirmation. AppLogViewerActivity is declared in the manifest and shows, refreshes, copies and
 * clears AppLogger entries. The test clears AppLogCollector and writes one debug line per tag, so
 * the expected filtered text is known exactly.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.data.AppLogger;
import com.lanvadex.app.util.AppLogCollector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogsActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logsMostramCopiamLimpamEFiltramPorTela() throws Exception {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        AppLogCollector log = AppLogCollector.get();
        // Clearing first keeps sign-in lines out of the comparisons below.
        log.clear();
        String[] tags = {"FilmesActivity", "SeriesActivity", "FutebolRepository", "AppUpdate", "LiveActivity"};
        for (String tag : tags) log.d(tag, "linha de " + tag);

        // Cada tela filtrada fica só com as suas linhas.
        assertEquals("linha de FilmesActivity", soLinhas(FilmesLogsActivity.class));
        assertEquals("linha de SeriesActivity", soLinhas(SeriesLogsActivity.class));
        // The football logs screen writes its own line when opened, so its expected text has two
        // lines joined by |.
        assertEquals("linha de FutebolRepository|Tela de logs do futebol aberta", soLinhas(FutebolLogsActivity.class));
        assertEquals("linha de AppUpdate", soLinhas(UpdateLogsActivity.class));

        // A tela geral mostra tudo, copia e, confirmado, limpa.
        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class).setup().get();
        String tudo = log.getLogText();
        // The general screen must show exactly the collector's text, with nothing filtered out.
        assertEquals(tudo, texto(logs, R.id.logs_text));
        logs.findViewById(R.id.button_logs_copiar).performClick();
        assertEquals(tudo, area().getPrimaryClip().getItemAt(0).getText().toString());
        logs.findViewById(R.id.button_logs_limpar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nenhum log registrado.", texto(logs, R.id.logs_text));
        assertEquals("", log.getLogText());

        // O visualizador do AppLogger está no manifesto, mostra o login, atualiza, copia e limpa.
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, AppLogViewerActivity.class), 0));
        AppLogViewerActivity viewer = Robolectric.buildActivity(AppLogViewerActivity.class).setup().get();
        // The login line was written through AppLogger during entrar, and clearing AppLogCollector
        // above did not remove it from this viewer.
        assertTrue(texto(viewer, R.id.text_logs).contains("=== Iniciando login ==="));
        AppLogger.i("Teste", "entrada nova");
        viewer.findViewById(R.id.btn_refresh).performClick();
        assertTrue(texto(viewer, R.id.text_logs).contains("[I/Teste] entrada nova"));
        viewer.findViewById(R.id.btn_copy).performClick();
        assertEquals(AppLogger.getLogsAsText(), area().getPrimaryClip().getItemAt(0).getText().toString());
        viewer.findViewById(R.id.btn_clear).performClick();
        assertFalse(texto(viewer, R.id.text_logs).contains("Iniciando login"));
        // After clearing, AppLogger holds one new line recording the clear itself.
        assertTrue(texto(viewer, R.id.text_logs).contains("[I/AppLogger] Logs limpos"));
    }

    /** As linhas que a tela mostra, sem o horário, unidas por "|". */
    private static String soLinhas(Class<? extends Activity> tela) {
        String texto = texto(Robolectric.buildActivity(tela).setup().get(), R.id.logs_text);
        // The regex strips, from the start of each line, two space-separated fields, then " D ",
        // then the tag and its colon, leaving only the message; e.g. "<day> <time> D
        // FilmesActivity: linha de FilmesActivity" becomes "linha de FilmesActivity".
        return String.join("|", texto.replaceAll("(?m)^\\S+ \\S+ D \\S+: ", "").split("\n"));
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private ClipboardManager area() {
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
