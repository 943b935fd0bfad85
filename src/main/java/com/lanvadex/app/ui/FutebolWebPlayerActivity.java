/*
 * Plays the URL passed in the intent extra "url" inside a WebView, under the "titulo" title. A URL
 * is loaded either by carregarViaIframe, which wraps it in a full-screen iframe page, or by
 * carregarDiretoComHeaders, which loads it directly with fixed Referer/Origin/Accept headers. The
 * usingDirectMode and lastIframeUrl fields record which path ran last. A 12-second main-thread
 * timeout gets two chances to reload with another cache mode or strategy. Every finished page
 * cancels that timeout and checks the page text for an embed-only message, which sends a direct
 * load back to iframe mode.
 */
package com.lanvadex.app.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanvadex.app.R;
import com.lanvadex.app.util.AppLogCollector;

import java.util.HashMap;
import java.util.Map;

public class FutebolWebPlayerActivity extends BaseActivity {

    private static final String TAG = "FutebolWebPlayerActivity";
    /**
     * This delay is used for both the first timeout and the re-armed second one.
     */
    private static final long LOAD_TIMEOUT_MS = 12_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is 0 until the first timeout and 1 after it. The second timeout sets it to 2 and does
     * not repost the runnable.
     */
    private int loadAttempt = 0;
    /**
     * This is never reset, so only one ERR_CONNECTION_RESET in the activity's lifetime triggers a
     * reload.
     */
    private int connectionResetRetries = 0;
    private boolean usingDirectMode = false;
    private String lastIframeUrl = "";
    private WebView webView;
    private TextView textLoading;
    private AppLogCollector logCollector;
    private String currentStreamUrl;

