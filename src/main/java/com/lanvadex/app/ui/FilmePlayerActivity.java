/*
 * Plays one on-demand video from a URL passed in the launching Intent, using ExoPlayer with a
 * large time-based buffer and an HTTP source that adds a Referer header built from the stream's
 * own origin. onCreate reads the movie fields, restores any saved resume position, builds the
 * views and the player, then starts playback. The player listener then drives the loading overlay,
 * the auto-hiding top bar and two retry paths. A container-parsing error moves to the next MIME
 * type in a fixed list. Errors after playback has once started restart the same format at the last
 * position, up to three times in a row. The resume position is shared state: it comes from storage
 * or saved instance state, is used by the next playback start, and is written back on pause, state
 * save and destroy.
 */
package com.lanvadex.app.ui;

import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvadex.app.R;
import com.lanvadex.app.data.Filme;
import com.lanvadex.app.data.FilmesStorage;
import com.lanvadex.app.util.AppLogCollector;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tela de reprodução de filmes VOD (Video On Demand)
 */
public class FilmePlayerActivity extends BaseActivity {
    private static final String TAG = "FilmePlayerActivity";
    
    // Configuração do player
    private static final String USER_AGENT = "Lavf/58.76.100";
    /**
     * Delay after the last showing of the top bar before hideBarraSuperior runs; each new showing
     * restarts it.
     */
    private static final long AUTO_HIDE_BAR_MS = 5000;
    /**
     * Wait before reloading with the next MIME type after a container-parsing error.
     */
    private static final long RETRY_DELAY_MS = 1500;
    /**
     * Wait before reloading in the same format after an error during active playback.
     */
    private static final long RUNTIME_RETRY_DELAY_MS = 2000;
    /**
     * Consecutive same-format restarts allowed; the count returns to 0 whenever the player reaches
     * READY while set to play.
     */
    private static final int MAX_RUNTIME_RETRIES = 3;
    /**
     * Positions below 10 s are not written, so an early exit keeps whatever position was stored
     * before.
     */
    private static final long MIN_POSITION_TO_SAVE_MS = 10_000L;
    /**
     * When 15 s or less remain, the stored position is cleared instead of saved, so the next open
     * starts from the beginning.
     */
    private static final long END_CLEAR_THRESHOLD_MS = 15_000L;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_FORMAT_RETRY = "state_format_retry";
    private static final String STATE_RUNTIME_RETRY = "state_runtime_retry";
    private static final String STATE_PLAYBACK_STARTED = "state_playback_started";
    private static final String STATE_RESUME_POSITION = "state_resume_position";
    
    // Configuração de buffer para VOD
    private static final int BUFFER_MIN_MS = 180000;        // 3 minutos mínimo
    private static final int BUFFER_MAX_MS = 10800000;      // 3 horas máximo
    private static final int BUFFER_FOR_PLAYBACK_MS = 7000; // 7 segundos para iniciar
    private static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 7000; // 7 segundos após rebuffer
    private static final int BUFFER_TARGET_BYTES = -1;      // Sem limite de bytes
    
    // Configuração HTTP para streams longos
    private static final int HTTP_CONNECT_TIMEOUT_MS = 60000;  // 60 segundos
    private static final int HTTP_READ_TIMEOUT_MS = 300000;    // 5 minutos
    
    // MIME types para tentar
    private static final String[] MIME_TYPES_TO_TRY = {
        "video/mp2t",
        null,
        "video/mp4",
        "application/x-mpegURL"
    };
    /**
     * Four entries, so formatRetryIndex runs from 0 to 3 and at most three format switches follow
     * the first attempt; the null entry at index 1 sets no MIME type and leaves detection to
     * ExoPlayer.
     */
    private static final int MAX_FORMAT_RETRIES = MIME_TYPES_TO_TRY.length;
    
    // Views principais
    private PlayerView playerView;
    private View barraSuperior;
    private TextView btnVoltar;
    private TextView btnVolumeDown;
    private TextView btnVolumeUp;
    private ImageView logoBarra;
    private ImageView iconFavorite;
    private TextView textTituloFilme;
    private TextView textCategoriaFilme;
    private View loadingContainer;
    private TextView textCarregando;
    private ImageView logoCarregando;
    
    // Estado
    private ExoPlayer player;
    /**
     * Main-looper handler that runs the bar hide, both retries and the delayed controller focus
     * setup; onDestroy clears all its pending messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so mostrarBarraSuperior can cancel the pending hide before posting a
     * new one.
     */
    private Runnable hideBarRunnable = this::hideBarraSuperior;
    private AudioManager audioManager;
    
