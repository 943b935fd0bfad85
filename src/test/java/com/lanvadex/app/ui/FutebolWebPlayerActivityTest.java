/*
 * Opens the football web player with a title and an embed URL in the intent and checks how it
 * loads. It first loads an iframe inside HTML given to loadDataWithBaseURL. After two 12-second
 * waits on the main looper with no page finished, it loads the URL directly with a Referer header.
 * It ends by checking that the on-screen back button and the system back key each finish the
 * activity.
 */
package com.lanvadex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvadex.app.R;
import com.lanvadex.app.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FutebolWebPlayerActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void carregaEmbedEmIframeDepoisDiretoEFechaComVoltarEBack() {
        StandInRule.entrar("cliente@lanvadex.test", "cliente123");
        // O host embed.streamapi.cc na URL (aqui na query) liga o modo direto.
        String embed = standIn.servidor.sportsrcUrl() + "embed/1002-20260101?via=embed.streamapi.cc";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FutebolWebPlayerActivity.class)
                .putExtra("titulo", "Corinthians x São Paulo").putExtra("url", embed);
        FutebolWebPlayerActivity player = Robolectric.buildActivity(FutebolWebPlayerActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) player.findViewById(R.id.webview_futebol));

        assertEquals("Corinthians x São Paulo", ((TextView) player.findViewById(R.id.text_futebol_web_titulo)).getText().toString());
        // Uma página https não puxa script nem quadro por http.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) player.findViewById(R.id.webview_futebol)).getSettings().getMixedContentMode());
        assertEquals(embed, web.getLastLoadDataWithBaseURL().baseUrl);
        // The URL must appear HTML-escaped inside the src attribute, so each & in its query shows
        // up as &amp; in the generated markup.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<iframe src=\"" + embed.replace("&", "&amp;") + "\""));
        // Sem página carregada: 12 s recarrega em iframe, mais 12 s abre direto com o SportSRC de Referer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertEquals(embed, web.getLastLoadedUrl());
        assertEquals("https://api.sportsrc.org/", web.getLastAdditionalHttpHeaders().get("Referer"));

        player.findViewById(R.id.btn_futebol_web_voltar).performClick();
        assertTrue(player.isFinishing());
        // A fresh activity is built because the first one is already finishing after the button
        // click.
        FutebolWebPlayerActivity outro = Robolectric.buildActivity(FutebolWebPlayerActivity.class, intent).setup().get();
        outro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(outro.isFinishing());
    }
}