    // First timeout reloads via iframe without cache; second timeout switches loading strategy.
    private final Runnable timeoutRunnable = () -> {
        if (webView == null || currentStreamUrl == null || currentStreamUrl.isEmpty()) {
            return;
        }
        // The call below passes preferIframe true, so the first retry is always an iframe load
        // again, now with the cache disabled.
        if (loadAttempt == 0) {
            loadAttempt = 1;
            logCollector.w(TAG, "Timeout no carregamento inicial. Tentando recarregar stream...");
            if (textLoading != null) {
                textLoading.setVisibility(View.VISIBLE);
                textLoading.setText(getString(R.string.futebol_carregando_stream));
            }
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            carregarComMelhorEstrategia(currentStreamUrl, true);
            // Reposting arms the second timeout; because loadAttempt is now 1, that run takes the
            // else branch.
            handler.postDelayed(this.timeoutRunnable, LOAD_TIMEOUT_MS);
        } else {
            loadAttempt = 2;
            logCollector.w(TAG, "Segundo timeout no player. Alternando estrategia de carregamento interno.");
            if (textLoading != null) {
                textLoading.setVisibility(View.VISIBLE);
                textLoading.setText(getString(R.string.futebol_carregando_stream));
            }
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // For streamapi URLs the mode flips between direct and iframe; any other host is
            // simply rewrapped in an iframe.
            if (isStreamApiUrl(currentStreamUrl)) {
                if (usingDirectMode) {
                    carregarViaIframe(currentStreamUrl);
                } else {
                    carregarDiretoComHeaders(currentStreamUrl);
                }
            } else {
                carregarViaIframe(currentStreamUrl);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_futebol_web_player);

        logCollector = AppLogCollector.get();
        webView = findViewById(R.id.webview_futebol);
        textLoading = findViewById(R.id.text_futebol_web_loading);
        TextView btnVoltar = findViewById(R.id.btn_futebol_web_voltar);
        TextView textTitulo = findViewById(R.id.text_futebol_web_titulo);

        currentStreamUrl = getIntent().getStringExtra("url");
        String titulo = getIntent().getStringExtra("titulo");
        textTitulo.setText(titulo != null ? titulo : getString(R.string.futebol_assistir));

        btnVoltar.setOnClickListener(v -> {
            performFeedback(v);
            finish();
        });

        setupWebView();

        // A missing or blank URL leaves the WebView set up but empty, with no timeout posted.
        if (currentStreamUrl == null || currentStreamUrl.trim().isEmpty()) {
            return;
        }

        logCollector.d(TAG, "Carregando embed URL: " + currentStreamUrl);
        if (textLoading != null) {
            textLoading.setVisibility(View.VISIBLE);
            textLoading.setText(getString(R.string.futebol_carregando_stream));
        }
        loadAttempt = 0;
        carregarViaIframe(currentStreamUrl);
        // The timeout is armed only after the first load request; onPageFinished removes it.
        handler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // With this setting, http subresources inside an https page are blocked.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows unsupported, pages opened through window.open are not given a
        // separate window.
        settings.setSupportMultipleWindows(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request == null || request.getUrl() == null) {
                    return false;
                }
                String url = request.getUrl().toString();
                // Each http(s) navigation is intercepted and rewrapped in a fresh iframe page,
                // which also clears usingDirectMode. Any other scheme returns false and is left to
                // the WebView.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    carregarViaIframe(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (textLoading != null) textLoading.setVisibility(View.GONE);
                // Any finished page, including the wrapper page itself, cancels the pending
                // timeout, so the timeout only fires while nothing has finished.
                handler.removeCallbacks(timeoutRunnable);
                detectarBloqueioDeAcessoDireto();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                logCollector.w(TAG, "Erro WebView: " + description + " (" + errorCode + ")");
                // A null description becomes "", and lowercasing lets the reported
                // ERR_CONNECTION_RESET text match.
                String desc = description == null ? "" : description.toLowerCase();
                if (desc.contains("err_connection_reset")) {
                    // Only the first reset tries the alternate strategy; later resets are just
                    // logged.
                    if (connectionResetRetries < 1) {
                        connectionResetRetries++;
                        logCollector.w(TAG, "ERR_CONNECTION_RESET detectado. Tentando estrategia alternativa...");
                        if (isStreamApiUrl(currentStreamUrl)) {
                            if (usingDirectMode) {
                                carregarViaIframe(currentStreamUrl);
                            } else {
                                carregarDiretoComHeaders(currentStreamUrl);
                            }
                        } else {
                            carregarViaIframe(currentStreamUrl);
                        }
                    }
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
    }

    private void carregarComMelhorEstrategia(String embedUrl, boolean preferIframe) {
        if (embedUrl == null || embedUrl.trim().isEmpty()) {
            return;
        }
        // A direct load happens only when preferIframe is false and the URL is a streamapi one;
        // every other case goes through an iframe.
        if (!preferIframe && isStreamApiUrl(embedUrl)) {
            carregarDiretoComHeaders(embedUrl);
            return;
        }
        carregarViaIframe(embedUrl);
    }

    private void carregarDiretoComHeaders(String embedUrl) {
        // The flag is set before loading so detectarBloqueioDeAcessoDireto knows the page came
        // from direct mode. lastIframeUrl is left as it was, so any fallback reuses the last
        // iframe URL.
        usingDirectMode = true;
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://api.sportsrc.org/");
        headers.put("Origin", "https://api.sportsrc.org");
        headers.put("Accept", "*/*");
        webView.loadUrl(embedUrl, headers);
    }

    private void carregarViaIframe(String embedUrl) {
        usingDirectMode = false;
        // Recorded so the direct-access fallback can reload the same URL in iframe mode.
        lastIframeUrl = embedUrl;
        String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>"
                + "<style>html,body{margin:0;padding:0;background:#000;height:100%;overflow:hidden;}iframe{border:0;width:100%;height:100%;}</style>"
                + "</head><body><iframe src=\"" + escapeHtmlAttribute(embedUrl)
                + "\" allow=\"autoplay; fullscreen; encrypted-media\" allowfullscreen frameborder=\"0\" scrolling=\"no\"></iframe></body></html>";
        // For an http(s) URL, the wrapper page uses the embed URL as its base so relative
        // references resolve against it. Any other scheme gets a null base.
        webView.loadDataWithBaseURL(isHttpUrl(embedUrl) ? embedUrl : null, html, "text/html", "UTF-8", null);
    }

    /**
     * The value must be non-null, since replace is called on it directly.
     */
    private static String escapeHtmlAttribute(String value) {
        // The ampersand is replaced first so the entities added later are not escaped twice. The
        // double quote becomes %22 so it cannot close the src attribute; e.g. a"b&c becomes
        // a%22b&amp;c.
        return value.replace("&", "&amp;")
                .replace("\"", "%22")
                .replace("'", "&#39;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private static boolean isHttpUrl(String url) {
        // A string with no scheme, such as "example/x", parses to a null scheme and yields false.
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    // Falls back to iframe mode when the page refuses being opened directly.
    private void detectarBloqueioDeAcessoDireto() {
        if (webView == null) return;
        // The script returns the lowercased body text, or '' on any error. evaluateJavascript
        // hands it back JSON-encoded, and the surrounding quotes do not affect the contains
        // checks.
        String js = "(function(){try{return (document.body && document.body.innerText ? document.body.innerText : '').toLowerCase();}catch(e){return '';}})();";
        webView.evaluateJavascript(js, result -> {
            if (result == null) return;
            String text = result.toLowerCase();
            if (text.contains("direct access is not permitted")
                    || text.contains("direct access prohibited")
                    || text.contains("please embed this player inside an iframe")) {
                // This acts only when the blocked page came from direct mode. An iframe load
                // showing the same message is left alone, which stops a reload loop.
                if (usingDirectMode && lastIframeUrl != null && !lastIframeUrl.isEmpty()) {
                    logCollector.w(TAG, "Bloqueio de acesso direto detectado. Voltando para modo iframe.");
                    if (textLoading != null) {
                        textLoading.setVisibility(View.VISIBLE);
                        textLoading.setText(getString(R.string.futebol_carregando_stream));
                    }
                    carregarViaIframe(lastIframeUrl);
                }
            }
        });
    }

    private boolean isStreamApiUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        // This is a substring match on the lowercased URL, so the host appearing anywhere, even in
        // a query, counts.
        return lower.contains("embed.streamapi.cc");
    }

    @Override
    protected void onDestroy() {
        // The pending timeout is removed first, so it cannot run against a destroyed WebView.
        handler.removeCallbacks(timeoutRunnable);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history before closing. Returning true keeps the default back
        // handling from also running for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