    // Dados do filme
    private String filmeNome;
    /**
     * -1 when the Intent has no filme_id extra; the value is still used as the storage key.
     */
    private int filmeId;
    private String filmeUrl;
    private String filmeCategoria;
    private FilmesStorage storage;
    
    // Estado do retry
    private int formatRetryIndex = 0;
    private int runtimeRetryCount = 0;
    /**
     * Set once the player reaches READY with playWhenReady; from then on errors try the
     * same-format restart path first.
     */
    private boolean playbackStartedOnce = false;
    /**
     * Keeps retryRunnable from being posted twice; cleared when the runnable runs.
     */
    private boolean retryScheduled = false;
    private final Runnable retryRunnable = this::retryWithNextFormat;
    private boolean runtimeRetryScheduled = false;
    private final Runnable runtimeRetryRunnable = this::retryCurrentFormat;
    /**
     * Position in ms for the next iniciarPlayback; TIME_UNSET or any value of 0 or less means
     * start from the beginning, and iniciarPlayback resets it after use.
     */
    private long pendingResumePositionMs = C.TIME_UNSET;
    
    // Estado do foco e UI
    private boolean isFavoritado = false;
    private AppLogCollector logCollector;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filme_player);
        
        logCollector = AppLogCollector.get();
        logCollector.d(TAG, "=== Player de Filme aberto ===");
        
        // Obter dados do Intent
        filmeId = getIntent().getIntExtra("filme_id", -1);
        filmeNome = getIntent().getStringExtra("filme_nome");
        filmeUrl = getIntent().getStringExtra("filme_url");
        filmeCategoria = getIntent().getStringExtra("filme_categoria");
        
        logCollector.d(TAG, String.format("Filme: %s (ID: %d, Categoria: %s)", 
                filmeNome, filmeId, filmeCategoria));
        logCollector.d(TAG, "URL do filme: " + filmeUrl);
        
        // Verificar favorito
        storage = new FilmesStorage(this);
        isFavoritado = storage.isFavorite(filmeId);
        // Stored position is keyed by both id and URL; a position from saved instance state
        // replaces it below, but only when above zero.
        pendingResumePositionMs = storage.getPlaybackPosition(filmeId, filmeUrl);

        // Restores the retry state after a recreation; carregarFilme sets formatRetryIndex back to
        // 0 before the first load, so only the runtime counter and the started flag carry over.
        if (savedInstanceState != null) {
            formatRetryIndex = savedInstanceState.getInt(STATE_FORMAT_RETRY, formatRetryIndex);
            runtimeRetryCount = savedInstanceState.getInt(STATE_RUNTIME_RETRY, runtimeRetryCount);
            playbackStartedOnce = savedInstanceState.getBoolean(STATE_PLAYBACK_STARTED, playbackStartedOnce);
            long savedPos = savedInstanceState.getLong(STATE_RESUME_POSITION, C.TIME_UNSET);
            if (savedPos > 0) pendingResumePositionMs = savedPos;
        }
        
        // Order matters: setupPlayer needs playerView from initViews, and carregarFilme needs the
        // player built by setupPlayer.
        initViews();
        setupPlayer();
        carregarFilme();
    }
    
    /**
     * Binds views, fills title and category, and wires the button, touch and focus handlers; it
     * reads the Intent fields, so onCreate must set them first.
     */
    private void initViews() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        
        // Views principais
        playerView = findViewById(R.id.player_view);
        barraSuperior = findViewById(R.id.barra_superior);
        btnVoltar = findViewById(R.id.btn_voltar);
        logoBarra = findViewById(R.id.logo_barra);
        iconFavorite = findViewById(R.id.icon_favorite);
        btnVolumeDown = findViewById(R.id.btn_volume_down);
        btnVolumeUp = findViewById(R.id.btn_volume_up);
        textTituloFilme = findViewById(R.id.text_titulo_filme);
        textCategoriaFilme = findViewById(R.id.text_categoria_filme);
        loadingContainer = findViewById(R.id.loading_container);
        textCarregando = findViewById(R.id.text_carregando_filme);
        logoCarregando = findViewById(R.id.logo_carregando);
        
        // Configurar informações
        textTituloFilme.setText(filmeNome);
        textCategoriaFilme.setText(filmeCategoria);
        updateFavoriteIcon();
        
        // Carregar logos com Glide
        Glide.with(this)
            .load(R.drawable.agora_ja_logo2)
            .into(logoBarra);
        Glide.with(this)
            .load(R.drawable.agora_ja_logo2)
            .into(logoCarregando);
        // Starts the endless pulse on the loading logo; it keeps running under the overlay for the
        // life of the screen.
        startLoadingAnimation();
        
        // Configurar listeners dos botões
        btnVoltar.setOnClickListener(v -> {
            performFeedback(v);
            finish();
        });
        
        // Flips the flag first, then writes storage to match; adding builds a Filme from the
        // Intent fields, with null and 0 for the two remaining arguments.
        iconFavorite.setOnClickListener(v -> {
            performFeedback(v);
            isFavoritado = !isFavoritado;
            
            if (isFavoritado) {
                Filme filme = new Filme(filmeId, filmeNome, filmeUrl, null, filmeCategoria, 0);
                storage.addFavorite(filme);
                logCollector.d(TAG, "Filme favoritado (completo): " + filmeNome);
            } else {
                storage.removeFavorite(filmeId);
                logCollector.d(TAG, "Filme desfavoritado: " + filmeNome);
            }
            
            updateFavoriteIcon();
        });
        
        // Each press moves the music stream by one step, clamped in adjustVolume.
        btnVolumeDown.setOnClickListener(v -> {
            performFeedback(v);
            adjustVolume(false);
        });
        
        btnVolumeUp.setOnClickListener(v -> {
            performFeedback(v);
            adjustVolume(true);
        });
        
        // Configurar navegação D-pad
        setupFocusNavigation();
        
        // Configurar touch para mostrar/esconder barra
        playerView.setOnClickListener(v -> mostrarBarraSuperior());
        // Returns false so the touch still reaches the view's normal handling, including the click
        // listener above.
        playerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mostrarBarraSuperior();
            }
            return false;
        });
        
        // Listener para foco na barra superior
        barraSuperior.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && barraSuperior.getVisibility() == View.VISIBLE) {
                btnVoltar.requestFocus();
            }
        });
    }
    
    /**
     * Configura navegação por foco (D-pad) para TV
     */
    private void setupFocusNavigation() {
        // Shared highlight: blue focus background while focused, no background otherwise, which
        // replaces any background the view had.
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.bg_focus_blue);
            } else {
                v.setBackground(null);
            }
        };

        // Configurar botões - todos focáveis
        btnVoltar.setFocusable(true);
        btnVoltar.setFocusableInTouchMode(false);
        btnVoltar.setOnFocusChangeListener(focusListener);
        
        btnVolumeDown.setFocusable(true);
        btnVolumeDown.setFocusableInTouchMode(false);
        btnVolumeDown.setOnFocusChangeListener(focusListener);
        
        btnVolumeUp.setFocusable(true);
        btnVolumeUp.setFocusableInTouchMode(false);
        btnVolumeUp.setOnFocusChangeListener(focusListener);
        
        iconFavorite.setFocusable(true);
        iconFavorite.setFocusableInTouchMode(false);
        iconFavorite.setOnFocusChangeListener(focusListener);

        // Configurar próximo foco
        btnVoltar.setNextFocusRightId(R.id.btn_volume_down);
        btnVolumeDown.setNextFocusLeftId(R.id.btn_voltar);
        btnVolumeDown.setNextFocusRightId(R.id.btn_volume_up);
        btnVolumeUp.setNextFocusLeftId(R.id.btn_volume_down);
        btnVolumeUp.setNextFocusRightId(R.id.icon_favorite);
        iconFavorite.setNextFocusLeftId(R.id.btn_volume_up);
        
        // Configurar foco para controles do player
        setupPlayerControllerFocus();
    }
    
    /**
     * Configura foco para os controles do ExoPlayer (Play, Pause, etc)
     */
    private void setupPlayerControllerFocus() {
        // Runs 500 ms later on the main looper; any controller button that findViewById does not
        // return is skipped.
        handler.postDelayed(() -> {
            if (playerView == null) return;

            // Obter referências aos botões do ExoPlayer
            View btnPlay = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_play);
            View btnPause = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_pause);
            View btnPrev = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_prev);
            View btnNext = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_next);
            View btnRew = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_rew);
            View btnFfwd = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_ffwd);

            // Aplicar funcionalidade de foco para todos os botões do player
            View.OnFocusChangeListener playerFocusListener = (v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.bg_focus_blue);
                } else {
                    v.setBackground(null);
                }
            };

            if (btnPlay != null) {
                btnPlay.setFocusable(true);
                btnPlay.setFocusableInTouchMode(false);
                btnPlay.setOnFocusChangeListener(playerFocusListener);
                logCollector.d(TAG, "Controle Play configurado para foco");
            }

            if (btnPause != null) {
                btnPause.setFocusable(true);
                btnPause.setFocusableInTouchMode(false);
                btnPause.setOnFocusChangeListener(playerFocusListener);
                logCollector.d(TAG, "Controle Pause configurado para foco");
            }

            if (btnPrev != null) {
                btnPrev.setFocusable(true);
                btnPrev.setFocusableInTouchMode(false);
                btnPrev.setOnFocusChangeListener(playerFocusListener);
            }

            if (btnNext != null) {
                btnNext.setFocusable(true);
                btnNext.setFocusableInTouchMode(false);
                btnNext.setOnFocusChangeListener(playerFocusListener);
            }

            if (btnRew != null) {
                btnRew.setFocusable(true);
                btnRew.setFocusableInTouchMode(false);
                btnRew.setOnFocusChangeListener(playerFocusListener);
            }

            if (btnFfwd != null) {
                btnFfwd.setFocusable(true);
                btnFfwd.setFocusableInTouchMode(false);
                btnFfwd.setOnFocusChangeListener(playerFocusListener);
            }

            // Configurar navegação para os controles do player
            if (iconFavorite != null && btnPlay != null) {
                iconFavorite.setNextFocusDownId(com.google.android.exoplayer2.ui.R.id.exo_play);
            }

            if (iconFavorite != null && btnPause != null) {
                iconFavorite.setNextFocusDownId(com.google.android.exoplayer2.ui.R.id.exo_pause);
            }
        }, 500); // Aguardar 500ms para o player estar pronto
    }
    
    /**
     * Steps STREAM_MUSIC by one unit with no UI flags; e.g. at 15 of 15 a raise stays at 15, and
     * at 0 a lower stays at 0.
     */
    private void adjustVolume(boolean increase) {
        if (audioManager == null) return;
        
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int newVolume = increase ? Math.min(currentVolume + 1, maxVolume) : Math.max(currentVolume - 1, 0);
        
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        logCollector.d(TAG, "Volume ajustado: " + newVolume + "/" + maxVolume + 
                " (" + (increase ? "+" : "-") + ")");
    }
    
    private String extractBaseUrl(String streamUrl) {
        if (streamUrl == null || streamUrl.isEmpty()) {
            return "http://localhost/";
        }
        try {
            URL url = new URL(streamUrl);
            String protocol = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();
            
            // URL.getPort returns -1 when no port is written; every scheme other than https gets
            // 80.
            if (port == -1) {
                port = protocol.equals("https") ? 443 : 80;
            }
            
            return protocol + "://" + host + ":" + port + "/";
        } catch (Exception e) {
            return "http://localhost/";
        }
    }
    
    /**
     * Builds the HTTP stack, buffer policy and ExoPlayer once, binds the player to playerView and
     * installs the listener that handles state changes and errors for every later load.
     */
    private void setupPlayer() {
        // Headers para HTTP
        Map<String, String> defaultHeaders = new HashMap<>();
        // These go on every request the factory creates; Accept-Encoding identity asks the server
        // for an uncompressed body.
        defaultHeaders.put("Accept", "*/*");
        defaultHeaders.put("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.8");
        defaultHeaders.put("Accept-Encoding", "identity");
        defaultHeaders.put("Connection", "keep-alive");
        defaultHeaders.put("Cache-Control", "no-cache");
        
        // Configurar datasource
        DefaultHttpDataSource.Factory httpDataSourceFactory =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(USER_AGENT)
                        .setDefaultRequestProperties(defaultHeaders)
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(HTTP_CONNECT_TIMEOUT_MS)
                        .setReadTimeoutMs(HTTP_READ_TIMEOUT_MS);
        
        // Wraps a fresh HTTP source each time the player asks for one, so each open gets a Referer
        // from the URL being opened.
        DataSource.Factory dataSourceFactory = () -> {
            HttpDataSource base = httpDataSourceFactory.createDataSource();
            return new DynamicHeadersHttpDataSource(base);
        };
        
        // Configurar buffer
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        BUFFER_MIN_MS,
                        BUFFER_MAX_MS,
                        BUFFER_FOR_PLAYBACK_MS,
                        BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // Media sources built for any MediaItem read through the Referer-adding factory.
        DefaultMediaSourceFactory mediaSourceFactory =
            new DefaultMediaSourceFactory(this)
                .setDataSourceFactory(dataSourceFactory);
        
        // Criar player
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build();
        
        // The controller overlay stays on; its buttons are the ones setupPlayerControllerFocus
        // makes focusable.
        playerView.setPlayer(player);
        playerView.setUseController(true);
        
        // Listener de eventos do player
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                String statusTxt = state == Player.STATE_IDLE ? "IDLE" :
                                   state == Player.STATE_BUFFERING ? "BUFFERING" :
                                   state == Player.STATE_READY ? "READY" :
                                   state == Player.STATE_ENDED ? "ENDED" : "UNKNOWN";
                logCollector.d(TAG, "Estado do player: " + statusTxt);
                
                // Buffering shows the loading overlay, including rebuffering in the middle of the
                // film.
                if (state == Player.STATE_BUFFERING) {
                    loadingContainer.setVisibility(View.VISIBLE);
                    logCollector.d(TAG, "Carregando buffer do filme...");
                } else if (state == Player.STATE_READY) {
                    loadingContainer.setVisibility(View.GONE);
                    logCollector.d(TAG, "Filme pronto para reprodução");
                    // Only a READY that will actually play counts as started; a paused READY
                    // leaves playbackStartedOnce and the retry count as they are and does not hide
                    // the bar.
                    if (player.getPlayWhenReady()) {
                        playbackStartedOnce = true;
                        runtimeRetryCount = 0;
                        hideBarraSuperior();
                        logCollector.d(TAG, "Reprodução iniciada");
                    }
                } else if (state == Player.STATE_ENDED) {
                    // A natural end removes the stored position, so the film reopens from the
                    // start.
                    loadingContainer.setVisibility(View.GONE);
                    logCollector.d(TAG, "Filme finalizado");
                    storage.clearPlaybackPosition(filmeId, filmeUrl);
                    pendingResumePositionMs = C.TIME_UNSET;
                }
            }
            
            @Override
            public void onPlayerError(PlaybackException error) {
                logCollector.e(TAG, "Erro ao reproduzir filme", error);
                
                // A null error skips both retry paths and goes straight to the error screen.
                if (error != null) {
                    String errorCodeName = PlaybackException.getErrorCodeName(error.errorCode);
                    long lastPositionMs = player != null ? player.getCurrentPosition() : -1;

                    logCollector.e(TAG, "Código de erro: " + error.errorCode + 
                            " (" + errorCodeName + "), Mensagem: " + error.getMessage());
                    logCollector.e(TAG, "Contexto do erro: formatRetryIndex=" + formatRetryIndex +
                            ", runtimeRetryCount=" + runtimeRetryCount +
                            ", playbackStartedOnce=" + playbackStartedOnce +
                            ", posicaoMs=" + lastPositionMs +
                            ", url=" + filmeUrl);
                    
                    Throwable cause = error.getCause();
                    if (cause != null) {
                        logCollector.e(TAG, "Causa do erro: " + cause.getClass().getSimpleName() + 
                                ": " + cause.getMessage());
                        
                        // Walks the cause chain to the first InvalidResponseCodeException and logs
                        // only its HTTP status; other exception types are passed over.
                        Throwable currentCause = cause;
                        while (currentCause != null) {
                            if (currentCause instanceof HttpDataSource.InvalidResponseCodeException) {
                                HttpDataSource.InvalidResponseCodeException httpErr = 
                                    (HttpDataSource.InvalidResponseCodeException) currentCause;
                                logCollector.e(TAG, "HTTP Response Code: " + httpErr.responseCode);
                                break;
                            }
                            currentCause = currentCause.getCause();
                        }
                    }
                    
                    // Retry em reprodução ativa
                    if (playbackStartedOnce && runtimeRetryCount < MAX_RUNTIME_RETRIES) {
                        // Captures the position at the error so the restart resumes there. The
                        // count rises on every error, even with a restart already pending, so two
                        // quick errors use two attempts but post one restart.
                        pendingResumePositionMs = player != null ? player.getCurrentPosition() : C.TIME_UNSET;
                        runtimeRetryCount++;
                        logCollector.w(TAG, "Erro durante reprodução ativa. Tentando recuperar stream (" +
                                runtimeRetryCount + "/" + MAX_RUNTIME_RETRIES + ") em " + 
                                RUNTIME_RETRY_DELAY_MS + "ms");
                        if (!runtimeRetryScheduled) {
                            runtimeRetryScheduled = true;
                            handler.postDelayed(runtimeRetryRunnable, RUNTIME_RETRY_DELAY_MS);
                        }
                        return;
                    }
                    
                    // Retry com formato alternativo
                    if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
                        // Index 3 is the last entry; e.g. errors at indexes 0, 1 and 2 move to 1,
                        // 2 and 3, and an error at 3 ends the attempts.
                        if (formatRetryIndex < MAX_FORMAT_RETRIES - 1) {
                            pendingResumePositionMs = player != null ? player.getCurrentPosition() : C.TIME_UNSET;
                            formatRetryIndex++;
                            logCollector.d(TAG, "Tentando formato alternativo (" + 
                                    formatRetryIndex + "/" + (MAX_FORMAT_RETRIES - 1) + "): " + 
                                    (MIME_TYPES_TO_TRY[formatRetryIndex] != null ? 
                                     MIME_TYPES_TO_TRY[formatRetryIndex] : "auto-detecção"));
                            if (!retryScheduled) {
                                retryScheduled = true;
                                handler.postDelayed(retryRunnable, RETRY_DELAY_MS);
                            }
                            return;
                        }
                    }
                }
                
                // Reached when no retry was posted: the overlay is hidden here, then shown again
                // by mostrarErroFilme with the failure text.
                loadingContainer.setVisibility(View.GONE);
                mostrarErroFilme();
            }
        });
    }
    
    /**
     * First load: a missing or empty URL closes the activity; otherwise playback starts from MIME
     * index 0 at the pending resume position, if there is one.
     */
    private void carregarFilme() {
        if (filmeUrl == null || filmeUrl.isEmpty()) {
            logCollector.e(TAG, "URL do filme está vazia ou nula");
            finish();
            return;
        }
        
        formatRetryIndex = 0;
        retryScheduled = false;
        long resumePos = pendingResumePositionMs > 0 ? pendingResumePositionMs : C.TIME_UNSET;
        iniciarPlayback(formatRetryIndex, resumePos);
    }
    
    /**
     * Builds a MediaItem for filmeUrl with the MIME type at formatIndex, or with none for the null
     * entry, then prepares and plays. A resumePositionMs above 0 becomes the start position;
     * otherwise playback starts at the default position.
     */
    private void iniciarPlayback(int formatIndex, long resumePositionMs) {
        logCollector.d(TAG, "Criando MediaItem para: " + filmeUrl);
        
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                .setUri(filmeUrl);

        // formatIndex must stay within 0..3; the callers only pass formatRetryIndex, which
        // onPlayerError keeps inside that range.
        String mimeType = MIME_TYPES_TO_TRY[formatIndex];
        if (mimeType != null) {
            mediaItemBuilder.setMimeType(mimeType);
            logCollector.d(TAG, "MIME type definido: " + mimeType + 
                    " (tentativa " + (formatIndex + 1) + "/" + MAX_FORMAT_RETRIES + ")");
        } else {
            logCollector.d(TAG, "MIME type: auto-detecção pelo ExoPlayer (tentativa " + 
                    (formatIndex + 1) + "/" + MAX_FORMAT_RETRIES + ")");
        }
        
        MediaItem mediaItem = mediaItemBuilder.build();
        
        logCollector.d(TAG, "Preparando player com buffer: min=" + (BUFFER_MIN_MS/1000) + 
                "s, max=" + (BUFFER_MAX_MS/1000) + "s, target=" + (BUFFER_TARGET_BYTES/1048576) + "MB");
        
        if (resumePositionMs > 0) {
            player.setMediaItem(mediaItem, resumePositionMs);
            logCollector.d(TAG, "Retomando reprodução em " + resumePositionMs + "ms");
        } else {
            player.setMediaItem(mediaItem);
        }
        player.prepare();
        player.setPlayWhenReady(true);
        logCollector.d(TAG, "Player iniciado");
        // Once cleared, a later retry uses the live player position unless the error handler
        // stores a new one.
        pendingResumePositionMs = C.TIME_UNSET;
    }
    
    /**
     * Runs from retryRunnable after RETRY_DELAY_MS; it clears the guard first so a new error can
     * post another switch, then reloads the same URL with the advanced formatRetryIndex.
     */
    private void retryWithNextFormat() {
        retryScheduled = false;
        if (player == null || filmeUrl == null) return;
        
        logCollector.d(TAG, "Executando retry com formato " + 
                (formatRetryIndex + 1) + "/" + MAX_FORMAT_RETRIES);
        // Prefers the position captured in onPlayerError; otherwise uses the player's current
        // position.
        long resumePos = pendingResumePositionMs > 0 ? pendingResumePositionMs : player.getCurrentPosition();
        // stop and clearMediaItems drop the failed source before iniciarPlayback sets a new item
        // and prepares again.
        player.stop();
        player.clearMediaItems();
        iniciarPlayback(formatRetryIndex, resumePos);
    }
    
    /**
     * Same reload as retryWithNextFormat but without advancing the format; runs from
     * runtimeRetryRunnable after RUNTIME_RETRY_DELAY_MS.
     */
    private void retryCurrentFormat() {
        runtimeRetryScheduled = false;
        if (player == null || filmeUrl == null) return;
        logCollector.d(TAG, "Reiniciando stream no formato atual para recuperar reprodução");
        long resumePos = pendingResumePositionMs > 0 ? pendingResumePositionMs : player.getCurrentPosition();

        player.stop();
        player.clearMediaItems();
        iniciarPlayback(formatRetryIndex, resumePos);
    }

    /**
     * Writes, clears or leaves alone the stored position depending on where playback is; motivo
     * only appears in the log.
     */
    private void salvarPosicaoAtual(String motivo) {
        if (player == null || filmeUrl == null || filmeUrl.isEmpty()) return;

        // Clamped at 0 so a negative reading never reaches storage.
        long currentPos = Math.max(0, player.getCurrentPosition());
        long duration = player.getDuration();

        // The end check only runs when the duration is known; e.g. duration 6,000,000 and position
        // 5,990,000 leave 10,000 ms, which is within 15,000, so the entry is cleared.
        if (duration > 0 && duration != C.TIME_UNSET) {
            long remaining = duration - currentPos;
            if (remaining <= END_CLEAR_THRESHOLD_MS) {
                storage.clearPlaybackPosition(filmeId, filmeUrl);
                logCollector.d(TAG, "Posição limpa (" + motivo + ") por estar no final. pos=" + currentPos + ", duration=" + duration);
                return;
            }
        }

        // e.g. a position of 8,000 ms is not saved, and the value stored earlier stays.
        if (currentPos < MIN_POSITION_TO_SAVE_MS) {
            return;
        }

        storage.savePlaybackPosition(filmeId, filmeUrl, currentPos);
        logCollector.d(TAG, "Posição salva (" + motivo + "): " + currentPos + "ms");
    }
    
    /**
     * Final failure state: turns the loading overlay into a message by swapping its text and
     * hiding the pulsing logo. The activity stays open.
     */
    private void mostrarErroFilme() {
        logCollector.e(TAG, "Todas as tentativas esgotadas para: " + filmeNome);
        
        if (textCarregando != null) {
            textCarregando.setText(R.string.filme_indisponivel);
            textCarregando.setTextSize(16);
        }
        
        if (logoCarregando != null) {
            logoCarregando.setVisibility(View.GONE);
        }
        
        loadingContainer.setVisibility(View.VISIBLE);
        
        Toast.makeText(this, R.string.filme_indisponivel, Toast.LENGTH_LONG).show();
        
        logCollector.e(TAG, "Reprodução indisponível. Tela mantida aberta para inspeção de erro.");
    }
    
    /**
     * Shows the bar, moves focus to the back button and restarts the 5 s hide timer; the earlier
     * pending hide is removed, so only one is queued.
     */
    private void mostrarBarraSuperior() {
        barraSuperior.setVisibility(View.VISIBLE);
        
        // Mover o foco para a barra quando exibir
        if (btnVoltar != null && btnVoltar.getVisibility() == View.VISIBLE) {
            btnVoltar.requestFocus();
        }
        
        handler.removeCallbacks(hideBarRunnable);
        handler.postDelayed(hideBarRunnable, AUTO_HIDE_BAR_MS);
    }
    
    /**
     * Hides only while the player is READY and set to play; paused, buffering or failed playback
     * keeps the bar visible until a later call.
     */
    private void hideBarraSuperior() {
        if (player != null 
            && player.getPlaybackState() == Player.STATE_READY 
            && player.getPlayWhenReady()) {
            barraSuperior.setVisibility(View.GONE);
        }
    }
    
    /**
     * Filled yellow star when favorited, white outline otherwise.
     */
    private void updateFavoriteIcon() {
        iconFavorite.setImageResource(isFavoritado ? 
                R.drawable.ic_star : R.drawable.ic_star_border);
        iconFavorite.setColorFilter(isFavoritado ? 
                Color.YELLOW : Color.WHITE);
    }
    
    /**
     * Pulses the loading logo's alpha between 0.3 and 1.0, 1 s each way, with no end; the animator
     * is not kept in a field.
     */
    private void startLoadingAnimation() {
        android.animation.ObjectAnimator animator = 
                android.animation.ObjectAnimator.ofFloat(logoCarregando, "alpha", 0.3f, 1.0f);
        animator.setDuration(1000);
        animator.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        animator.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
        animator.start();
    }
    
    /**
     * Back finishes the activity directly; every other key first shows the top bar.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        
        mostrarBarraSuperior();
        
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
            keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            // Held confirm keys repeat; only the first press clicks, and the repeats are consumed.
            if (event.getRepeatCount() > 0) return true;
            //Click normal nos botões ENTER ou OK no Android TV
            View focusedView = getCurrentFocus();
            // Confirm keys click the focused view here; if nothing clickable has focus, the key
            // goes to the default handling.
            if (focusedView != null && focusedView.isClickable()) {
                focusedView.performClick();
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Saves the position before releasing the player, because salvarPosicaoAtual reads it and
     * returns early once player is null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        salvarPosicaoAtual("onDestroy");
        handler.removeCallbacks(hideBarRunnable);
        handler.removeCallbacks(retryRunnable);
        handler.removeCallbacks(runtimeRetryRunnable);
        // Drops every pending runnable on this handler, including the delayed controller focus
        // setup.
        handler.removeCallbacksAndMessages(null);
        
        if (player != null) {
            player.release();
            player = null;
        }
    }
    
    /**
     * Saves first and then pauses, so the stored position is the one on screen when leaving.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            salvarPosicaoAtual("onPause");
            player.setPlayWhenReady(false);
        }
    }
    
    /**
     * Only sets playWhenReady again after onPause; it does not reload the media.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Stores the live position, or the pending one when there is no player, so onCreate can prefer
     * it over storage when it is above 0. The position is also written to storage.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_FORMAT_RETRY, formatRetryIndex);
        outState.putInt(STATE_RUNTIME_RETRY, runtimeRetryCount);
        outState.putBoolean(STATE_PLAYBACK_STARTED, playbackStartedOnce);
        outState.putLong(STATE_RESUME_POSITION, player != null ? player.getCurrentPosition() : pendingResumePositionMs);
        salvarPosicaoAtual("onSaveInstanceState");
    }

    /**
     * HttpDataSource wrapper that adds a Referer equal to the URL's origin on each open and
     * forwards every other call unchanged to the wrapped source.
     */
    private class DynamicHeadersHttpDataSource implements HttpDataSource {
        private final HttpDataSource baseDataSource;
        
        public DynamicHeadersHttpDataSource(HttpDataSource baseDataSource) {
            this.baseDataSource = baseDataSource;
        }
        
        @Override
        public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
            String streamUrl = dataSpec.uri.toString();
            String originUrl = extractBaseUrl(streamUrl);
            
            // Copies the request headers, if there are any, into a new map so Referer can be
            // added; withRequestHeaders then gives a DataSpec carrying that map.
            Map<String, String> headers = dataSpec.httpRequestHeaders != null
                    ? new HashMap<>(dataSpec.httpRequestHeaders)
                    : new HashMap<>();
            // Overwrites any Referer already set on the request.
            headers.put("Referer", originUrl);
            
            DataSpec modifiedSpec = dataSpec.withRequestHeaders(headers);
            logCollector.d(TAG, "Abrindo stream: URL=" + streamUrl + " | Referer=" + originUrl);
            
            return baseDataSource.open(modifiedSpec);
        }
        
        /**
         * The remaining methods only delegate to the wrapped source.
         */
        @Override
        public int read(byte[] buffer, int offset, int length) throws HttpDataSource.HttpDataSourceException {
            return baseDataSource.read(buffer, offset, length);
        }
        
        @Override
        public void close() throws HttpDataSource.HttpDataSourceException {
            baseDataSource.close();
        }
        
        @Override
        public Uri getUri() {
            return baseDataSource.getUri();
        }
        
        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return baseDataSource.getResponseHeaders();
        }
        
        @Override
        public int getResponseCode() {
            return baseDataSource.getResponseCode();
        }
        
        @Override
        public void setRequestProperty(String name, String value) {
            baseDataSource.setRequestProperty(name, value);
        }
        
        @Override
        public void clearRequestProperty(String name) {
            baseDataSource.clearRequestProperty(name);
        }
        
        @Override
        public void clearAllRequestProperties() {
            baseDataSource.clearAllRequestProperties();
        }
        
        @Override
        public void addTransferListener(TransferListener transferListener) {
            baseDataSource.addTransferListener(transferListener);
        }
    }
}
