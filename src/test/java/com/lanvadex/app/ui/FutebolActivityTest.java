/*
 * Tests FutebolActivity against the test server: the day's match list, its search filter and date
 * picker, and the "Buscando transmissão…" label while stream lookups fail. It also checks which
 * player opens when Assistir is clicked: the web player or the native one. The SportSRC address is
 * switched through the lanvadex.sportsrc.url system property, so lookups fail or succeed depending
 * on the address set at that moment. The second test closes the screen while the match load is
 * still waiting on a socket the test controls, then answers it.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;
import com.lanvadex.app.util.AppLogCollector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class FutebolActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void jogosDoDiaOrdenadosFiltradosEAssistirAbreOPlayerCerto() throws Exception {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        FutebolActivity futebol = Robolectric.buildActivity(FutebolActivity.class).setup().get();
        RecyclerView grade = futebol.findViewById(R.id.recycler_futebol_jogos);
        TextView resumo = futebol.findViewById(R.id.text_resumo_futebol);
        // Clears activities started during setup, so proxima sees only those started by Assistir
        // clicks.
        shadowOf(futebol).clearNextStartedActivities();

        // Hoje sem os finalizados, primeiro os campeonatos brasileiros, por horário; a busca filtra.
        StandInRule.esperar(() -> "Jogos: 5".contentEquals(resumo.getText()) && botao(grade, 2) != null);
        assertEquals("Corinthians x São Paulo", titulo(grade, 0));
        assertEquals("Flamengo x Palmeiras", titulo(grade, 1));
        assertEquals("Atlético-MG x Cruzeiro", titulo(grade, 2));
        EditText busca = futebol.findViewById(R.id.edit_busca_futebol);
        busca.setText("palmeiras");
        // Advances the clock 300 ms so the search filter applies before the summary is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Jogos: 1", resumo.getText().toString());
        busca.setText("");
        // Ontem pelo calendário: os finalizados também vêm.
        escolherData(futebol, LocalDate.now().minusDays(1));
        StandInRule.esperar(() -> "Jogos: 7".contentEquals(resumo.getText()));

        // Amanhã, com as buscas de stream em segundo plano sem resposta do SportSRC.
        AppLogCollector.get().clear();
        escolherData(futebol, LocalDate.now().plusDays(1));
        // Polls for up to 500 × 20 ms = 10 s of real time for the "Jogos recebidos" log. Only
        // after that is SportSRC pointed at an address that answers 404.
        for (int i = 0; i < 500 && !AppLogCollector.get().getLogText().contains("Jogos recebidos"); i++) Thread.sleep(20);
        System.setProperty("lanvadex.sportsrc.url", standIn.servidor.baseUrl());
        // Splitting on "HTTP 404" gives more than 7 pieces only once at least 7 of them are
        // logged.
        StandInRule.esperar(() -> AppLogCollector.get().getLogText().split("HTTP 404").length > 7); // as 7 buscas
        // With every lookup failed, the first row still shows the searching label.
        assertEquals("Buscando transmissão…", botao(grade, 0).getText().toString());
        // Restores the working SportSRC address so the Assistir clicks below find streams.
        System.setProperty("lanvadex.sportsrc.url", standIn.servidor.sportsrcUrl());

        // "Assistir" acha o stream e o rótulo muda: página embed -> player web; mídia direta -> player nativo.
        botao(grade, 0).performClick();
        Intent web = proxima(futebol);
        assertEquals(FutebolWebPlayerActivity.class.getName(), web.getComponent().getClassName());
        // An embed page goes to the web player in the "url" extra.
        assertTrue(web.getStringExtra("url").contains("/sportsrc/embed/1002-"));
        assertEquals("Assistir", botao(grade, 0).getText().toString());
        botao(grade, 1).performClick();
        Intent direto = proxima(futebol);
        assertEquals(FilmePlayerActivity.class.getName(), direto.getComponent().getClassName());
        // A direct m3u8 goes to FilmePlayerActivity in the "filme_url" extra.
        assertTrue(direto.getStringExtra("filme_url").matches(".*/stream/futebol/1001-\\d+\\.m3u8"));
    }

    @Test
    public void sairComACargaEmVooNaoDerrubaATela() throws Exception {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        // Um SportSRC que só responde quando o teste manda: a tela fecha com a carga em voo.
        try (ServerSocket sportsrc = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("lanvadex.sportsrc.url", "http://127.0.0.1:" + sportsrc.getLocalPort() + "/sportsrc/");
            ActivityController<FutebolActivity> controle = Robolectric.buildActivity(FutebolActivity.class).setup();
            // The screen is destroyed before any reply is sent.
            controle.pause().stop().destroy();
            try (Socket pedido = sportsrc.accept()) {
                // Takes the path from the request line, such as "GET /sportsrc/x HTTP/1.1".
                // substring(10) then drops the 10 characters of "/sportsrc/", and the rest is
                // appended to the working SportSRC URL.
                String caminho = new BufferedReader(new InputStreamReader(pedido.getInputStream())).readLine().split(" ")[1];
                byte[] corpo;
                try (InputStream in = new URL(standIn.servidor.sportsrcUrl() + caminho.substring(10)).openStream()) {
                    corpo = in.readAllBytes();
                }
                // Writes a minimal HTTP/1.1 header with the body length and Connection: close,
                // then the body fetched from the test server.
                pedido.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                        + corpo.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                pedido.getOutputStream().write(corpo);
            }
        }
        // A resposta postada roda depois do onDestroy, que já encerrou o pool das buscas de stream.
        StandInRule.esperar(() -> AppLogCollector.get().getLogText().contains("Jogos recebidos"));
        // Idles one second so the posted result runs on the destroyed screen; the test passes as
        // long as nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void escolherData(FutebolActivity futebol, LocalDate dia) {
        futebol.findViewById(R.id.btn_data_futebol).performClick();
        DatePickerDialog calendario = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based, so LocalDate's 1-based month is reduced by one.
        calendario.updateDate(dia.getYear(), dia.getMonthValue() - 1, dia.getDayOfMonth());
        // Calling onClick with the positive button hands the date to the picker's listener, and
        // dismiss then closes the dialog.
        calendario.onClick(calendario, DialogInterface.BUTTON_POSITIVE);
        calendario.dismiss();
    }

    private static TextView botao(RecyclerView grade, int posicao) {
        RecyclerView.ViewHolder holder = grade.findViewHolderForAdapterPosition(posicao);
        // Returns null while no holder is bound at that position, so esperar can keep polling
        // until the row appears.
        return holder == null ? null : holder.itemView.findViewById(R.id.btn_watch_match);
    }

    private static String titulo(RecyclerView grade, int posicao) {
        return ((TextView) grade.findViewHolderForAdapterPosition(posicao).itemView.findViewById(R.id.text_match_teams)).getText().toString();
    }

    private static Intent proxima(FutebolActivity futebol) {
        // A one-element array lets the lambda store the intent, since captured locals must be
        // effectively final.
        Intent[] proxima = new Intent[1];
        StandInRule.esperar(() -> (proxima[0] = shadowOf(futebol).getNextStartedActivity()) != null);
        return proxima[0];
    }
}
