package com.lanvadex.app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lanvadex.app.R;
import com.lanvadex.app.data.FutebolMatch;
import com.lanvadex.app.data.FutebolRepository;
import com.lanvadex.app.data.ListingsCacheState;
import com.lanvadex.app.data.PreferencesManager;
import com.lanvadex.app.ui.adapters.FutebolAdapter;
import com.lanvadex.app.util.AppLogCollector;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FutebolActivity extends BaseActivity {

    /**
     * The logs screen keeps only lines containing this exact text, so renaming it hides this
     * screen's entries there.
     */
    private static final String TAG = "FutebolActivity";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Unfiltered matches for the selected date; replaced wholesale on each accepted load, while
     * detail lookups swap single entries in place.
     */
    private final List<FutebolMatch> todosJogos = new ArrayList<>();

    private RecyclerView recyclerJogos;
    private TextView textCarregando;
    private TextView textResumo;
    private TextView btnData;
    private EditText editBusca;
    private View overlayStreamLoading;
    private ImageView imageStreamLoadingLogo;
    private TextView textStreamLoading;
    private AnimatorSet streamLoadingAnimator;

    private FutebolAdapter adapter;
    private AppLogCollector logCollector;
    private PreferencesManager preferencesManager;
    private Runnable debounceRunnable;
    private String busca = "";
    private String selectedDateYmd;
    /**
     * At most three background detail lookups run at once; queued ones are dropped by shutdownNow
     * in onDestroy.
     */
    private final ExecutorService detailPrefetchExecutor = Executors.newFixedThreadPool(3);
    /**
     * Incremented on every load and in onDestroy; a response is applied only if its number is still
     * the latest, so only the newest date's answer reaches the screen, and none a closed one.
     */
    private int loadRequestSeq = 0;
    /**
     * Cache generation seen at the last load; onResume reloads when the global value has moved on.
     */
    private long listingsCacheGeneration = ListingsCacheState.current();
    /**
     * Static, so the WebView warmup runs once per process rather than once per activity instance.
     */
    private static boolean webEngineWarmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_futebol);

        logCollector = AppLogCollector.get();
        preferencesManager = new PreferencesManager(this);

        recyclerJogos = findViewById(R.id.recycler_futebol_jogos);
        textCarregando = findViewById(R.id.text_carregando_futebol);
        textResumo = findViewById(R.id.text_resumo_futebol);
        btnData = findViewById(R.id.btn_data_futebol);
        editBusca = findViewById(R.id.edit_busca_futebol);
        overlayStreamLoading = findViewById(R.id.overlay_stream_loading);
        imageStreamLoadingLogo = findViewById(R.id.image_stream_loading_logo);
        textStreamLoading = findViewById(R.id.text_stream_loading);

        // Starts on today's date in yyyy-MM-dd form, the same form carregarJogos compares against
        // to decide whether finished matches are requested.
        selectedDateYmd = formatDateYmd(new Date());
        atualizarTextoData();

        setupRecycler();
        setupBusca();
        setupDataPicker();
        prewarmWebEngine();
        carregarJogos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have invalidated the listings cache while this one was hidden; a
        // changed generation means the shown matches are stale.
        long currentGeneration = ListingsCacheState.current();
        if (currentGeneration != listingsCacheGeneration) {
            logCollector.d(TAG, "Cache de listagens invalidado (gen "
                    + listingsCacheGeneration + " -> " + currentGeneration
                    + "). Recarregando futebol.");
            listingsCacheGeneration = currentGeneration;
            carregarJogos();
        }
    }

    private void setupRecycler() {
        recyclerJogos.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerJogos.setHasFixedSize(true);
        adapter = new FutebolAdapter();
        adapter.setOnWatchClickListener(this::abrirStream);
        recyclerJogos.setAdapter(adapter);
    }

    private void setupBusca() {
        editBusca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The trimmed text is stored at once, but filtering is deferred so it does not run
                // on every keystroke.
                busca = s.toString().trim();
                // Typing three letters quickly cancels the first two pending filters, so
                // aplicarFiltro runs once, 250 ms after the last letter.
                if (debounceRunnable != null) {
                    handler.removeCallbacks(debounceRunnable);
                }
                debounceRunnable = () -> aplicarFiltro();
                handler.postDelayed(debounceRunnable, 250);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setupDataPicker() {
        btnData.setOnClickListener(v -> {
            performFeedback(v);
            // The picker opens on the current selection; if the stored date cannot be parsed it
            // falls back to today.
            Calendar current = parseYmdToCalendar(selectedDateYmd);
            try {
                new DatePickerDialog(
                        this,
                        R.style.Theme_LanvaDex_DatePickerDialog,
                        (view, year, month, dayOfMonth) -> {
                            // Only the date fields are set on a calendar for now; the month is
                            // zero-based in both the picker callback and Calendar, so it passes
                            // through unchanged.
                            Calendar chosen = Calendar.getInstance();
                            chosen.set(Calendar.YEAR, year);
                            chosen.set(Calendar.MONTH, month);
                            chosen.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            selectedDateYmd = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(chosen.getTime());
                            atualizarTextoData();
                            carregarJogos();
                        },
                        current.get(Calendar.YEAR),
                        current.get(Calendar.MONTH),
                        current.get(Calendar.DAY_OF_MONTH)
                ).show();
            } catch (Exception e) {
                logCollector.e(TAG, "Falha ao abrir calendario", e);
                Toast.makeText(this, R.string.futebol_calendario_erro, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void carregarJogos() {
        // With the source disabled in preferences, nothing is fetched and the current grid stays
        // as it was, with only the summary text changed.
        if (!preferencesManager.isFutebolApiSportSrcEnabled()) {
            Toast.makeText(this, R.string.futebol_api_desativada, Toast.LENGTH_LONG).show();
            textResumo.setText(R.string.futebol_api_desativada);
            return;
        }
        textCarregando.setVisibility(View.VISIBLE);
        recyclerJogos.setVisibility(View.GONE);
        textResumo.setText(R.string.futebol_carregando);

        String todayYmd = formatDateYmd(new Date());
        // True for every date other than today, so the flag depends only on whether the selected
        // date equals the device's current date.
        boolean includeFinished = !todayYmd.equals(selectedDateYmd);
        // Captured so the worker and its log line use the date of this request even if the user
        // picks another one meanwhile.
        final String dataAtualizada = selectedDateYmd;
        // Picking two dates quickly gives sequence 1 then 2; when answer 1 arrives, loadRequestSeq
        // is already 2 and the answer is dropped.
        final int requestSeq = ++loadRequestSeq;
        logCollector.d(TAG, "Buscando jogos via SporteRSC. data=" + selectedDateYmd + ", incluirFinalizados=" + includeFinished);

        new Thread(() -> {
            // Runs on a plain thread, off the main thread; the result is handed back only through
            // handler.post.
            List<FutebolMatch> jogos = FutebolRepository.buscarJogosPorData(dataAtualizada, includeFinished, false);
            handler.post(() -> {
                // Se o usuário mudou a data enquanto a resposta estava em voo, ignora esta resposta antiga.
                if (requestSeq != loadRequestSeq) {
                    logCollector.d(TAG, "Resposta antiga ignorada. data=" + dataAtualizada + ", seq=" + requestSeq);
                    return;
                }
                textCarregando.setVisibility(View.GONE);
                recyclerJogos.setVisibility(View.VISIBLE);

                // The list is replaced before filtering so the current search term applies to the
                // new date's matches.
                todosJogos.clear();
                todosJogos.addAll(jogos);
                aplicarFiltro();
                prefetchDetalhesEmSegundoPlano();

                // aplicarFiltro has just written the count; for an empty result that summary is
                // overwritten with the no-matches message.
                if (jogos.isEmpty()) {
                    textResumo.setText(R.string.futebol_sem_jogos_hoje);
                }
            });
        }).start();
    }

    private void prefetchDetalhesEmSegundoPlano() {
        if (todosJogos.isEmpty()) return;
        int limit = Math.min(8, todosJogos.size());
        for (int i = 0; i < limit; i++) {
            FutebolMatch match = todosJogos.get(i);
            if (match.getStreamUrl() != null && !match.getStreamUrl().trim().isEmpty()) {
                continue;
            }
            // Each finished lookup re-runs the filter; a copy that found a stream takes the match's
            // place first, so the grid's diff sees the new details.
            detailPrefetchExecutor.execute(() -> {
                FutebolMatch copia = copiar(match);
                FutebolRepository.buscarDetalhesDoJogo(copia);
                handler.post(() -> {
                    // Collections.replaceAll swaps every element equal to the original; without a
                    // stream URL the original stays, but the filter still reruns.
                    if (copia.getStreamUrl() != null) Collections.replaceAll(todosJogos, match, copia);
                    aplicarFiltro();
                });
            });
        }
    }

    private void prewarmWebEngine() {
        // Once a warmup has started in this process, later activities skip it.
        if (webEngineWarmed) return;
        // The warmup runs 300 ms later on the main thread, after onCreate has already started the
        // first load.
        handler.postDelayed(() -> {
            try {
                // A throwaway WebView gets JavaScript, DOM storage, mixed content and third-party
                // cookies enabled, loads a tiny inline page with the API host as base URL, and is
                // destroyed 1200 ms later.
                WebView warmView = new WebView(this);
                WebSettings settings = warmView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(warmView, true);

                String html = "<html><body style='background:#000;color:#fff'>warmup</body></html>";
                warmView.loadDataWithBaseURL("https://api.sportsrc.org/", html, "text/html", "UTF-8", null);
                handler.postDelayed(() -> {
                    try {
                        warmView.stopLoading();
                        warmView.destroy();
                    } catch (Exception ignored) {
                    }
                }, 1200);
                // Set as soon as the load is issued; if creating the WebView throws, the flag
                // stays false and the next onCreate tries again.
                webEngineWarmed = true;
                logCollector.d(TAG, "WebView warmup concluido");
            } catch (Exception e) {
                logCollector.w(TAG, "Falha no warmup WebView: " + e.getMessage());
            }
        }, 300);
    }

    private void aplicarFiltro() {
        // Search is a plain lowercase substring test over league, home team, away team and round
        // joined by spaces; an empty term keeps every match, and accents are not stripped here as
        // they are in prioridadeJogo.
        String termo = busca.toLowerCase(Locale.ROOT);
        List<FutebolMatch> filtrados = new ArrayList<>();

        for (FutebolMatch match : todosJogos) {
            String texto = (safe(match.getLeagueName()) + " "
                    + safe(match.getHomeName()) + " "
                    + safe(match.getAwayName()) + " "
                    + safe(match.getRound())).toLowerCase(Locale.ROOT);
            if (!termo.isEmpty() && !texto.contains(termo)) {
                continue;
            }
            filtrados.add(match);
        }

        // Prioritized matches first, then by kickoff time, then by title.
        filtrados.sort((a, b) -> {
            // Priority 0 sorts before 1 before 2; within a priority, the earlier timestamp comes
            // first, and equal timestamps fall back to a case-insensitive title comparison with a
            // null title as empty.
            int pa = prioridadeJogo(a);
            int pb = prioridadeJogo(b);
            if (pa != pb) return Integer.compare(pa, pb);

            long ta = a.getTimestamp();
            long tb = b.getTimestamp();
            if (ta != tb) return Long.compare(ta, tb);

            String ca = safe(a.getTitle());
            String cb = safe(b.getTitle());
            return ca.compareToIgnoreCase(cb);
        });

        // The adapter receives a new list on every call, including the ones triggered by each
        // finished detail lookup.
        adapter.setJogos(filtrados);
        textResumo.setText(getString(R.string.futebol_resumo_total, filtrados.size()));
    }

    private void abrirStream(FutebolMatch jogo) {
        String streamUrl = jogo.getStreamUrl();
        // The overlay appears before any lookup so the tap shows progress during the network wait.
        showStreamLoadingOverlay();
        if (streamUrl == null || streamUrl.trim().isEmpty()) {
            // Without a URL, details are fetched into a copy; on the main thread the copy replaces
            // the match, and a non-blank URL re-enters abrirStream with the copy, which then takes
            // the branch below, otherwise the overlay closes with a toast.
            new Thread(() -> {
                FutebolMatch copia = copiar(jogo);
                FutebolRepository.buscarDetalhesDoJogo(copia);
                handler.post(() -> {
                    if (copia.getStreamUrl() != null) Collections.replaceAll(todosJogos, jogo, copia);
                    aplicarFiltro();
                    String refreshedUrl = copia.getStreamUrl();
                    if (refreshedUrl != null && !refreshedUrl.trim().isEmpty()) {
                        abrirStream(copia);
                    } else {
                        hideStreamLoadingOverlay();
                        Toast.makeText(this, R.string.futebol_sem_stream, Toast.LENGTH_SHORT).show();
                    }
                });
            }).start();
            return;
        }

        // Feedback is sent through the grid view because this path may be reached from a callback
        // with no tapped view at hand.
        performFeedback(recyclerJogos);
        logCollector.d(TAG, "Abrindo stream: " + streamUrl);

        // URLs on this embed host skip resolution and go straight to the web player.
        if (devePularExtracaoPesada(streamUrl)) {
            logCollector.d(TAG, "Fonte embed.streamapi detectada. Pulando extracao pesada e abrindo iframe imediato.");
            abrirNoWebPlayer(jogo, streamUrl);
            return;
        }

        // Resolution order: a resolved URL that looks playable, then the original URL if it
        // already looks playable, and otherwise the web player with the original URL.
        new Thread(() -> {
            String directUrl = FutebolRepository.resolverStreamDireto(streamUrl);
            handler.post(() -> {
                if (directUrl != null && !directUrl.trim().isEmpty() && isDirectPlayableUrl(directUrl)) {
                    // The match keeps the resolved URL, so a later tap starts from it instead of
                    // the embed page.
                    jogo.setStreamUrl(directUrl);
                    logCollector.d(TAG, "Stream direto extraido do iframe/embed: " + directUrl);
                    abrirUrlDiretaNoPlayer(jogo, directUrl);
                    return;
                }
                if (isDirectPlayableUrl(streamUrl)) {
                    logCollector.d(TAG, "Usando stream direto original sem extracao adicional");
                    abrirUrlDiretaNoPlayer(jogo, streamUrl);
                    return;
                }
                logCollector.d(TAG, "Nao foi possivel extrair stream direto. Abrindo via iframe.");
                abrirNoWebPlayer(jogo, streamUrl);
            });
        }).start();
    }

    /**
     * Case-insensitive substring test on the host name; a null URL never skips extraction.
     */
    private boolean devePularExtracaoPesada(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.contains("embed.streamapi.cc");
    }

    /**
     * The player gets the absolute hash of the match id as its numeric id; a null id hashes the
     * empty string and gives 0.
     */
    private void abrirUrlDiretaNoPlayer(FutebolMatch jogo, String streamUrl) {
        hideStreamLoadingOverlay();
        Intent playerIntent = new Intent(this, FilmePlayerActivity.class);
        playerIntent.putExtra("filme_id", Math.abs(safe(jogo.getId()).hashCode()));
        playerIntent.putExtra("filme_nome", jogo.getTitle());
        playerIntent.putExtra("filme_url", streamUrl);
        playerIntent.putExtra("filme_categoria", jogo.getLeagueName());
        startActivity(playerIntent);
    }

    /**
     * The web player receives only the title and the unresolved URL.
     */
    private void abrirNoWebPlayer(FutebolMatch jogo, String url) {
        hideStreamLoadingOverlay();
        Intent intent = new Intent(this, FutebolWebPlayerActivity.class);
        intent.putExtra("titulo", jogo.getTitle());
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * The pulsing animator is built on first use and reused; the isStarted check keeps repeated
     * calls, such as the re-entry from a detail lookup, from restarting it. The null checks let a
     * layout without the overlay or logo simply skip them.
     */
    private void showStreamLoadingOverlay() {
        if (overlayStreamLoading == null) {
            return;
        }
        if (textStreamLoading != null) {
            textStreamLoading.setText(R.string.futebol_stream_aguarde);
        }
        overlayStreamLoading.setVisibility(View.VISIBLE);

        if (imageStreamLoadingLogo == null) {
            return;
        }

        if (streamLoadingAnimator == null) {
            // Each animator runs 700 ms and reverses forever, so the logo pulses between normal
            // size and 8 percent larger while fading between 75 and 100 percent opacity.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageStreamLoadingLogo, View.SCALE_X, 1f, 1.08f);
            scaleX.setDuration(700);
            scaleX.setRepeatCount(ObjectAnimator.INFINITE);
            scaleX.setRepeatMode(ObjectAnimator.REVERSE);

            ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageStreamLoadingLogo, View.SCALE_Y, 1f, 1.08f);
            scaleY.setDuration(700);
            scaleY.setRepeatCount(ObjectAnimator.INFINITE);
            scaleY.setRepeatMode(ObjectAnimator.REVERSE);

            ObjectAnimator alpha = ObjectAnimator.ofFloat(imageStreamLoadingLogo, View.ALPHA, 0.75f, 1f);
            alpha.setDuration(700);
            alpha.setRepeatCount(ObjectAnimator.INFINITE);
            alpha.setRepeatMode(ObjectAnimator.REVERSE);

            streamLoadingAnimator = new AnimatorSet();
            streamLoadingAnimator.playTogether(scaleX, scaleY, alpha);
        }

        if (!streamLoadingAnimator.isStarted()) {
            streamLoadingAnimator.start();
        }
    }

    /**
     * Called before launching either player and on pause and destroy; resetting scale and alpha
     * lets the next show start from rest, since cancel leaves the logo mid-pulse.
     */
    private void hideStreamLoadingOverlay() {
        if (overlayStreamLoading == null) {
            return;
        }
        overlayStreamLoading.setVisibility(View.GONE);
        if (streamLoadingAnimator != null && streamLoadingAnimator.isStarted()) {
            streamLoadingAnimator.cancel();
        }
        if (imageStreamLoadingLogo != null) {
            imageStreamLoadingLogo.setScaleX(1f);
            imageStreamLoadingLogo.setScaleY(1f);
            imageStreamLoadingLogo.setAlpha(1f);
        }
    }

    /**
     * Extensions are matched anywhere in the lowercase URL, not only at the end, so a URL ending
     * in m3u8 followed by a query string still counts.
     */
    private boolean isDirectPlayableUrl(String url) {
        if (url == null) return false;
        String u = url.toLowerCase(Locale.ROOT);
        return u.contains(".m3u8") || u.contains(".mpd") || u.contains(".mp4") || u.contains(".ts");
    }

    private int prioridadeJogo(FutebolMatch jogo) {
        // All fields are normalized and joined, then checked in order; the first group hit wins,
        // so a priority-0 keyword outranks a priority-1 one. A league named Série A normalizes to
        // serie a and gets 0.
        String all = normalize(safe(jogo.getLeagueName()))
                + " " + normalize(safe(jogo.getLeagueCountry()))
                + " " + normalize(safe(jogo.getTitle()))
                + " " + normalize(safe(jogo.getRound()))
                + " " + normalize(safe(jogo.getHomeName()))
                + " " + normalize(safe(jogo.getAwayName()));

        // Priority 0: main Brazilian, South American and world competitions
        if (all.contains("brasileirao")
                || all.contains("brasileiro")
                || all.contains("campeonato brasileiro")
                || all.contains("serie a")
                || all.contains("serie b")
                || all.contains("serie c")
                || all.contains("serie d")
                || all.contains("brasileirao serie a")
                || all.contains("brasileirao serie b")
                || all.contains("serie a")
                || all.contains("serie b")
                || all.contains("serie c")
                || all.contains("paulista")
                || all.contains("carioca")
                || all.contains("copa do brasil")
                || all.contains("supercopa do brasil")
                || all.contains("libertadores")
                || all.contains("sulamericana")
                || all.contains("sudamericana")
                || all.contains("recopa sul americana")
                || all.contains("mundial")
                || all.contains("copa do mundo")
                || all.contains("world cup")) {
            return 0;
        }

        // Priority 1: other Brazilian championships and Brazilian clubs
        if (all.contains("brazil")
                || all.contains("brasil")
                || all.contains("gaucho")
                || all.contains("mineiro")
                || all.contains("paranaense")
                || all.contains("pernambucano")
                || all.contains("cearense")
                || all.contains("baiano")
                || all.contains("goiano")
                || all.contains("copa verde")
                || all.contains("copa do nordeste")
                || all.contains("flamengo")
                || all.contains("palmeiras")
                || all.contains("corinthians")
                || all.contains("sao paulo")
                || all.contains("santos")
                || all.contains("gremio")
                || all.contains("internacional")
                || all.contains("atletico mineiro")
                || all.contains("cruzeiro")
                || all.contains("fluminense")
                || all.contains("vasco")
                || all.contains("botafogo")
                || all.contains("bahia")
                || all.contains("vitoria")
                || all.contains("fortaleza")
                || all.contains("ceara")
                || all.contains("sport recife")
                || all.contains("athletico paranaense")
                || all.contains("coritiba")
                || all.contains("goias")
                || all.contains("bragantino")) {
            return 1;
        }

        return 2;
    }

    /**
     * NFD splits accented letters into base letter plus mark, the marks are removed, and any run
     * of other characters becomes one space; São Paulo-SP becomes sao paulo sp. Null gives the
     * empty string.
     */
    private String normalize(String text) {
        if (text == null) return "";
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    private void atualizarTextoData() {
        // If the stored date cannot be parsed, the raw yyyy-MM-dd text is shown instead.
        String dataBr = formatDateBr(selectedDateYmd);
        btnData.setText(getString(R.string.futebol_data_label, dataBr));
    }

    private String formatDateYmd(Date date) {
        // A new formatter is built on each call; Locale.US keeps the digits and separators in the
        // fixed form used for comparisons and requests.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private String formatDateBr(String ymd) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd);
            // Parsing uses the fixed US form, while the displayed day/month/year text uses the
            // device locale.
            return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
        } catch (Exception e) {
            return ymd;
        }
    }

    private Calendar parseYmdToCalendar(String ymd) {
        // Starts from the current time, so an unparsable or null date yields today.
        Calendar cal = Calendar.getInstance();
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd);
            if (date != null) {
                cal.setTime(date);
            }
        } catch (Exception ignored) {
        }
        return cal;
    }

    @Override
    protected void onDestroy() {
        // The pending search filter is removed so it cannot run against a destroyed screen.
        if (debounceRunnable != null) {
            handler.removeCallbacks(debounceRunnable);
            debounceRunnable = null;
        }
        hideStreamLoadingOverlay();
        // Bumping the sequence makes any load still in flight fail the check in carregarJogos and
        // be discarded.
        loadRequestSeq++;
        // Queued prefetch tasks are dropped, and running ones are interrupted.
        detailPrefetchExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Clearing the overlay when leaving for a player means it is not still showing when the
        // user comes back.
        hideStreamLoadingOverlay();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes this screen directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /** A separate copy, so a lookup never changes a match the adapter already holds. */
    private static FutebolMatch copiar(FutebolMatch jogo) {
        return new Gson().fromJson(new Gson().toJson(jogo), FutebolMatch.class);
    }
}
