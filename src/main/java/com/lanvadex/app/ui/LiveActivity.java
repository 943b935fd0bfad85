/*
 * Runs the live-TV screen: it loads a channel list, shows it as categories and channels in a side
 * drawer, and plays the chosen channel with ExoPlayer. The list comes from a remote API when that
 * source is enabled; otherwise it comes from the repository's cached or freshly synced default
 * list, with the user's custom channels merged in. Playback goes through an OkHttp client whose
 * DNS lookup falls back to a DNS-over-HTTPS query, and a wrapper data source adds a Referer header
 * to every request. A player listener, a set of main-thread handler timers and two retry budgets
 * decide when a stalled, ended or failed stream is reloaded and when an error message is shown
 * instead. D-pad keys, touches and settings read from PreferencesManager drive the drawer,
 * overlays, volume and a long-press favorite toggle.
 */
package com.lanvadex.app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.ApiClient;
import com.lanvadex.app.data.Channel;
import com.lanvadex.app.data.ChannelCategory;
import com.lanvadex.app.data.ChannelListCache;
import com.lanvadex.app.data.ChannelRepository;
import com.lanvadex.app.data.ChannelsApi;
import com.lanvadex.app.data.CustomChannelStorage;
import com.lanvadex.app.data.FavoritesAndRecentStorage;
import com.lanvadex.app.data.ListingsCacheState;
import com.lanvadex.app.data.PreferencesManager;
import com.lanvadex.app.ui.adapters.CategoryAdapter;
import com.lanvadex.app.ui.adapters.ChannelAdapter;
import com.lanvadex.app.util.AppLogCollector;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All player callbacks, handler timers and UI listeners in this activity run on the main thread.
 * The one exception is the background loader in loadChannels, which also writes categories and
 * allChannels.
 */
public class LiveActivity extends BaseActivity {

    private static final String TAG = "LiveActivity";
    /**
     * Set as the User-Agent of every HTTP request made by the player, through the OkHttpDataSource
     * factory in setupPlayer.
     */
    private static final String USER_AGENT = "Lavf/58.76.100";
    private static final String[] ALTERNATIVE_USER_AGENTS = {
        "VLC/3.0.0",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36",
        "ExoPlayer/2.19.1"
    };
    /**
     * Budget for error-driven reloads, counted by playbackRetryCount. A DNS error or a 403/404
     * sets the counter straight to this value, so the next error shows a message instead of
     * retrying.
     */
    private static final int MAX_PLAYBACK_RETRIES = 15; // Máximo de tentativas de reconexão
    /**
     * Delay before an error reload. It is fixed for every attempt, unlike the growing delay used
     * for non-error recovery.
     */
    private static final long RETRY_DELAY_MS = 2000L; // Delay entre tentativas de reconexão
    /**
     * Timeouts given to the OkHttp client used by the player; they apply to each connection and
     * each read separately.
     */
    private static final int HTTP_CONNECT_TIMEOUT_MS = 20000;
    private static final int HTTP_READ_TIMEOUT_MS = 25000;
    /**
     * Used as both the connect timeout and the read timeout of the DNS-over-HTTPS query, so one
     * fallback lookup can take up to about 8 s.
     */
    private static final int DNS_FALLBACK_TIMEOUT_MS = 4000;
    /**
     * Buffer durations for DefaultLoadControl: keep at least 90 s buffered, allow up to 5,400,000
     * ms (90 min), start playback once 30 s are buffered, and resume after a rebuffer once 60 s
     * are buffered.
     */
    private static final int BUFFER_MIN_MS = 90_000;
    private static final int BUFFER_MAX_MS = 90 * 60 * 1000;           // 90 min
    private static final int BUFFER_FOR_PLAYBACK_MS = 30_000;          // 30 s para começar a tocar
    private static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 60_000; // 60 s após rebuffer
    /**
     * 1200 × 1024 × 1024 = 1,258,291,200 bytes, which still fits in an int (max 2,147,483,647).
     * Time thresholds take priority over this byte target in setupPlayer.
     */
    private static final int BUFFER_TARGET_BYTES = 1200 * 1024 * 1024; // ~1200 MB
    /**
     * Buffering recovery happens in two stages. After 10 s in BUFFERING the watchdog seeks to the
     * default position; if the player is still buffering 3 s after that seek, a reload is
     * requested through scheduleRecovery.
     */
    private static final long BUFFERING_WATCHDOG_MS = 10_000;          // 10 s buffering prolongado
    private static final long BUFFERING_RELOAD_AFTER_SEEK_MS = 3_000;  // 3 s após seek
    /**
     * Stuck detection: a check runs every 5 s while READY, but compares positions only once 12 s
     * have passed since the baseline. If playback advanced less than 2 s in that window, the
     * stream counts as stuck.
     */
    private static final long STUCK_CHECK_INTERVAL_MS = 5_000;         // 5 s intervalo entre verificações
    private static final long STUCK_THRESHOLD_MS = 12_000;             // 12 s para considerar travado
    private static final long STUCK_POSITION_DELTA_MS = 2_000;         // avanço mínimo (ms) para não travado
    /**
     * Minimum gap between two accepted playChannel calls, measured from lastPlayChannelTime.
     */
    private static final long MIN_PLAY_CHANNEL_INTERVAL_MS = 500;      // Throttling: mínimo 500ms entre chamadas
    /**
     * Backoff for non-error recovery: the delay is 2000 ms × attempt number, capped at 12000 ms.
     * Up to 15 such reloads are allowed before recovery gives up.
     */
    private static final long BASE_RECOVERY_DELAY_MS = 2_000;          // recovery delay inicial
    private static final long MAX_RECOVERY_DELAY_MS = 12_000;          // recovery delay máximo
    private static final int MAX_RECOVERY_ATTEMPTS = 15;
    private static final long BUFFER_STATUS_LOG_INTERVAL_MS = 30_000;  // log do buffer a cada 30 s
    /**
     * Clock and now-playing overlays hide this long after the last scheduleHideOverlays call.
     */
    private static final long AUTO_HIDE_OVERLAY_MS = 8_000;
    /**
     * The drawer closes this long after the last interaction that called scheduleAutoClose.
     */
    private static final long AUTO_CLOSE_DELAY_MS = 15_000;
    /**
     * Holding a confirm key on a channel this long toggles its favorite state.
     */
    private static final long LONG_PRESS_FAVORITE_MS = 4_000;

    private DrawerLayout drawerLayout;
    private View drawerContent;
    private PlayerView playerView;
    private TextView loadingText;
    private TextView nowPlayingText;
    private TextView clockText;
    private ImageView loadingLogo;
    private ExoPlayer player;
    private AnimatorSet loadingAnimator;

    private RecyclerView recyclerCategories;
    private RecyclerView recyclerChannels;
    private EditText editSearch;

    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;

    private PreferencesManager preferences;
    private FavoritesAndRecentStorage favoritesStorage;

    /**
     * Every timer below is posted on this main-looper handler, so each runnable runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runnables are kept in fields so that removeCallbacks can cancel exactly the instance that
     * was posted. A new lambda each time could not be cancelled.
     */
    private final Runnable closeDrawerRunnable = this::closeDrawer;
    private final Runnable clockRunnable = this::updateClock;
    private final Runnable hideOverlayRunnable = this::hideOverlays;
    private final Runnable hideErrorRunnable = this::hideLoadingText;
    private final Runnable bufferingWatchdogRunnable = this::onBufferingWatchdog;
    private final Runnable bufferingReloadRunnable = this::onBufferingReload;
    private final Runnable stuckCheckRunnable = this::onStuckCheck;
    private final Runnable bufferStatusRunnable = this::logBufferStatus;

    private List<ChannelCategory> categories;
    /**
     * Flat list of every channel, in category order, with merged custom channels appended at the
     * end. The all-channels entry, favorites and recents are all built from it.
     */
    private List<Channel> allChannels; // Lista completa de canais
    /**
     * The unfiltered list behind the channel pane. The search filter derives the displayed list
     * from it without changing it.
     */
    private List<Channel> currentCategoryChannels;
    private String currentCategoryName;
    private Channel lastPlayedChannel;
    /**
     * One-based position of the playing channel in the list it was chosen from; it is shown in the
     * now-playing text. The value -1 means no channel has been chosen yet.
     */
    private int currentChannelNumber = -1;
    private String currentQuery = "";
    private ChannelRepository repository;
    /**
     * These two flags decide what updateLoadingVisibility shows; loading the channel list takes
     * precedence over video buffering.
     */
    private boolean isLoadingChannels = false;
    private boolean isBuffering = false;
    /**
     * Snapshot of the listings-cache generation. onResume reloads the channels when the global
     * value no longer matches.
     */
    private long listingsCacheGeneration = ListingsCacheState.current();
    /**
     * Holds only codes that isHttpErrorCodeReportable accepts, otherwise -1. When error retries
     * run out, this value chooses between the "channel unavailable" message and the generic
     * playback error.
     */
    private int lastHttpErrorCode = -1; // Armazena o último código de erro HTTP (404, 403, etc.)
    private int playbackRetryCount = 0; // Contador de tentativas de reconexão
    private final Runnable retryPlaybackRunnable = this::retryPlayback;
    /**
     * Describe the pending recovery for logging; they are cleared by resetRecoveryState.
     */
    private String recoveryReason = "";
    private int recoveryHttpCode = -1;

    private final Runnable recoveryRunnable = this::performRecovery;
    /**
     * recoveryAttemptCount is the non-error budget (ENDED, IDLE, STUCK, BUFFERING_RELOAD).
     * recoveryScheduled and recoveryIsError let an error request replace a pending non-error one.
     */
    private int recoveryAttemptCount = 0;
    /**
     * Cleared by performRecovery before it reloads, so that state changes caused by the reload can
     * schedule a new recovery.
     */
    private boolean recoveryScheduled = false;
    private boolean recoveryIsError = false;
    /**
     * Stuck-check baseline. A time of 0 or less means no baseline yet; the next check records one
     * instead of comparing.
     */
    private long lastStuckCheckPositionMs = -1;
    private long lastStuckCheckTimeMs = 0;
    /**
     * Throttling state for playChannel. isPlayingChannel is held for 1 s after a start, and
     * lastAttemptedUrl is cleared 2 s after that.
     */
    private boolean isPlayingChannel = false;
    private long lastPlayChannelTime = 0;
    private String lastAttemptedUrl = null;
    /**
     * Set by onPlayerError and cleared when the player reaches READY. While set, error recovery is
     * refused, and playChannel refuses channels on the same host.
     */
    private boolean hasDnsError = false; // Flag para indicar erro DNS (não tentar reconectar)
    private String dnsErrorHost = null; // Host que causou erro DNS
    private boolean hasPermanentHttpError = false; // Flag para indicar erro HTTP permanente (404, 403 - não tentar reconectar)
    private int permanentHttpErrorCode = -1; // Código de erro HTTP permanente detectado
    /**
     * Resolved addresses per host name. The map is written from the network threads that call the
     * OkHttp Dns lookup, hence the concurrent map. Entries have no expiry and last as long as this
     * activity object.
     */
    private final Map<String, List<InetAddress>> dnsFallbackCache = new ConcurrentHashMap<>();
    // Long press detection
    private final Runnable longPressFavoriteRunnable = this::triggerLongPressFavorite;
    /**
     * Adapter position captured when the confirm key goes down on a channel; -1 means none was
     * captured, and triggerLongPressFavorite then falls back to the focused child.
     */
    private int pendingLongPressChannelPos = -1;
    /**
     * Preference values as last applied. onResume compares them with current settings to decide
     * whether the channel list must be reloaded.
     */
    private boolean lastAdultFilterEnabled;
    private boolean lastApiEnabled;
    private boolean lastCustomEnabled;
    private long lastCustomVersion;
    private boolean lastDefault1Enabled;
    private AudioManager audioManager;
    /**
     * Set once the long press has toggled a favorite, so that onKeyUp marks the matching key
     * release as handled.
     */
    private boolean longPressFavoriteTriggered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerContent = findViewById(R.id.drawer_content);
        playerView = findViewById(R.id.player_view);
        loadingText = findViewById(R.id.loading_text);
        nowPlayingText = findViewById(R.id.text_now_playing);
        clockText = findViewById(R.id.text_clock);
        loadingLogo = findViewById(R.id.loading_logo);
        editSearch = findViewById(R.id.edit_search);
        iconLupa = findViewById(R.id.icon_lupa);
        iconFavoritos = findViewById(R.id.icon_favoritos);
        iconUltimos = findViewById(R.id.icon_ultimos);
        recyclerCategories = findViewById(R.id.recycler_categories);
        recyclerChannels = findViewById(R.id.recycler_channels);

        preferences = new PreferencesManager(this);
        favoritesStorage = new FavoritesAndRecentStorage(this);
        repository = new ChannelRepository();
        // These snapshots are taken before the first onResume, so the first resume sees no change
        // and does not reload a second time.
        lastAdultFilterEnabled = preferences.isAdultFilterEnabled();
        lastCustomEnabled = preferences.isCustomChannelsEnabled();
        lastCustomVersion = preferences.getCustomChannelsVersion();
        lastDefault1Enabled = preferences.isDefaultChannelsEnabled();
        lastApiEnabled = preferences.isApiChannelsEnabled();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // setupLists must run before loadChannels: when cached data is available, loadChannels
        // fills categoryAdapter synchronously and may start playback at once.
        setupPlayer();
        setupDrawer();
        setupLists();
        setupMenuIcons();
        loadChannels();
        updateClock();
        scheduleHideOverlays();

        // Each keystroke re-filters the current channel pane and restarts the drawer's auto-close
        // countdown.
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentQuery = s.toString();
                applyChannelFilter();
                scheduleAutoClose();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Extrai o domínio (host) de uma URL para logging de erros DNS.
     */
    private String extractDomainFromUrl(String url) {
        // Returns the host name or null. Callers compare the result with dnsErrorHost to decide
        // whether a DNS failure applies to a new channel.
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            java.net.URL parsedUrl = new java.net.URL(url);
            return parsedUrl.getHost();
        } catch (Exception e) {
            // Tentar extrair manualmente
            int protocolEnd = url.indexOf("://");
            if (protocolEnd > 0) {
                int hostStart = protocolEnd + 3;
                int portStart = url.indexOf(":", hostStart);
                int pathStart = url.indexOf("/", hostStart);
                int hostEnd = portStart > 0 && (pathStart < 0 || portStart < pathStart) ? portStart :
                                (pathStart > 0 ? pathStart : url.length());
                return url.substring(hostStart, hostEnd);
            }
        }
        return null;
    }

    /**
     * Extrai o base URL (protocol + host + port) de uma URL completa.
     * Este é o valor que deve ser usado no header Referer.
     * Exemplo: "http://stream.example:80/live/path/UUID/..." -> "http://stream.example:80/"
     * IMPORTANTE: Sempre retorna com porta explícita, mesmo que esteja implícita na URL original
     */
    private String extractBaseUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "http://stream.example:80/"; // Fallback padrão
        }
        try {
            java.net.URL parsedUrl = new java.net.URL(url);
            String protocol = parsedUrl.getProtocol();
            String host = parsedUrl.getHost();
            int port = parsedUrl.getPort();
            
            // Se porta não estiver explícita, determinar pela porta padrão
            if (port == -1) {
                if (protocol.equals("http")) {
                    port = 80;
                } else if (protocol.equals("https")) {
                    port = 443;
                } else {
                    // Other schemes that URL can parse use the port reported by their URL handler.
                    port = parsedUrl.getDefaultPort();
                }
            }
            
            // Sempre retornar com porta explícita
            return protocol + "://" + host + ":" + port + "/";
        } catch (Exception e) {
            android.util.Log.w(TAG, "[VIDEO] Erro ao extrair base URL de: " + url, e);
            // Tentar extrair manualmente
            int protocolEnd = url.indexOf("://");
            if (protocolEnd > 0) {
                int hostStart = protocolEnd + 3;
                int portStart = url.indexOf(":", hostStart);
                int pathStart = url.indexOf("/", hostStart);
                
                // Verificar se há porta na URL (antes do próximo "/")
                int nextSlash = pathStart > 0 ? pathStart : url.length();
                // A ':' found after the first '/' belongs to the path or query, not to the
                // authority, so it does not count as a port.
                if (portStart > 0 && portStart < nextSlash) {
                    // Porta já está explícita na URL
                    return pathStart > 0 ? url.substring(0, pathStart + 1) : url + "/";
                } else {
                    // Porta não está explícita, adicionar baseada no protocolo
                    String protocol = url.substring(0, protocolEnd);
                    int defaultPort = protocol.equals("https") ? 443 : 80;
                    String baseUrl = pathStart > 0 ? 
                            url.substring(0, pathStart) + ":" + defaultPort + "/" : 
                            url + ":" + defaultPort + "/";
                    return baseUrl;
                }
            }
        }
        return "http://stream.example:80/"; // Fallback padrão
    }

    /**
     * Asks a public DNS-over-HTTPS JSON resolver for the A records of the host. Any failure
     * (non-200 status, no "Answer" array, bad JSON, timeout) yields an empty list; it never
     * throws. It makes a blocking network call and is reached only from the OkHttp Dns lookup, off
     * the main thread.
     */
    private List<InetAddress> queryGoogleDnsJson(String hostname) {
        List<InetAddress> result = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            String encodedHost = URLEncoder.encode(hostname, "UTF-8");
            // The host is URL-encoded so that it stays one query parameter.
            URL endpoint = new URL("https://dns.google/resolve?name=" + encodedHost + "&type=A");
            connection = (HttpURLConnection) endpoint.openConnection();
            connection.setConnectTimeout(DNS_FALLBACK_TIMEOUT_MS);
            connection.setReadTimeout(DNS_FALLBACK_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/dns-json");
            connection.setUseCaches(false);

            // Any status other than 200 is treated as "no answer".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return result;
            }

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }

            // Lines are joined without separators; JSON does not depend on line breaks.
            JSONObject json = new JSONObject(body.toString());
            JSONArray answers = json.optJSONArray("Answer");
            if (answers == null) {
                return result;
            }

            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.optJSONObject(i);
                if (answer == null) continue;
                int type = answer.optInt("type", -1);
                String data = answer.optString("data", "");
                // type A = 1
                if (type == 1 && data != null && !data.isEmpty()) {
                    try {
                        // Only type 1 (A) answers are used, so CNAME entries, whose data is a
                        // name, are skipped. getByName on a dotted IPv4 literal just parses it,
                        // and one bad entry is skipped without losing the rest.
                        result.add(InetAddress.getByName(data));
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * DNS hook passed to OkHttp. It checks the per-host cache first, then the system resolver, and
     * uses the DNS-over-HTTPS fallback only when the system lookup throws UnknownHostException. A
     * lookup that fails both ways rethrows the system error, whose message onPlayerError then
     * checks for DNS wording.
     */
    private List<InetAddress> resolveHostWithFallback(String hostname) throws UnknownHostException {
        if (hostname == null || hostname.trim().isEmpty()) {
            throw new UnknownHostException("Hostname vazio");
        }

        // Only non-empty results are ever stored, so a cached entry always has at least one
        // address.
        List<InetAddress> cached = dnsFallbackCache.get(hostname);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }

        // A successful system lookup is cached too; later connections to the same host skip
        // resolution until the activity is recreated.
        try {
            List<InetAddress> systemResolved = Dns.SYSTEM.lookup(hostname);
            if (systemResolved != null && !systemResolved.isEmpty()) {
                dnsFallbackCache.put(hostname, systemResolved);
                return systemResolved;
            }
        } catch (UnknownHostException systemFailure) {
            // The fallback result is returned only if it contains at least one address; otherwise
            // the original system failure is propagated.
            List<InetAddress> fallbackResolved = queryGoogleDnsJson(hostname);
            if (fallbackResolved != null && !fallbackResolved.isEmpty()) {
                android.util.Log.w(TAG, "[VIDEO] DNS fallback ativo para host " + hostname + " (" + fallbackResolved.size() + " IPs)");
                AppLogCollector.get().w(TAG, "[VIDEO] DNS fallback ativo para " + hostname);
                dnsFallbackCache.put(hostname, fallbackResolved);
                return fallbackResolved;
            }
            throw systemFailure;
        }
        // Reached when the system resolver returns an empty list instead of throwing.
        throw new UnknownHostException("Nao foi possivel resolver host: " + hostname);
    }

    /**
     * Builds the player only when none exists, so onStart can call this after onStop has released
     * and nulled the old player. The listener is attached once per player instance. The view
     * wiring at the end runs on every call.
     */
    private void setupPlayer() {
        if (player == null) {
            // Configurar headers HTTP adicionais para melhorar compatibilidade com servidores IPTV
            // IMPORTANTE: o header Referer será aplicado dinamicamente via DynamicHeadersHttpDataSource
            // baseado na URL real de cada stream
            Map<String, String> defaultHeaders = new HashMap<>();
            // Default headers sent with every request. "Accept-Encoding: identity" asks the server
            // not to compress the stream; the Referer is deliberately absent here because it is
            // added per request.
            defaultHeaders.put("Accept", "*/*");
            defaultHeaders.put("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.8");
            defaultHeaders.put("Accept-Encoding", "identity");
            defaultHeaders.put("Connection", "keep-alive");
            defaultHeaders.put("Cache-Control", "no-cache");
            
            // Criar OkHttpClient com timeouts explícitos e DNS com fallback.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .dns(this::resolveHostWithFallback)
                    .connectTimeout(HTTP_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();

            // Factory base com User-Agent fixo e headers padrão
            OkHttpDataSource.Factory okHttpDataSourceFactory = new OkHttpDataSource.Factory(okHttpClient)
                    .setUserAgent(USER_AGENT)
                    .setDefaultRequestProperties(defaultHeaders);
            
            // Data source factory customizado que aplica Referer dinamicamente baseado na URL
            DataSource.Factory dynamicHeadersDataSourceFactory = () -> {
                // Criar data source base
                HttpDataSource baseDataSource = okHttpDataSourceFactory.createDataSource();
                // Retornar wrapper que aplica Referer dinamicamente antes de cada abertura
                return new DynamicHeadersHttpDataSource(baseDataSource);
            };

            // Buffer agressivo: 90 s mínimo, até 90 min
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            BUFFER_MIN_MS,
                            BUFFER_MAX_MS,
                            BUFFER_FOR_PLAYBACK_MS,
                            BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
                    )
                    .setTargetBufferBytes(BUFFER_TARGET_BYTES)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            android.util.Log.d(TAG, "[VIDEO] LoadControl aplicado: min=90s max=5400s forPlayback=30s afterRebuffer=60s targetBytes=1200MB");
            AppLogCollector.get().d(TAG, "[VIDEO] Buffer config: min=" + BUFFER_MIN_MS + " max=" + BUFFER_MAX_MS + " ms targetBytes=1200MB");

            // Request pipeline: ExoPlayer asks this media source factory for data sources. Each
            // one is a new DynamicHeadersHttpDataSource wrapping a fresh OkHttp source, which
            // carries the fixed User-Agent, the default headers, the fallback DNS, the timeouts
            // and redirect following.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this)
                    .setDataSourceFactory(dynamicHeadersDataSourceFactory);

            // The LoadControl has setPrioritizeTimeOverSizeThresholds(true), so the 90 s / 90 min
            // duration thresholds win over the 1200 MB byte target when they conflict.
            player = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setLoadControl(loadControl)
                    .build();

            // State machine for playback health. BUFFERING arms the watchdog; READY clears every
            // error and retry state and starts the stuck and buffer-log timers; ENDED and IDLE
            // stop those timers and request a non-error reload.
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    String stateName = stateName(state);
                    android.util.Log.d(TAG, "[VIDEO] Estado do player: " + stateName);
                    AppLogCollector.get().d(TAG, "[VIDEO] Estado: " + stateName + 
                            (lastPlayedChannel != null ? " | canal=" + lastPlayedChannel.getName() : ""));
                    // Each entry into BUFFERING restarts the 10 s watchdog from zero and cancels
                    // any pending post-seek reload.
                    if (state == Player.STATE_BUFFERING) {
                        isBuffering = true;
                        handler.removeCallbacks(bufferingWatchdogRunnable);
                        handler.removeCallbacks(bufferingReloadRunnable);
                        handler.postDelayed(bufferingWatchdogRunnable, BUFFERING_WATCHDOG_MS);
                    } else if (state == Player.STATE_READY) {
                        isBuffering = false;
                        // Reaching READY means the stream works, so both retry budgets and all
                        // error flags reset; the next failure gets a full budget again.
                        playbackRetryCount = 0; // Resetar contador de tentativas quando tocar com sucesso
                        lastHttpErrorCode = -1; // Resetar código de erro quando tocar com sucesso
                        hasDnsError = false; // Resetar flag DNS quando tocar com sucesso
                        dnsErrorHost = null; // Limpar host DNS quando tocar com sucesso
                        hasPermanentHttpError = false; // Resetar flag HTTP error permanente quando tocar com sucesso
                        permanentHttpErrorCode = -1; // Limpar código de erro permanente
                        resetRecoveryState();
                        handler.removeCallbacks(bufferingWatchdogRunnable);
                        handler.removeCallbacks(bufferingReloadRunnable);
                        // The baseline is taken here so that the first stuck check, 5 s later,
                        // already has something to compare against.
                        lastStuckCheckPositionMs = player.getCurrentPosition();
                        lastStuckCheckTimeMs = System.currentTimeMillis();
                        scheduleStuckCheck();
                        scheduleBufferStatusLog();
                    } else if (state == Player.STATE_ENDED) {
                        // A live stream reporting ENDED is treated as a dropped connection and
                        // reloaded with the non-error backoff.
                        isBuffering = false;
                        handler.removeCallbacks(bufferingWatchdogRunnable);
                        handler.removeCallbacks(bufferingReloadRunnable);
                        lastStuckCheckTimeMs = 0;
                        handler.removeCallbacks(stuckCheckRunnable);
                        handler.removeCallbacks(bufferStatusRunnable);
                        scheduleRecovery("ENDED", false, -1);
                    } else if (state == Player.STATE_IDLE && !hasPermanentHttpError && !hasDnsError) {
                        // IDLE also asks for a non-error reload. If a player error comes with it,
                        // the error reload takes priority in scheduleRecovery; after a 403/404 or a
                        // DNS failure (reported before IDLE) no reload is asked.
                        lastStuckCheckTimeMs = 0;
                        handler.removeCallbacks(stuckCheckRunnable);
                        handler.removeCallbacks(bufferStatusRunnable);
                        scheduleRecovery("IDLE", false, -1);
                    } else {
                        // Covers IDLE after a DNS error or a 403/404, when no reload is wanted, as
                        // well as any other state.
                        lastStuckCheckTimeMs = 0;
                        handler.removeCallbacks(stuckCheckRunnable);
                        handler.removeCallbacks(bufferStatusRunnable);
                    }
                    // Runs for every state so that the buffering indicator follows isBuffering.
                    updateLoadingVisibility();
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // Classifies the error, records the HTTP code and the permanent/DNS flags,
                    // logs everything, then hands off to scheduleRecovery as an error. errorType
                    // is used only in the log line.
                    isBuffering = false;
                    updateLoadingVisibility();
                    
                    // Log detalhado do erro para debugging
                    String errorMessage = error != null ? error.getMessage() : "null";
                    String errorDetails = "";
                    int httpCode = -1; // Código HTTP extraído do erro
                    String errorType = "UNKNOWN";
                    String fullErrorInfo = "";
                    
                    // A null error skips all classification; httpCode stays -1, so
                    // lastHttpErrorCode becomes -1 below.
                    if (error != null) {
                        // Verificar código de erro do PlaybackException
                        int errorCode = error.errorCode;
                        if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
                            errorType = "NETWORK_CONNECTION_FAILED";
                        } else if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
                            errorType = "NETWORK_TIMEOUT";
                        } else if (errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                            errorType = "HTTP_ERROR";
                        } else if (errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED) {
                            errorType = "PARSING_ERROR";
                        } else if (errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
                            errorType = "FILE_NOT_FOUND";
                        }
                        
                        // Extrair código HTTP se for erro de rede/HTTP
                        Throwable cause = error.getCause();
                        // InvalidResponseCodeException carries the exact status code, which is
                        // more reliable than the message scan further down.
                        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                            HttpDataSource.InvalidResponseCodeException httpError = 
                                (HttpDataSource.InvalidResponseCodeException) cause;
                            httpCode = httpError.responseCode;
                            // Armazenar código para exibir na tela se esgotar tentativas
                            if (isHttpErrorCodeReportable(httpCode)) {
                                lastHttpErrorCode = httpCode;
                            } else {
                                lastHttpErrorCode = -1; // demais códigos não são armazenados
                            }
                            errorDetails = "HTTP " + httpCode + " | " + (httpError.responseMessage != null ? httpError.responseMessage : "");
                            
                            // Detectar erros HTTP permanentes (404, 403) que não devem ser reconectados
                            if (httpCode == HttpURLConnection.HTTP_FORBIDDEN || httpCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                // Only 403 and 404 from an actual response are treated as
                                // permanent. Setting the counter to the maximum and setting this
                                // flag make scheduleRecovery show a message instead of retrying.
                                hasPermanentHttpError = true;
                                permanentHttpErrorCode = httpCode;
                                playbackRetryCount = MAX_PLAYBACK_RETRIES; // Marcar como esgotadas para evitar novas tentativas
                                android.util.Log.e(TAG, "[VIDEO] Erro HTTP permanente detectado (" + httpCode + ") - parando tentativas: " + 
                                    (httpError.responseMessage != null ? httpError.responseMessage : ""));
                                AppLogCollector.get().e(TAG, "[VIDEO] Erro HTTP permanente: " + httpCode);
                            }
                        } else if (cause instanceof IOException) {
                            // DNS failures arrive as IOExceptions and are recognised only by their
                            // message text. The failing host is taken from the current channel's
                            // URL, not from the exception.
                            errorDetails = "IOException: " + cause.getMessage();
                            // Verificar se é erro de DNS conhecido (UnknownHostException)
                            String causeMsg = cause.getMessage();
                            if (causeMsg != null && 
                                (causeMsg.contains("UnknownHostException") || 
                                 causeMsg.contains("Unable to resolve host") ||
                                 causeMsg.contains("No address associated with hostname"))) {
                                errorType = "DNS_ERROR";
                                hasDnsError = true; // Marcar flag para não tentar reconectar
                                // Salvar domínio que causou erro DNS
                                dnsErrorHost = lastPlayedChannel != null ? 
                                    extractDomainFromUrl(lastPlayedChannel.getUrl()) : null;
                                errorDetails = "DNS: " + causeMsg;
                                // Marcar retryCount como esgotado para evitar tentativas
                                playbackRetryCount = MAX_PLAYBACK_RETRIES;
                                android.util.Log.e(TAG, "[VIDEO] Erro DNS detectado - parando tentativas | host=" + dnsErrorHost + " | " + causeMsg);
                                AppLogCollector.get().e(TAG, "[VIDEO] Erro DNS: " + causeMsg);
                            }
                            // Tentar extrair código HTTP da mensagem de erro (ex: "Response code: 404")
                            if (causeMsg != null && !hasDnsError) {
                                // The first matching substring wins, checked in order 404, 403,
                                // 401, 500, 502, 503; for example, "Response code: 403" gives 403.
                                // A code found this way feeds lastHttpErrorCode only and does not
                                // set the permanent flag.
                                if (causeMsg.contains("404")) {
                                    httpCode = 404;
                                } else if (causeMsg.contains("403")) {
                                    httpCode = 403;
                                } else if (causeMsg.contains("401")) {
                                    httpCode = 401;
                                } else if (causeMsg.contains("500")) {
                                    httpCode = 500;
                                } else if (causeMsg.contains("502")) {
                                    httpCode = 502;
                                } else if (causeMsg.contains("503")) {
                                    httpCode = 503;
                                }
                            }
                        } else if (cause != null) {
                            // Other causes are logged by class name and message only.
                            errorDetails = cause.getClass().getSimpleName() + ": " + cause.getMessage();
                        }
                    }
                    
                    // Atualizar lastHttpErrorCode com o código extraído (se aplicável)
                    // Armazenar o código para exibir na tela em caso de erro HTTP.
                    if (httpCode > 0) {
                        // The final lastHttpErrorCode is derived from httpCode, whichever way it
                        // was found. No code, or a code outside the reportable list, gives -1, so
                        // exhausted retries then show the generic playback error.
                        if (isHttpErrorCodeReportable(httpCode)) {
                            lastHttpErrorCode = httpCode;
                        } else {
                            lastHttpErrorCode = -1; // demais códigos não são armazenados
                        }
                    } else {
                        // Se não conseguiu extrair código HTTP, resetar para -1
                        lastHttpErrorCode = -1;
                    }
                    
                    // Log completo para debugging e coleta de logs
                    fullErrorInfo = "[VIDEO] Erro reprodução: " + errorType + " | " + errorMessage + 
                        (httpCode > 0 ? " | HTTP=" + httpCode : "") +
                        (!errorDetails.isEmpty() ? " | " + errorDetails : "") +
                        " | retry=" + playbackRetryCount + "/" + MAX_PLAYBACK_RETRIES +
                        (lastPlayedChannel != null ? " | canal=" + lastPlayedChannel.getName() + 
                        " | url=" + lastPlayedChannel.getUrl() : "");
                    
                    // Written to both the Android log and AppLogCollector, with the exception
                    // attached.
                    android.util.Log.e(TAG, fullErrorInfo, error);
                    AppLogCollector.get().e(TAG, fullErrorInfo, error);
                    
                    // Always requested as an error. scheduleRecovery itself stops at a DNS error
                    // or a 403/404 and shows a toast instead.
                    scheduleRecovery("ERROR", true, httpCode);
                }
            });
        }
        // Runs on every call, so a newly built player is attached to the view after onStop
        // released the old one.
        playerView.setPlayer(player);
        playerView.setOnClickListener(view -> openDrawer());
        // Abrir menu ao primeiro toque na área do vídeo
        playerView.setOnTouchListener((v, event) -> {
            // Any touch on the video opens the drawer and shows the overlays. Returning false lets
            // the click listener also receive the gesture; it opens the drawer again, which is
            // harmless.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                openDrawer();
                showOverlays();
                scheduleAutoClose();
            }
            return false;
        });
    }

    private void setupDrawer() {
        // Opening the drawer focuses its first useful item and starts the auto-close countdown;
        // closing it cancels the countdown.
        drawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.agora_overlay));
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                focusDrawerInitialTarget();
                scheduleAutoClose();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                cancelAutoClose();
            }
        });
        // A touch anywhere in the drawer restarts the countdown. Returning false keeps the touch
        // flowing to the lists inside.
        drawerContent.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                scheduleAutoClose();
            }
            return false;
        });
    }

    private void setupLists() {
        recyclerCategories.setLayoutManager(new LinearLayoutManager(this));
        recyclerChannels.setLayoutManager(new LinearLayoutManager(this));

        // Favorites and recents are recognised by their localized names and built on the fly. Any
        // other entry, including the synthetic all-channels one, is shown with the search filter
        // applied and saved as the last category.
        categoryAdapter = new CategoryAdapter(category -> {
            String catName = category.getName();
            if (getString(R.string.favoritos).equals(catName)) {
                showFavoritos();
                scheduleAutoClose();
                recyclerChannels.requestFocus();
            } else if (getString(R.string.ultimos_acesso).equals(catName)) {
                showUltimosAcesso();
                scheduleAutoClose();
                recyclerChannels.requestFocus();
            } else {
                updateChannels(category);
                preferences.setLastCategoryName(category.getName());
                expandDrawer(true);
                scheduleAutoClose();
                recyclerChannels.requestFocus();
            }
        });

        // Create adapter with favorites toggle and refresh favorites listener
        channelAdapter = new ChannelAdapter((channel, position) -> {
                    // position is the adapter position in the list currently shown, which may be
                    // filtered or reordered, so the channel number reflects what the user saw.
                    currentChannelNumber = position + 1;
                    playChannel(channel);
                    performFeedback(playerView);
                    closeDrawer();
                    scheduleAutoClose();
        }, favoritesStorage, () -> {
            // Refresh favorites category if currently viewing favorites
            String currentCat = currentCategoryName;
            // Callback fired when the adapter toggles a favorite; it rebuilds the list only while
            // the favorites view is showing, so a removed channel disappears.
            if (currentCat != null && currentCat.equals(getString(R.string.favoritos))) {
                showFavoritos(); // Refresh the favorites list
            }
        });

        recyclerCategories.setAdapter(categoryAdapter);
        recyclerChannels.setAdapter(channelAdapter);
    }

    private View iconLupa;
    private View iconFavoritos;
    private View iconUltimos;

    private void setupMenuIcons() {
        // Hiding the search box does not clear currentQuery, so an existing filter stays in effect
        // on category lists.
        iconLupa.setOnClickListener(v -> {
            performFeedback(v);
            // Toggle: mostrar/esconder caixa de busca
            boolean visible = editSearch.getVisibility() == View.VISIBLE;
            editSearch.setVisibility(visible ? View.GONE : View.VISIBLE);
            if (!visible) {
                editSearch.requestFocus();
            }
            scheduleAutoClose();
        });

        // Favorites and recents are reachable both from these icons and from their entries in the
        // category list.
        iconFavoritos.setOnClickListener(v -> {
            performFeedback(v);
            showFavoritos();
            scheduleAutoClose();
        });

        iconUltimos.setOnClickListener(v -> {
            performFeedback(v);
            showUltimosAcesso();
            scheduleAutoClose();
        });
    }

    /**
     * Built from allChannels in that order, keeping channels whose non-null URL is stored as a
     * favorite. It goes to the adapter directly, so the search query is not applied. With no
     * channels loaded, the list is empty.
     */
    private void showFavoritos() {
        currentCategoryName = getString(R.string.favoritos);
        categoryAdapter.selectCategory(currentCategoryName);
        // Build list of favorite channels from all channels
        List<Channel> favs = new ArrayList<>();
        if (allChannels != null) {
            for (Channel c : allChannels) {
                if (c.getUrl() != null && favoritesStorage.isFavorite(c.getUrl())) {
                    favs.add(c);
                }
            }
        }
        currentCategoryChannels = favs;
        channelAdapter.setChannels(currentCategoryChannels);
        // Update visual state of icons
        updateMenuIconsState();
        // Expand drawer to show the channel list
        expandDrawer(true);
        recyclerChannels.requestFocus();
    }

    /**
     * Keeps the order returned by getRecentUrls. For each URL, the first channel in allChannels
     * with that URL is taken, and URLs not in the current list are dropped; the cost is recent
     * URLs × channels.
     */
    private void showUltimosAcesso() {
        currentCategoryName = getString(R.string.ultimos_acesso);
        categoryAdapter.selectCategory(currentCategoryName);
        // Get recent URLs
        List<String> urls = favoritesStorage.getRecentUrls();
        List<Channel> recentChannels = new ArrayList<>();
        if (allChannels != null) {
            for (String url : urls) {
                for (Channel c : allChannels) {
                    if (url.equals(c.getUrl())) {
                        recentChannels.add(c);
                        break;
                    }
                }
            }
        }
        currentCategoryChannels = recentChannels;
        channelAdapter.setChannels(currentCategoryChannels);
        updateMenuIconsState();
        expandDrawer(true);
        recyclerChannels.requestFocus();
    }

    /**
     * The icon fields are typed as View, so each update is applied only when the layout actually
     * provides an ImageView.
     */
    private void updateMenuIconsState() {
        // Update icon states to show which is active
        if (iconFavoritos instanceof ImageView) {
            boolean isFav = getString(R.string.favoritos).equals(currentCategoryName);
            ((ImageView) iconFavoritos).setImageResource(isFav ? R.drawable.ic_star : R.drawable.ic_star_border);
        }
        if (iconUltimos instanceof ImageView) {
            boolean isUltimos = getString(R.string.ultimos_acesso).equals(currentCategoryName);
            ((ImageView) iconUltimos).setColorFilter(isUltimos ? 
                ContextCompat.getColor(this, R.color.agora_verde) : 
                ContextCompat.getColor(this, R.color.agora_branco));
        }
    }

    /**
     * Runs LONG_PRESS_FAVORITE_MS after a confirm key goes down on a channel and is cancelled by
     * the key release. It prefers the position captured at key down, then the currently focused
     * child, and stops silently if neither maps to an adapter position.
     */
    private void triggerLongPressFavorite() {
        // Get the channel at the stored position or from currently focused item
        int pos = pendingLongPressChannelPos;
        if (pos == -1) {
            View focused = recyclerChannels.getFocusedChild();
            if (focused == null) return;
            pos = recyclerChannels.getChildAdapterPosition(focused);
        }
        if (pos == -1) return;

        Channel channel = channelAdapter.getChannelAt(pos);
        if (channel != null && channel.getUrl() != null) {
            favoritesStorage.toggleFavorite(channel.getUrl());
            // Only the toggled row is rebound, so the star state updates without resetting the
            // list or focus.
            channelAdapter.notifyItemChanged(pos);
            performFeedback(recyclerChannels);
            
            // If currently viewing favorites, refresh the list
            String currentCat = currentCategoryName;
            if (currentCat != null && currentCat.equals(getString(R.string.favoritos))) {
                showFavoritos();
            }
            // Flag para que o KeyUp seja consumido após o pressionamento longo
            longPressFavoriteTriggered = true;
        }
    }

    private void loadChannelsFromApi() {
        // The loading text shows until either callback clears the flag.
        isLoadingChannels = true;
        updateLoadingVisibility();

        ChannelsApi api = ApiClient.getChannelsApi(this);
        Call<ChannelsApi.ChannelsResponse> call = api.getChannels("aovivo");
        
        // Asynchronous request. Both callbacks wrap their work in runOnUiThread, so adapters and
        // fields are touched on the main thread whichever thread delivers the callback.
        call.enqueue(new Callback<ChannelsApi.ChannelsResponse>() {
            @Override
            public void onResponse(Call<ChannelsApi.ChannelsResponse> call, Response<ChannelsApi.ChannelsResponse> response) {
                runOnUiThread(() -> {
                    isLoadingChannels = false;
                    updateLoadingVisibility();

                    // Success needs a 2xx response, a parsed body and the body's own ok flag. Any
                    // other outcome shows the body's error text or a generic message.
                    if (response.isSuccessful() && response.body() != null && response.body().ok) {
                        ChannelsApi.ChannelsResponse apiResponse = response.body();
                        if (apiResponse.canais != null && apiResponse.canais.length > 0) {
                            // Converter ChannelApiItem[] para List<Channel> e aplicar filtro adulto se necessário
                            boolean hideAdult = preferences.isAdultFilterEnabled();
                            List<Channel> channels = new ArrayList<>();
                            for (ChannelsApi.ChannelApiItem item : apiResponse.canais) {
                                // Blank or missing categories become "OUTROS". A missing name
                                // becomes "Canal" and a missing URL becomes "", which
                                // buildMediaItem later refuses, so such a channel never starts.
                                String categoria = item.categoria != null && !item.categoria.trim().isEmpty()
                                        ? item.categoria.trim() : "OUTROS";
                                Channel channel = new Channel(
                                    item.nome != null ? item.nome : "Canal",
                                    item.url != null ? item.url : "",
                                    item.logo_url,
                                    categoria
                                );
                                // The adult filter is applied here, when API data is loaded.
                                // Changing the setting triggers a full reload from onResume.
                                if (!hideAdult || !repository.isAdultChannel(channel)) {
                                    channels.add(channel);
                                }
                            }
                            
                            // Agrupar por categoria
                            java.util.Map<String, ChannelCategory> categoryMap = new java.util.HashMap<>();
                            // Channels are grouped under the repository's normalized category
                            // name, so spelling variants of one category end up together.
                            for (Channel ch : channels) {
                                String catName = repository.normalizeCategoryName(ch.getCategory());
                                if (!categoryMap.containsKey(catName)) {
                                    categoryMap.put(catName, new ChannelCategory(catName));
                                }
                                categoryMap.get(catName).getChannels().add(ch);
                            }
                            
                            // Categories and the channels inside each one are sorted
                            // case-insensitively by name, which gives a stable display order
                            // despite the HashMap grouping.
                            categories = new ArrayList<>(categoryMap.values());
                            Collections.sort(categories, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                            for (ChannelCategory category : categories) {
                                Collections.sort(category.getChannels(), (a, b) -> 
                                    a.getName().compareToIgnoreCase(b.getName()));
                            }
                            
                            // allChannels is rebuilt in the sorted category order, which favorites
                            // and the all-channels entry rely on.
                            allChannels = new ArrayList<>();
                            for (ChannelCategory category : categories) {
                                allChannels.addAll(category.getChannels());
                            }
                            
                            // The shared list cache is also filled from API data.
                            ChannelListCache.getInstance().setCategories(categories);
                            // The adapter receives the synthetic all-channels, favorites and
                            // recents entries in front of the real categories.
                            categoryAdapter.setCategories(addTodosCategory(categories));
                            
                            // An empty result here means every channel was removed by the adult
                            // filter.
                            if (categories == null || categories.isEmpty()) {
                                Toast.makeText(LiveActivity.this, R.string.sem_canais, Toast.LENGTH_SHORT).show();
                            } else {
                                restoreLastCategoryOrDefault();
                                playLastChannelIfAvailable();
                            }
                        } else {
                            Toast.makeText(LiveActivity.this, R.string.sem_canais, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // An unsuccessful HTTP response has no parsed body, so the generic message
                        // is used; a body with ok=false supplies its own erro text.
                        String errorMsg = response.body() != null ? response.body().erro : "Erro ao carregar canais da API";
                        Toast.makeText(LiveActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                        android.util.Log.e(TAG, "[API] Erro ao carregar canais: " + errorMsg);
                        AppLogCollector.get().e(TAG, "[API] Erro: " + errorMsg);
                    }
                });
            }

            @Override
            public void onFailure(Call<ChannelsApi.ChannelsResponse> call, Throwable t) {
                runOnUiThread(() -> {
                    isLoadingChannels = false;
                    updateLoadingVisibility();
                    String errorMsg = "Erro de conexão: " + (t.getMessage() != null ? t.getMessage() : "Erro desconhecido");
                    Toast.makeText(LiveActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    android.util.Log.e(TAG, "[API] Falha ao carregar canais", t);
                    AppLogCollector.get().e(TAG, "[API] Falha: " + t.getMessage(), t);
                });
            }
        });
    }

    /**
     * Chooses one of three sources in priority order: the API; the in-memory cache when no sync is
     * pending; or a background load from the repository. With both the default and custom sources
     * disabled, it only shows a toast and leaves the current lists as they are.
     */
    private void loadChannels() {
        boolean apiEnabled = preferences.isApiChannelsEnabled();
        boolean default1Enabled = preferences.isDefaultChannelsEnabled();
        boolean customEnabled = preferences.isCustomChannelsEnabled();
        
        // Prioridade: API; caso contrário, canais padrão + personalizados
        if (apiEnabled) {
            loadChannelsFromApi();
            return;
        }
        
        if (!default1Enabled && !customEnabled) {
            Toast.makeText(this, R.string.canais_padrao_desativados, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Se precisa sincronizar, forçar download
        if (!preferences.isNeedChannelSync() && default1Enabled && ChannelListCache.getInstance().hasData()) {
            // The cached categories are copied first, so that merging custom channels adds to the
            // copies and not to the cached objects other screens may read.
            categories = copyCategories(ChannelListCache.getInstance().getCategories());
            allChannels = new ArrayList<>();
            for (ChannelCategory category : categories) {
                allChannels.addAll(category.getChannels());
            }
            // This path runs synchronously on the main thread, so the adapters are filled before
            // loadChannels returns.
            if (customEnabled) {
                mergeCustomChannels(CustomChannelStorage.getEnabledChannels(this));
            }
            // Playback starts right away only when there is at least one category.
            categoryAdapter.setCategories(addTodosCategory(categories));
            if (categories == null || categories.isEmpty()) {
                // nothing to play
            } else {
                restoreLastCategoryOrDefault();
                playLastChannelIfAvailable();
            }
            return;
        }

        // Para canais padrão, verificar necessidade de download em background
        isLoadingChannels = true;
        updateLoadingVisibility();

        // Repository sync and cache reads happen on a plain background thread. The results are
        // written to categories and allChannels there, then applied to the adapters inside
        // runOnUiThread.
        new Thread(() -> {
            // Settings are read again on this thread, so a sync requested since the check above is
            // honoured.
            boolean hideAdult = preferences.isAdultFilterEnabled();
            boolean needSync = preferences.isNeedChannelSync();
            
            List<ChannelCategory> loaded = new ArrayList<>();
            int brokenLinksCount = 0;
            
            // Without a pending sync and with a cache present, the cache is read as is and no
            // broken links are reported; otherwise a sync runs, which returns the broken-link
            // count, and the sync flag is cleared.
            if (default1Enabled) {
                boolean hasCached = repository.hasCachedChannels(this, default1Enabled, false);
                if (!needSync && hasCached) {
                    // Usar cache existente em background
                    brokenLinksCount = 0;
                } else {
                    // Download foi feito ou cache não existe, buscar links quebrados
                    brokenLinksCount = repository.syncToCache(this, hideAdult, default1Enabled, false);
                    // Cleared after the sync, so the next call can use the in-memory cache path.
                    preferences.setNeedChannelSync(false);
                }
                // The cache is read in both cases, so a fresh sync and an existing cache produce
                // the same category shape.
                loaded = repository.getCachedCategories(
                        this, hideAdult, default1Enabled, false).getCategories();
            } else if (needSync) {
                preferences.setNeedChannelSync(false);
            }
            
            // Garantir que categorias estão atualizadas
            categories = copyCategories(loaded);
            // With the default source disabled, loaded is empty, and only custom channels end up
            // in categories.
            allChannels = new ArrayList<>();
            for (ChannelCategory category : categories) {
                allChannels.addAll(category.getChannels());
            }
            
            // Merge custom channels se habilitado
            if (customEnabled) {
                List<Channel> custom = CustomChannelStorage.getEnabledChannels(this);
                mergeCustomChannels(custom);
            }
            
            // The shared cache gets the repository categories without custom channels; when those
            // are empty, it gets the merged list, which then holds custom categories only.
            if (!loaded.isEmpty()) {
                ChannelListCache.getInstance().setCategories(loaded);
            } else {
                ChannelListCache.getInstance().setCategories(categories);
            }
            int finalBrokenLinksCount = brokenLinksCount;
            // Adapter updates and playback run back on the main thread once loading is done.
            runOnUiThread(() -> {
                isLoadingChannels = false;
                updateLoadingVisibility();
                categoryAdapter.setCategories(addTodosCategory(categories));
                if (categories == null || categories.isEmpty()) {
                    Toast.makeText(this, R.string.sem_canais, Toast.LENGTH_SHORT).show();
                } else {
                    restoreLastCategoryOrDefault();
                    playLastChannelIfAvailable();
                }
                // A sync that found broken links reports their count.
                if (finalBrokenLinksCount > 0) {
                    // Mostrar toast com links inválidos encontrados na sincronização
                    Toast.makeText(this, 
                        getString(R.string.links_invalidos, finalBrokenLinksCount),
                        Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Selecting a category resets the channel pane to that category's list. The all-channels
     * entry, matched by name ignoring case, uses allChannels instead of its own snapshot, and the
     * current search query is reapplied.
     */
    private void updateChannels(ChannelCategory category) {
        currentCategoryName = category.getName();
        categoryAdapter.selectCategory(currentCategoryName);
        // The category's own list is used by reference. Filtering builds a new list, so the
        // category is not modified.
        if (getString(R.string.categoria_todos).equalsIgnoreCase(currentCategoryName)) {
            currentCategoryChannels = allChannels;
        } else {
            currentCategoryChannels = category.getChannels();
        }
        updateMenuIconsState();
        applyChannelFilter();
        expandDrawer(true);
        if (recyclerChannels != null) {
            // Posted so that focus moves after the adapter change has been laid out.
            recyclerChannels.post(() -> recyclerChannels.requestFocus());
        }
    }

    /**
     * Restores the view the user last had. Favorites and recents match by their localized names; a
     * regular category matches by name ignoring case; otherwise the first real category is shown.
     */
    private void restoreLastCategoryOrDefault() {
        String lastCategory = preferences.getLastCategoryName();
        if (getString(R.string.favoritos).equals(lastCategory)) {
            showFavoritos();
            return;
        }
        if (getString(R.string.ultimos_acesso).equals(lastCategory)) {
            showUltimosAcesso();
            return;
        }
        // Only real categories are searched; the synthetic entries live in the adapter's list, not
        // in categories.
        if (lastCategory != null && categories != null) {
            for (ChannelCategory category : categories) {
                if (lastCategory.equalsIgnoreCase(category.getName())) {
                    updateChannels(category);
                    return;
                }
            }
        }
        // With no categories loaded, nothing changes.
        if (categories != null && !categories.isEmpty()) {
            updateChannels(categories.get(0));
        }
    }

    /**
     * Order in the drawer: all channels, favorites, recents, then the given categories. Favorites
     * and recents have empty lists; their contents are built when clicked.
     */
    private List<ChannelCategory> addTodosCategory(List<ChannelCategory> base) {
        List<ChannelCategory> combined = new ArrayList<>();
        ChannelCategory all = new ChannelCategory(getString(R.string.categoria_todos));
        if (allChannels != null) {
            all.getChannels().addAll(allChannels);
        }
        // The all-channels entry copies allChannels as it is at this moment.
        combined.add(all);
        // Add fixed menu items for Favoritos and Últimos Acesso (stable items)
        combined.add(new ChannelCategory(getString(R.string.favoritos)));
        combined.add(new ChannelCategory(getString(R.string.ultimos_acesso)));
        combined.addAll(base);
        return combined;
    }

    /**
     * Shows the current category filtered by the search query. Matching is a case-insensitive
     * substring on the channel name in the default locale; for example, the query " News " trims
     * to "news" and matches "World News HD". An empty query shows the full list.
     */
    private void applyChannelFilter() {
        if (currentCategoryChannels == null) return;
        // Trimming means a query of only spaces counts as empty.
        String query = currentQuery == null ? "" : currentQuery.trim().toLowerCase(Locale.getDefault());
        if (query.isEmpty()) {
            channelAdapter.setChannels(currentCategoryChannels);
            return;
        }
        List<Channel> filtered = new ArrayList<>();
        for (Channel channel : currentCategoryChannels) {
            String name = channel.getName() == null ? "" : channel.getName().toLowerCase(Locale.getDefault());
            // A channel with a null name is treated as "" and matches only an empty query.
            if (name.contains(query)) {
                filtered.add(channel);
            }
        }
        channelAdapter.setChannels(filtered);
    }

    /**
     * Plays the channel whose URL was saved last, searching every category in order. If none
     * matches, it plays the first channel of the first category.
     */
    private void playLastChannelIfAvailable() {
        if (categories == null || categories.isEmpty()) return;
        String lastUrl = preferences.getLastChannelUrl();
        if (lastUrl != null) {
            for (ChannelCategory category : categories) {
                List<Channel> channels = category.getChannels();
                // The channel number is its position in the unfiltered category list plus one; the
                // category is selected first so the number and the now-playing label match what is
                // shown.
                for (int i = 0; i < channels.size(); i++) {
                    Channel channel = channels.get(i);
                    if (lastUrl.equals(channel.getUrl())) {
                        updateChannels(category);
                        currentChannelNumber = i + 1;
                        playChannel(channel);
                        return;
                    }
                }
            }
        }
        // Fallback: play first channel of first category
        Channel fallback = categories.get(0).getChannels().isEmpty() ? null : categories.get(0).getChannels().get(0);
        // An empty first category means nothing is played.
        if (fallback != null) {
            currentChannelNumber = 1;
            playChannel(fallback);
        }
    }

    /**
     * Checks run in this order: missing URL, a start still in progress, the 500 ms throttle, the
     * same channel already buffering or playing, and a DNS failure on the same host. Only then
     * does it reset all retry and error state and start the new stream.
     */
    private void playChannel(Channel channel) {
        if (channel == null || channel.getUrl() == null) {
            android.util.Log.w(TAG, "[VIDEO] playChannel ignorado: channel ou URL nulo");
            return;
        }
        
        String url = channel.getUrl();
        long now = System.currentTimeMillis();
        
        // Throttling: evitar múltiplas chamadas rápidas
        if (isPlayingChannel) {
            android.util.Log.w(TAG, "[VIDEO] playChannel ignorado: já está reproduzindo outro canal");
            return;
        }
        
        // The in-progress flag already blocks calls for 1 s after a start. This time check matters
        // when a start stopped at a null MediaItem: the flag is cleared but the time stays, so a
        // call within 500 ms is still refused. Both branches return.
        if (now - lastPlayChannelTime < MIN_PLAY_CHANNEL_INTERVAL_MS) {
            // Se for a mesma URL, ignorar completamente
            if (url.equals(lastAttemptedUrl)) {
                android.util.Log.w(TAG, "[VIDEO] playChannel ignorado: mesma URL tentada muito rapidamente");
                return;
            }
            // Se for URL diferente mas muito rápido, também ignorar (throttling)
            android.util.Log.w(TAG, "[VIDEO] playChannel ignorado: chamada muito rápida (throttling)");
            return;
        }
        
        // Evitar tocar o mesmo canal se já estiver em reprodução
        if (lastPlayedChannel != null && lastPlayedChannel.getUrl() != null && 
            lastPlayedChannel.getUrl().equals(url)) {
            // The same URL in IDLE or ENDED is allowed, so picking the current channel again
            // restarts a stopped stream.
            int currentState = player != null ? player.getPlaybackState() : Player.STATE_IDLE;
            if (currentState == Player.STATE_BUFFERING || currentState == Player.STATE_READY) {
                android.util.Log.d(TAG, "[VIDEO] playChannel ignorado: mesmo canal já está em reprodução (state=" + stateName(currentState) + ")");
                return;
            }
        }
        
        // Se houver erro DNS anterior para o mesmo domínio, não tentar reconectar
        if (hasDnsError) {
            // The DNS block is per host. A channel on another host clears the flag and is allowed;
            // the same host gets a toast and nothing else.
            String currentDomain = extractDomainFromUrl(url);
            if (currentDomain != null && dnsErrorHost != null && 
                dnsErrorHost.equalsIgnoreCase(currentDomain)) {
                android.util.Log.w(TAG, "[VIDEO] playChannel ignorado: erro DNS detectado anteriormente para " + currentDomain);
                runOnUiThread(() -> {
                    Toast.makeText(this, 
                        "Erro de conexão: não foi possível conectar ao servidor.\n" +
                        "Verifique sua conexão com a internet ou tente outro canal.",
                        Toast.LENGTH_LONG).show();
                });
                return;
            } else {
                // Domínio diferente, resetar flag DNS
                hasDnsError = false;
                dnsErrorHost = null;
                android.util.Log.d(TAG, "[VIDEO] Resetando flag DNS error para novo domínio: " + currentDomain);
            }
        }
        
        // Novo canal: limpar flag de erro HTTP permanente (404, 403)
        if (hasPermanentHttpError) {
            hasPermanentHttpError = false;
            permanentHttpErrorCode = -1;
            android.util.Log.d(TAG, "[VIDEO] Resetando flag HTTP error permanente para novo canal");
        }
        
        // Marks a start in progress before any player call, so re-entrant calls during setup are
        // throttled.
        isPlayingChannel = true;
        lastPlayChannelTime = now;
        lastAttemptedUrl = url;
        
        // Pending retries, stuck checks and recoveries target lastPlayedChannel; they are
        // cancelled so none of them reloads the new channel straight after it starts.
        handler.removeCallbacks(retryPlaybackRunnable); // Cancelar retentativa anterior
        handler.removeCallbacks(stuckCheckRunnable);
        handler.removeCallbacks(recoveryRunnable);
        lastStuckCheckTimeMs = 0;
        playbackRetryCount = 0; // Resetar contador ao tocar novo canal
        lastHttpErrorCode = -1; // Resetar código de erro ao tocar novo canal
        hasPermanentHttpError = false; // Resetar flag HTTP error permanente ao tocar novo canal
        permanentHttpErrorCode = -1; // Limpar código de erro permanente
        resetRecoveryState();
        // From here on, every recovery, reload and log uses this channel.
        lastPlayedChannel = channel;
        
        android.util.Log.d(TAG, "[VIDEO] Iniciando reprodução: " + channel.getName() + " | URL=" + url);
        AppLogCollector.get().d(TAG, "[VIDEO] Reproduzindo: " + channel.getName() + " | URL=" + url);
        
        // No player exists between onStop and the next onStart, so one is built on demand.
        if (player == null) {
            setupPlayer();
        } else {
            // Verificar se o player está em estado que permite mudar de mídia
            // Não fazer stop() se já estiver em IDLE ou ENDED
            int currentState = player.getPlaybackState();
            // A player that is already IDLE or ENDED has nothing to stop, so it is only re-pointed
            // below.
            if (currentState != Player.STATE_IDLE && currentState != Player.STATE_ENDED) {
                android.util.Log.d(TAG, "[VIDEO] Parando canal anterior (state=" + stateName(currentState) + ") antes de iniciar novo canal");
                player.stop();
                // Limpar mídia anterior antes de definir nova
                player.clearMediaItems();
                // The IDLE that stop() reports asked for a reload; it would hit the new channel.
                resetRecoveryState();
            }
        }

        // Null only for an empty URL. The throttle is then relaxed so another channel can be tried
        // at once, subject to the 500 ms time check.
        MediaItem mediaItem = buildMediaItem(url);
        if (mediaItem == null) {
            android.util.Log.e(TAG, "[VIDEO] Erro ao criar MediaItem para: " + url);
            isPlayingChannel = false;
            lastAttemptedUrl = null;
            return;
        }
        // Replaces the media, prepares and starts; the listener takes over from the first state
        // change.
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
        // Saving the URL lets playLastChannelIfAvailable resume it on the next launch, and adding
        // it to recents feeds the recents list.
        preferences.setLastChannelUrl(url);
        favoritesStorage.addRecent(url);
        channelAdapter.setSelectedUrl(url);
        updateNowPlaying(channel);
        
        // Liberar flag após um pequeno delay (para evitar chamadas simultâneas rápidas)
        handler.postDelayed(() -> {
            // The in-progress flag is cleared after 1 s; the last attempted URL is cleared 2 s
            // after that, 3 s after the start.
            isPlayingChannel = false;
            // Limpar URL tentada após um tempo maior (para permitir retentativa se houver erro)
            handler.postDelayed(() -> {
                lastAttemptedUrl = null;
            }, 2000); // 2 segundos
        }, 1000); // Liberar flag após 1 segundo
    }

    /**
     * Reloads the current channel's URL directly, without counters or throttling. With no channel
     * or player, it shows the generic error instead.
     */
    private void retryPlayback() {
        if (lastPlayedChannel != null && player != null) {
            android.util.Log.d(TAG, "[VIDEO] Executando retentativa " + playbackRetryCount + "/" + MAX_PLAYBACK_RETRIES + 
                ": " + lastPlayedChannel.getName() + " | URL=" + lastPlayedChannel.getUrl());
            AppLogCollector.get().d(TAG, "[VIDEO] Retentativa " + playbackRetryCount + " para: " + lastPlayedChannel.getName() + 
                " | URL=" + lastPlayedChannel.getUrl());
            // Tentar reproduzir novamente usando buildMediaItem
            MediaItem mediaItem = buildMediaItem(lastPlayedChannel.getUrl());
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();
        } else {
            android.util.Log.w(TAG, "[VIDEO] Retentativa abortada: canal ou player nulo");
            AppLogCollector.get().w(TAG, "[VIDEO] Retentativa abortada: canal/player nulo");
            showPlaybackError();
        }
    }

    /**
     * Fires 10 s after entering BUFFERING. It first seeks to the default position, which for a
     * live stream is the live edge, then arms a reload check 3 s later. Nothing happens if
     * buffering already ended or the player is gone.
     */
    private void onBufferingWatchdog() {
        // Any earlier post-seek check is dropped, so only one runs per watchdog firing.
        handler.removeCallbacks(bufferingReloadRunnable);
        if (!isBuffering || player == null) {
            return;
        }
        String channelName = lastPlayedChannel != null ? lastPlayedChannel.getName() : "(canal não definido)";
        android.util.Log.w(TAG, "[VIDEO] Buffering prolongado (>10s): seek live edge | canal=" + channelName +
                " | URL=" + (lastPlayedChannel != null ? lastPlayedChannel.getUrl() : "(n/a)"));
        AppLogCollector.get().w(TAG, "[VIDEO] Buffering prolongado: seek live edge | canal=" + channelName);
        // Without a channel there is nothing to reload, so only the seek is tried.
        if (lastPlayedChannel == null) {
            try {
                player.seekToDefaultPosition();
            } catch (Exception e) {
                android.util.Log.e(TAG, "[VIDEO] Seek falhou (canal não definido)", e);
            }
            return;
        }
        try {
            // The reload check is armed only when the seek did not throw.
            player.seekToDefaultPosition();
            handler.postDelayed(bufferingReloadRunnable, BUFFERING_RELOAD_AFTER_SEEK_MS);
        } catch (Exception e) {
            android.util.Log.e(TAG, "[VIDEO] Erro no seek, recarregando stream", e);
            AppLogCollector.get().e(TAG, "[VIDEO] Seek falhou, recarregando", e);
            // A failed seek reloads immediately, outside scheduleRecovery, so it uses no recovery
            // budget.
            reloadCurrentStream();
        }
    }

    /**
     * Runs 3 s after the watchdog's seek. If the player is still buffering, it asks for a counted,
     * backed-off reload rather than reloading directly.
     */
    private void onBufferingReload() {
        if (isBuffering && player != null && lastPlayedChannel != null) {
            android.util.Log.w(TAG, "[VIDEO] Buffering ainda após seek: recarregando stream | canal=" +
                    lastPlayedChannel.getName() + " | URL=" + lastPlayedChannel.getUrl());
            AppLogCollector.get().w(TAG, "[VIDEO] Buffering: recarregando stream | canal=" + lastPlayedChannel.getName());
            scheduleRecovery("BUFFERING_RELOAD", false, -1);
        }
    }

    /**
     * Clears the non-error budget and any pending recovery. playbackRetryCount is not touched;
     * callers reset that separately.
     */
    private void resetRecoveryState() {
        recoveryAttemptCount = 0;
        recoveryScheduled = false;
        recoveryReason = "";
        recoveryIsError = false;
        recoveryHttpCode = -1;
        handler.removeCallbacks(recoveryRunnable);
    }

    /**
     * Delay for the given non-error attempt: 2000 ms × attempt, capped at 12000 ms. Attempt 0 is
     * treated as 1, so it also gets 2000 ms.
     */
    private long recoveryDelayMs(int attempt) {
        // Examples: attempt 1 gives 2000 ms, attempt 3 gives 6000 ms, and attempt 6 or more gives
        // 12000 ms.
        long computed = BASE_RECOVERY_DELAY_MS * Math.max(1, attempt);
        return Math.min(computed, MAX_RECOVERY_DELAY_MS);
    }

    /**
     * Single entry point for reloads. Errors use playbackRetryCount with a fixed 2 s delay and end
     * with a user message; non-error causes use recoveryAttemptCount with growing delays and stop
     * silently. At most one recovery is pending, and an error may replace a pending non-error
     * request but not the other way round.
     */
    private void scheduleRecovery(String reason, boolean isError, int httpCode) {
        // Nothing can be reloaded without both a player and a channel, so the request is dropped
        // without counting.
        if (player == null || lastPlayedChannel == null) {
            android.util.Log.w(TAG, "[VIDEO] Recovery ignorado: canal ou player nulo | reason=" + reason);
            AppLogCollector.get().w(TAG, "[VIDEO] Recovery ignorado: canal/player nulo | reason=" + reason);
            return;
        }
        // Verificar erros DNS antes de tentar recovery
        if (hasDnsError && isError) {
            // The DNS and 403/404 checks apply only to error requests; a later ENDED, IDLE or
            // STUCK request still goes through the normal budget.
            android.util.Log.w(TAG, "[VIDEO] Recovery ignorado: erro DNS detectado | reason=" + reason);
            AppLogCollector.get().w(TAG, "[VIDEO] Recovery ignorado: DNS error");
            runOnUiThread(() -> {
                Toast.makeText(this, 
                    "Erro de conexão: não foi possível conectar ao servidor.\n" +
                    "Verifique sua conexão com a internet.",
                    Toast.LENGTH_LONG).show();
            });
            return;
        }
        // Verificar erros HTTP permanentes (404, 403) antes de tentar recovery
        if (hasPermanentHttpError && isError) {
            String errorMsg = permanentHttpErrorCode == HttpURLConnection.HTTP_FORBIDDEN ? 
                "Acesso negado pelo servidor (403).\n" +
                "O canal pode estar indisponível ou requer autenticação." :
                "Canal não encontrado (404).\n" +
                "O canal pode ter sido removido ou a URL está incorreta.";
            android.util.Log.w(TAG, "[VIDEO] Recovery ignorado: erro HTTP permanente (" + permanentHttpErrorCode + ") detectado | reason=" + reason);
            AppLogCollector.get().w(TAG, "[VIDEO] Recovery ignorado: HTTP " + permanentHttpErrorCode);
            runOnUiThread(() -> Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show());
            return;
        }
        // The counter is compared before it is raised. After 15 scheduled error retries, the 16th
        // error shows a message instead; a DNS error or a 403/404 sets the counter to 15 directly.
        if (isError) {
            // Para erros, usar contador de tentativas de player error
            if (playbackRetryCount >= MAX_PLAYBACK_RETRIES) {
                // Mensagem de erro ao esgotar tentativas:
                // - Erros HTTP armazenados: "Canal indisponível"
                // - Outros erros (DNS, parsing, etc.): "Erro de reprodução"
                if (lastHttpErrorCode != -1) {
                    // Erro HTTP específico (404, 403, etc.)
                    android.util.Log.w(TAG, "[VIDEO] Esgotadas retentativas: exibindo Canal indisponível (" + lastHttpErrorCode + ")");
                    AppLogCollector.get().w(TAG, "[VIDEO] Canal indisponível HTTP=" + lastHttpErrorCode);
                    showCanalIndisponivel(lastHttpErrorCode);
                } else {
                    // Outros erros (DNS, parsing, conexão, etc.)
                    android.util.Log.w(TAG, "[VIDEO] Esgotadas retentativas: exibindo Erro de reprodução");
                    AppLogCollector.get().w(TAG, "[VIDEO] Erro de reprodução (genérico)");
                    showPlaybackError();
                }
                return;
            }
            // Raised when the retry is scheduled, not when it runs.
            playbackRetryCount++;
        } else {
            // Para recovery de buffering, usar contador de recovery
            if (recoveryAttemptCount >= MAX_RECOVERY_ATTEMPTS) {
                // With the non-error budget spent, nothing more is scheduled; the counter resets
                // only when the player reaches READY or a new channel starts.
                android.util.Log.w(TAG, "[VIDEO] Esgotadas recuperações: reason=" + reason);
                AppLogCollector.get().w(TAG, "[VIDEO] Recovery esgotado: " + reason);
                return;
            }
            // The delay is computed from the raised counter, so the first non-error recovery waits
            // 2000 ms.
            recoveryAttemptCount++;
        }
        // Delay fixo em erro de player; backoff crescente para outros casos
        long delay = isError ? RETRY_DELAY_MS : recoveryDelayMs(recoveryAttemptCount);
        
        // Se já houver um recovery agendado com prioridade diferente, cancelar e reagendar
        if (recoveryScheduled) {
            // Se o novo é erro e o agendado não é, substituir
            if (isError && !recoveryIsError) {
                android.util.Log.d(TAG, "[VIDEO] Recovery anterior substituído por erro: " + reason);
                handler.removeCallbacks(recoveryRunnable);
                recoveryScheduled = false;
            } else {
                // Ignorar se já está agendado com mesma ou maior prioridade
                android.util.Log.d(TAG, "[VIDEO] Recovery já agendado, ignorando reason=" + reason);
                return;
            }
        }
        
        // Recorded only after the priority check, so these fields always describe the recovery
        // that is actually pending.
        recoveryReason = reason;
        recoveryIsError = isError;
        recoveryHttpCode = httpCode;
        recoveryScheduled = true;
        
        android.util.Log.d(TAG, "[VIDEO] Agendando recovery (" + reason + ") em " + delay + "ms" + 
            (isError ? " | tentativa=" + playbackRetryCount + "/" + MAX_PLAYBACK_RETRIES : 
            " | tentativa=" + recoveryAttemptCount + "/" + MAX_RECOVERY_ATTEMPTS));
        AppLogCollector.get().d(TAG, "[VIDEO] Recovery agendado: " + reason + " delay=" + delay);
        
        // Removing first guarantees only one pending recoveryRunnable.
        handler.removeCallbacks(recoveryRunnable);
        handler.postDelayed(recoveryRunnable, delay);
    }

    /**
     * Handler callback for scheduleRecovery. It clears the scheduled flag before reloading, so
     * state changes caused by the reload can request another recovery.
     */
    private void performRecovery() {
        // Cleared even when aborting, so a later request is not blocked by a recovery that never
        // ran.
        recoveryScheduled = false;
        if (player == null || lastPlayedChannel == null) {
            android.util.Log.w(TAG, "[VIDEO] Recovery abortado: canal ou player nulo");
            AppLogCollector.get().w(TAG, "[VIDEO] Recovery abortado: canal/player nulo");
            return;
        }
        
        // Reload direto da URL
        android.util.Log.w(TAG, "[VIDEO] Executando recovery: " + recoveryReason + 
            (recoveryIsError ? " (erro)" : "") +
            " | canal=" + lastPlayedChannel.getName());
        AppLogCollector.get().w(TAG, "[VIDEO] Recovery executado: " + recoveryReason);
        // A plain reload of the same URL, with no seek or player rebuild.
        reloadCurrentStream();
    }
    
    /**
     * Readable state names for logs; unknown values print as "STATE_" plus the number.
     */
    private static String stateName(int state) {
        switch (state) {
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_READY:
                return "READY";
            case Player.STATE_ENDED:
                return "ENDED";
            default:
                return "STATE_" + state;
        }
    }

    /**
     * Remove-then-post keeps a single pending check, however often it is rescheduled.
     */
    private void scheduleStuckCheck() {
        handler.removeCallbacks(stuckCheckRunnable);
        handler.postDelayed(stuckCheckRunnable, STUCK_CHECK_INTERVAL_MS);
    }

    private void scheduleBufferStatusLog() {
        handler.removeCallbacks(bufferStatusRunnable);
        handler.postDelayed(bufferStatusRunnable, BUFFER_STATUS_LOG_INTERVAL_MS);
    }

    /**
     * Logs seconds of buffered media ahead of the play position every 30 s while READY. For
     * example, position 120000 ms and buffered 215500 ms give 95 s ahead. Outside READY it stops
     * rescheduling; the next READY restarts it.
     */
    private void logBufferStatus() {
        if (player == null || player.getPlaybackState() != Player.STATE_READY) {
            return;
        }
        long position = player.getCurrentPosition();
        long buffered = player.getBufferedPosition();
        // Integer division drops the fraction, so 95500 ms is logged as 95 s.
        long aheadMs = buffered - position;
        int aheadSec = (int) (aheadMs / 1000);
        android.util.Log.d(TAG, "[VIDEO] Buffer ativo: " + aheadSec + "s à frente (pos=" +
                (position / 1000) + "s, até " + (buffered / 1000) + "s) | alvo min=90s max=5400s");
        AppLogCollector.get().d(TAG, "[VIDEO] Buffer: " + aheadSec + "s | alvo 90-5400s");
        // Rescheduled only after a successful READY check.
        scheduleBufferStatusLog();
    }

    /**
     * Runs every 5 s while READY. For example, with a baseline at t=0, the checks at 5 s and 10 s
     * only reschedule; at 15 s, elapsed is at least 12 s, so positions are compared. A change
     * under 2000 ms requests a STUCK recovery; otherwise the baseline moves to now.
     */
    private void onStuckCheck() {
        if (player == null || lastPlayedChannel == null) {
            return;
        }
        int state = player.getPlaybackState();
        // Leaving READY drops the baseline and stops the cycle; the listener restarts it on the
        // next READY.
        if (state != Player.STATE_READY) {
            lastStuckCheckTimeMs = 0;
            return;
        }
        long now = System.currentTimeMillis();
        long position = player.getCurrentPosition();
        // The first check after a reset only records the baseline.
        if (lastStuckCheckTimeMs <= 0) {
            lastStuckCheckPositionMs = position;
            lastStuckCheckTimeMs = now;
            scheduleStuckCheck();
            return;
        }
        // Wall-clock time is used, so a device clock change can stretch or shorten the window.
        long elapsed = now - lastStuckCheckTimeMs;
        // Before 12 s have passed, the baseline is kept, so slow progress accumulates across
        // several checks.
        if (elapsed >= STUCK_THRESHOLD_MS) {
            long delta = Math.abs(position - lastStuckCheckPositionMs);
            if (delta < STUCK_POSITION_DELTA_MS) {
                android.util.Log.w(TAG, "[VIDEO] Travamento detectado: posição avançou " + delta + "ms em " + (elapsed / 1000) + "s | canal=" +
                        lastPlayedChannel.getName() + " | URL=" + lastPlayedChannel.getUrl());
                AppLogCollector.get().w(TAG, "[VIDEO] Reprodução travada: recarregando | canal=" +
                        lastPlayedChannel.getName() + " | pos=" + position + " deltaPos=" + delta + " elapsed=" + elapsed);
                // The chain is not rescheduled here; the reload's next READY starts a fresh cycle.
                scheduleRecovery("STUCK", false, -1);
                lastStuckCheckTimeMs = 0;
                return;
            }
            lastStuckCheckPositionMs = position;
            lastStuckCheckTimeMs = now;
        }
        // Also reached when elapsed is under the threshold, so checks keep running.
        scheduleStuckCheck();
    }

    /**
     * Reloads the current channel's URL in place. It uses neither retry budget nor the playChannel
     * throttle, and the remembered URL, recents and selection stay as they are.
     */
    private void reloadCurrentStream() {
        if (player == null || lastPlayedChannel == null) {
            android.util.Log.w(TAG, "[VIDEO] reloadCurrentStream ignorado: player ou canal nulo");
            return;
        }
        android.util.Log.d(TAG, "[VIDEO] Recarregando stream: " + lastPlayedChannel.getName() + 
            " | URL=" + lastPlayedChannel.getUrl());
        AppLogCollector.get().d(TAG, "[VIDEO] Reload stream: " + lastPlayedChannel.getName());
        // A fresh MediaItem is built each time, so the per-request Referer and MIME rules apply
        // again.
        MediaItem mediaItem = buildMediaItem(lastPlayedChannel.getUrl());
        // Null for a channel without a URL, which playChannel did not start either.
        if (mediaItem == null) return;
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    /**
     * Cria MediaItem apenas com URI (headers Referer serão aplicados dinamicamente
     * pelo DynamicHeadersHttpDataSource antes de cada requisição baseado na URL).
     */
    private MediaItem buildMediaItem(String url) {
        // Returns null for a null or empty URL; callers treat that as "cannot play".
        if (url == null || url.isEmpty()) {
            android.util.Log.w(TAG, "[VIDEO] buildMediaItem: URL nula ou vazia");
            return null;
        }
        
        // Extrair base URL para referência (usado para logging)
        String baseUrl = extractBaseUrl(url);
        
        // Criar MediaItem simples - headers serão aplicados dinamicamente via DynamicHeadersHttpDataSource
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(url);

        // URLs ending in "/ts" or "/ts?", or containing ".ts", are forced to MPEG-TS, for example
        // ".../live/u/p/123.ts". Other URLs let the media source factory infer the format from the
        // URI.
        if (url.endsWith("/ts") || url.endsWith("/ts?") || url.contains(".ts")) {
            builder.setMimeType(MimeTypes.VIDEO_MP2T);
        }

        // The Referer computed above is used only in the log lines; the wrapper data source
        // computes it again for each request.
        MediaItem item = builder.build();
        android.util.Log.d(TAG, "[VIDEO] MediaItem criado: URL=" + url + " | Referer será=" + baseUrl + " | User-Agent=" + USER_AGENT);
        AppLogCollector.get().d(TAG, "[VIDEO] MediaItem: URL=" + url + " | Referer=" + baseUrl);
        return item;
    }

    /**
     * Fills the now-playing text with the category, name and number. The category shown is the
     * current view's name (for example Favoritos) when one is set, else the channel's own
     * category, and number 1 is shown before any number is assigned.
     */
    private void updateNowPlaying(Channel channel) {
        if (channel == null) {
            nowPlayingText.setVisibility(View.GONE);
            return;
        }
        if (!preferences.isNowPlayingEnabled()) {
            nowPlayingText.setVisibility(View.GONE);
            return;
        }
        String category = currentCategoryName != null ? currentCategoryName : channel.getCategory();
        // Starting the hide timer here means the label disappears 8 s after each channel change
        // when auto-hide is on.
        String text = getString(R.string.now_playing_format, category, channel.getName(),
                currentChannelNumber > 0 ? currentChannelNumber : 1);
        nowPlayingText.setText(text);
        nowPlayingText.setVisibility(View.VISIBLE);
        scheduleHideOverlays();
    }

    private void openDrawer() {
        // The drawer is still animating right after this call, so isDrawerOpen is false and the
        // focus and auto-close calls below do nothing. The onDrawerOpened listener repeats both
        // once it is fully open; when the drawer was already open, they act at once.
        drawerLayout.openDrawer(GravityCompat.START);
        // Foco inicial: com canais abertos, prioriza o primeiro canal
        focusDrawerInitialTarget();
        scheduleAutoClose();
    }

    private void closeDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Every call restarts the 15 s countdown. Nothing is armed when the drawer is closed or the
     * setting is off, and the existing countdown is dropped in both cases.
     */
    private void scheduleAutoClose() {
        handler.removeCallbacks(closeDrawerRunnable);
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            return;
        }
        if (!preferences.isAutoCloseMenuEnabled()) {
            return;
        }
        handler.postDelayed(closeDrawerRunnable, AUTO_CLOSE_DELAY_MS);
    }

    private void cancelAutoClose() {
        handler.removeCallbacks(closeDrawerRunnable);
    }

    /**
     * Shows the time as 24-hour HH:mm and re-posts itself every 60 s. Each tick makes the clock
     * visible again and restarts the 8 s hide timer, so with auto-hide on the clock appears for
     * about 8 s once a minute.
     */
    private void updateClock() {
        if (clockText == null) {
            return;
        }
        if (!preferences.isClockEnabled()) {
            clockText.setVisibility(View.GONE);
            handler.removeCallbacks(clockRunnable);
            return;
        }
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        clockText.setText(format.format(new Date()));
        clockText.setVisibility(View.VISIBLE);
        handler.removeCallbacks(clockRunnable);
        // Ticks start 60 s after the call rather than on minute boundaries.
        handler.postDelayed(clockRunnable, 60_000L);
        scheduleHideOverlays();
    }

    /**
     * Switches the drawer panel between two widths from dimension resources; requestLayout applies
     * the new width.
     */
    private void expandDrawer(boolean expanded) {
        int width = getResources().getDimensionPixelSize(expanded ? R.dimen.menu_width_expanded : R.dimen.menu_width);
        ViewGroup.LayoutParams params = drawerContent.getLayoutParams();
        params.width = width;
        drawerContent.requestLayout();
    }

    /**
     * onStop released the player, so it is rebuilt here. If the channel list is already loaded but
     * nothing has played yet, playback starts now.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Also reattaches the player to the view.
        setupPlayer();
        // While loading is still running, categories is null and the loader starts playback itself
        // when it finishes.
        if (lastPlayedChannel == null && categories != null && !categories.isEmpty()) {
            playLastChannelIfAvailable();
        }
    }

    @Override
    protected void onResume() {
        // Reloads the channel list when the listings cache generation or any source-related
        // setting changed while the screen was away. Each change calls loadChannels separately, so
        // several changes at once mean several loads.
        super.onResume();
        // The generation is global, so a change made from another screen is noticed here.
        long latestGeneration = ListingsCacheState.current();
        if (latestGeneration != listingsCacheGeneration) {
            AppLogCollector.get().d(TAG, "Cache ao vivo invalidado (gen " + listingsCacheGeneration + " -> " + latestGeneration + ", needSync=" + preferences.isNeedChannelSync() + "). Recarregando.");
            listingsCacheGeneration = latestGeneration;
            loadChannels();
        }

        // Adult filtering is done while loading, so toggling it needs a full reload.
        boolean adultFilter = preferences.isAdultFilterEnabled();
        if (adultFilter != lastAdultFilterEnabled) {
            lastAdultFilterEnabled = adultFilter;
            loadChannels();
        }

        boolean apiEnabled = preferences.isApiChannelsEnabled();
        if (apiEnabled != lastApiEnabled) {
            lastApiEnabled = apiEnabled;
            loadChannels();
        }

        boolean default1Enabled = preferences.isDefaultChannelsEnabled();
        if (default1Enabled != lastDefault1Enabled) {
            lastDefault1Enabled = default1Enabled;
            loadChannels();
        }

        boolean customEnabled = preferences.isCustomChannelsEnabled();
        long customVersion = preferences.getCustomChannelsVersion();
        if (customEnabled != lastCustomEnabled || customVersion != lastCustomVersion) {
            lastCustomEnabled = customEnabled;
            lastCustomVersion = customVersion;
            loadChannels();
        }
        updateClock();
        updateNowPlayingFromPrefs();
        scheduleHideOverlays();
    }

    /**
     * Makes new category objects with new channel lists but shares the Channel objects. Adding to
     * a copy does not change the source, while edits to a Channel would be seen by both. Null
     * gives an empty list.
     */
    private List<ChannelCategory> copyCategories(List<ChannelCategory> source) {
        if (source == null) return new ArrayList<>();
        List<ChannelCategory> copy = new ArrayList<>(source.size());
        for (ChannelCategory category : source) {
            ChannelCategory newCategory = new ChannelCategory(category.getName());
            newCategory.getChannels().addAll(category.getChannels());
            copy.add(newCategory);
        }
        return copy;
    }

    /**
     * Appends custom channels to the category with the same normalized name, creating categories
     * as needed, and to the end of allChannels. It needs categories and allChannels to be set
     * first, as both callers do.
     */
    private void mergeCustomChannels(List<Channel> custom) {
        if (custom == null || custom.isEmpty()) {
            return;
        }
        java.util.Map<String, ChannelCategory> map = new java.util.HashMap<>();
        // Existing categories are indexed by exact name, so a custom channel joins one only when
        // normalization yields exactly that name.
        for (ChannelCategory category : categories) {
            map.put(category.getName(), category);
        }
        for (Channel channel : custom) {
            // New categories are added to categories at once, so later custom channels of the same
            // category join them.
            String categoryName = repository.normalizeCategoryName(channel.getCategory());
            ChannelCategory category = map.get(categoryName);
            if (category == null) {
                category = new ChannelCategory(categoryName);
                map.put(categoryName, category);
                categories.add(category);
            }
            // Custom channels go after the existing channels of a category; channels are not
            // re-sorted.
            category.getChannels().add(channel);
            allChannels.add(channel);
        }
        // Only the category order is re-sorted, case-insensitively, to fit new categories in.
        Collections.sort(categories, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    }

    /**
     * Only toggles visibility; the text keeps whatever updateNowPlaying last set.
     */
    private void updateNowPlayingFromPrefs() {
        if (preferences.isNowPlayingEnabled()) {
            nowPlayingText.setVisibility(View.VISIBLE);
        } else {
            nowPlayingText.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the channel-loading flag, then refreshes the indicator.
     */
    private void updateLoadingVisibility(boolean visible) {
        isLoadingChannels = visible;
        updateLoadingVisibility();
    }

    /**
     * Decides the loading indicator in this order: setting off hides everything; loading channels
     * shows text only; buffering shows text with the pulsing logo; otherwise everything is hidden.
     */
    private void updateLoadingVisibility() {
        if (loadingText == null || loadingLogo == null) return;
        if (!preferences.isLoadingIndicatorEnabled()) {
            loadingText.setVisibility(View.GONE);
            stopLoadingAnimation();
            loadingLogo.setVisibility(View.GONE);
            return;
        }
        // The channel-list message wins over the buffering one when both flags are set.
        if (isLoadingChannels) {
            loadingText.setText(R.string.carregando_canais);
            loadingText.setVisibility(View.VISIBLE);
            stopLoadingAnimation();
            loadingLogo.setVisibility(View.GONE);
        } else if (isBuffering) {
            loadingText.setText(R.string.carregando_video);
            loadingText.setVisibility(View.VISIBLE);
            loadingLogo.setVisibility(View.VISIBLE);
            startLoadingAnimation();
        } else {
            loadingText.setVisibility(View.GONE);
            stopLoadingAnimation();
            loadingLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Final message when retries end without a reportable HTTP code. The toast always appears; the
     * on-screen text appears only when the loading indicator setting is on, and hides after 5 s.
     */
    private void showPlaybackError() {
        android.util.Log.w(TAG, "[VIDEO] Exibindo erro de reprodução (genérico)" + 
            (lastPlayedChannel != null ? " | último canal=" + lastPlayedChannel.getName() : ""));
        AppLogCollector.get().w(TAG, "[VIDEO] showPlaybackError" + 
            (lastPlayedChannel != null ? " canal=" + lastPlayedChannel.getName() : ""));
        // Short toast; the on-screen text below lasts longer.
        Toast.makeText(this, R.string.erro_reproducao, Toast.LENGTH_SHORT).show();
        // With the indicator off, loadingText stays hidden, as updateLoadingVisibility keeps it.
        if (!preferences.isLoadingIndicatorEnabled()) {
            return;
        }
        loadingText.setText(R.string.erro_reproducao);
        loadingText.setVisibility(View.VISIBLE);
        stopLoadingAnimation();
        loadingLogo.setVisibility(View.GONE);
        // Restarting the 5 s timer means a second error keeps the message up for another full 5 s.
        handler.removeCallbacks(hideErrorRunnable);
        handler.postDelayed(hideErrorRunnable, 5000L);
    }

    /**
     * Same behaviour as showPlaybackError, but the message includes the HTTP code; it is used when
     * retries end with a reportable code.
     */
    private void showCanalIndisponivel(int httpCode) {
        android.util.Log.w(TAG, "[VIDEO] Canal indisponível HTTP=" + httpCode + 
            (lastPlayedChannel != null ? " | canal=" + lastPlayedChannel.getName() + " | URL=" + lastPlayedChannel.getUrl() : ""));
        AppLogCollector.get().w(TAG, "[VIDEO] Canal indisponível " + httpCode + 
            (lastPlayedChannel != null ? " " + lastPlayedChannel.getName() : ""));
        String message = getString(R.string.canal_indisponivel, httpCode);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        if (!preferences.isLoadingIndicatorEnabled()) {
            return;
        }
        loadingText.setText(message);
        loadingText.setVisibility(View.VISIBLE);
        stopLoadingAnimation();
        loadingLogo.setVisibility(View.GONE);
        handler.removeCallbacks(hideErrorRunnable);
        handler.postDelayed(hideErrorRunnable, 5000L);
    }

    /**
     * Hides the error text only if neither loading nor buffering has started since; otherwise the
     * current indicator stays.
     */
    private void hideLoadingText() {
        if (!isLoadingChannels && !isBuffering) {
            loadingText.setVisibility(View.GONE);
            stopLoadingAnimation();
            loadingLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Used by key handling to tell which drawer list holds focus.
     */
    private boolean isFocusInChannels() {
        View focused = getCurrentFocus();
        return focused != null && recyclerChannels != null && isViewInside(focused, recyclerChannels);
    }

    private boolean isFocusInCategories() {
        View focused = getCurrentFocus();
        return focused != null && recyclerCategories != null && isViewInside(focused, recyclerCategories);
    }

    /**
     * Walks up the parent chain from view. It stops with false at the first parent that is not a
     * View, which is the window root.
     */
    private boolean isViewInside(View view, View parent) {
        View current = view;
        while (current != null) {
            if (current == parent) {
                return true;
            }
            // The top view's parent is not a View, which ends the walk.
            if (!(current.getParent() instanceof View)) {
                return false;
            }
            current = (View) current.getParent();
        }
        return false;
    }

    /**
     * Focuses the first attached child, which is the first visible row and not necessarily adapter
     * position 0 when the list is scrolled. If no rows are attached yet, it focuses the list and
     * tries again after the next layout pass.
     */
    private void requestFocusFirstItem(RecyclerView recyclerView) {
        if (recyclerView == null) return;
        
        // Tentar focar o primeiro item se já existir
        if (recyclerView.getChildCount() > 0) {
            // getChildAt counts laid-out rows only.
            View firstChild = recyclerView.getChildAt(0);
            if (firstChild != null) {
                firstChild.requestFocus();
                return;
            }
        }
        
        // Se não houver filhos, aguardar o layout
        recyclerView.requestFocus();
        // Posted to run after the pending layout, which attaches rows for new adapter data.
        recyclerView.post(() -> {
            if (recyclerView.getChildCount() > 0) {
                View firstChild = recyclerView.getChildAt(0);
                if (firstChild != null) {
                    firstChild.requestFocus();
                }
            }
        });
    }

    /**
     * Only when the drawer is fully open, focus goes to the first channel if the channel list has
     * items, otherwise to the first category.
     */
    private void focusDrawerInitialTarget() {
        if (drawerLayout == null || !drawerLayout.isDrawerOpen(GravityCompat.START)) return;
        if (recyclerChannels != null &&
                recyclerChannels.getAdapter() != null &&
                recyclerChannels.getAdapter().getItemCount() > 0) {
            requestFocusFirstItem(recyclerChannels);
        } else {
            requestFocusFirstItem(recyclerCategories);
        }
    }

    /**
     * Stops every handler timer, the logo animation and the player; the player is released and
     * nulled so that onStart builds a fresh one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The clock loop restarts in onResume, and playback timers restart on the next READY.
        handler.removeCallbacks(clockRunnable);
        handler.removeCallbacks(hideOverlayRunnable);
        handler.removeCallbacks(hideErrorRunnable);
        handler.removeCallbacks(retryPlaybackRunnable);
        handler.removeCallbacks(recoveryRunnable);
        handler.removeCallbacks(longPressFavoriteRunnable);
        handler.removeCallbacks(bufferingWatchdogRunnable);
        handler.removeCallbacks(bufferingReloadRunnable);
        handler.removeCallbacks(stuckCheckRunnable);
        handler.removeCallbacks(bufferStatusRunnable);
        stopLoadingAnimation();
        // After this, playChannel and onStart rebuild the player through setupPlayer.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Creates the pulse animation once and restarts it only when it is not running, so repeated
     * buffering updates do not stack animations.
     */
    private void startLoadingAnimation() {
        // A 900 ms loop scaling the logo from 1.0 to 1.15 and back, on both axes together,
        // repeating until cancelled.
        if (loadingAnimator == null) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(loadingLogo, View.SCALE_X, 1.0f, 1.15f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(loadingLogo, View.SCALE_Y, 1.0f, 1.15f, 1.0f);
            scaleX.setRepeatCount(ObjectAnimator.INFINITE);
            scaleY.setRepeatCount(ObjectAnimator.INFINITE);
            scaleX.setDuration(900L);
            scaleY.setDuration(900L);
            loadingAnimator = new AnimatorSet();
            loadingAnimator.playTogether(scaleX, scaleY);
            loadingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        if (!loadingAnimator.isRunning()) {
            loadingAnimator.start();
        }
    }

    /**
     * Cancelling can leave the logo part-way through a pulse, so its scale is reset to 1.
     */
    private void stopLoadingAnimation() {
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        // Guards the early calls that can happen before the views are bound.
        if (loadingLogo != null) {
            loadingLogo.setScaleX(1.0f);
            loadingLogo.setScaleY(1.0f);
        }
    }

    /**
     * Handles drawer navigation and opening, the long-press favorite, and optional D-pad volume.
     * Returning true consumes the key; false lets normal view handling, such as clicking the
     * focused row, continue.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the drawer open, BACK and LEFT step focus from channels to categories, RIGHT steps
        // from categories to channels, and BACK or MENU close the drawer.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // BACK from the channel list moves to categories first; a second BACK closes the
                // drawer.
                if (isFocusInChannels()) {
                    requestFocusFirstItem(recyclerCategories);
                    return true;
                }
                closeDrawer();
                return true;
            }
            // LEFT with the drawer open moves focus only when it is in the channel list; otherwise
            // it falls through to the checks below.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && isFocusInChannels()) {
                requestFocusFirstItem(recyclerCategories);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && isFocusInCategories()) {
                requestFocusFirstItem(recyclerChannels);
                return true;
            }
            // A confirm key on a channel starts the long-press timer but returns false, so a
            // normal press still selects the channel.
            if (isConfirmKey(keyCode) && isFocusInChannels()) {
                // Only the first key-down starts the timer; auto-repeat events while the key is
                // held have a repeat count above 0 and do not restart it.
                if (event.getRepeatCount() == 0) {
                    handler.removeCallbacks(longPressFavoriteRunnable);
                    pendingLongPressChannelPos = -1;
                    View focused = recyclerChannels.getFocusedChild();
                    if (focused != null) {
                        pendingLongPressChannelPos = recyclerChannels.getChildAdapterPosition(focused);
                    }
                    longPressFavoriteTriggered = false;
                    // Alternar favorito com pressionamento longo (4 s)
                    handler.postDelayed(longPressFavoriteRunnable, LONG_PRESS_FAVORITE_MS);
                }
                // Not consumed, so the focused row still gets its normal click.
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                closeDrawer();
                return true;
            }
            if (isConfirmKey(keyCode)) {
                return false;
            }
        }
        // With the drawer closed, LEFT, a confirm key and MENU all open it and show the overlays.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            openDrawer();
            showOverlays();
            scheduleHideOverlays();
            scheduleAutoClose();
            return true;
        }
        // A confirm key with the drawer closed opens the drawer; it never plays anything directly.
        if ((isConfirmKey(keyCode) || keyCode == KeyEvent.KEYCODE_MENU) && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            openDrawer();
            showOverlays();
            scheduleHideOverlays();
            scheduleAutoClose();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
            return true;
        }
        // LEFT gets here only with the drawer open and focus outside the channel list, since a
        // closed drawer is handled above. When D-pad volume is enabled, it lowers the volume.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (preferences.isDpadVolumeEnabled()) {
                adjustVolume(AudioManager.ADJUST_LOWER);
                scheduleHideOverlays();
                scheduleAutoClose();
                return true;
            }
            return false;
        }
        // RIGHT gets here with the drawer closed, or open with focus outside the category list.
        // When D-pad volume is enabled, it raises the volume.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (preferences.isDpadVolumeEnabled()) {
                adjustVolume(AudioManager.ADJUST_RAISE);
                scheduleHideOverlays();
                scheduleAutoClose();
                return true;
            }
            return false;
        }
        // Other keys, including BACK with the drawer closed, get the default activity handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releasing a confirm key before 4 s cancels the long-press timer. If the favorite was already
     * toggled, the release is reported as handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every confirm release clears the captured position, so the next press starts clean.
        if (isConfirmKey(keyCode)) {
            handler.removeCallbacks(longPressFavoriteRunnable);
            pendingLongPressChannelPos = -1;
            // The flag is cleared here so only the one release tied to that long press is
            // consumed.
            if (longPressFavoriteTriggered) {
                longPressFavoriteTriggered = false;
                return true; // consumir o KeyUp após o pressionamento longo
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Restarts the 8 s hide countdown; with auto-hide off, any pending hide is cancelled and
     * nothing is armed.
     */
    private void scheduleHideOverlays() {
        handler.removeCallbacks(hideOverlayRunnable);
        if (!preferences.isAutoHideOverlayEnabled()) {
            return;
        }
        handler.postDelayed(hideOverlayRunnable, AUTO_HIDE_OVERLAY_MS);
    }

    /**
     * Only overlays whose feature is enabled are touched. Disabled ones are already hidden by
     * updateClock and updateNowPlaying.
     */
    private void hideOverlays() {
        if (clockText != null && preferences.isClockEnabled()) {
            clockText.setVisibility(View.GONE);
        }
        if (nowPlayingText != null && preferences.isNowPlayingEnabled()) {
            nowPlayingText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows enabled overlays and starts the hide countdown again.
     */
    private void showOverlays() {
        if (clockText != null && preferences.isClockEnabled()) {
            clockText.setVisibility(View.VISIBLE);
        }
        if (nowPlayingText != null && preferences.isNowPlayingEnabled()) {
            nowPlayingText.setVisibility(View.VISIBLE);
        }
        scheduleHideOverlays();
    }

    /**
     * Changes the media stream volume one step and shows the system volume UI. The AudioManager is
     * fetched again if it is missing.
     */
    private void adjustVolume(int direction) {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        if (audioManager != null) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    direction,
                    AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Keys treated as "confirm": D-pad center, both Enter keys and gamepad A.
     */
    private boolean isConfirmKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A;
    }

    /**
     * Codes kept in lastHttpErrorCode for the "channel unavailable" message. Any other code, for
     * example 410 or 501, is stored as -1 and leads to the generic playback error.
     */
    private static boolean isHttpErrorCodeReportable(int code) {
        return code == 400 || code == 401 || code == 402 || code == 403
                || code == 404 || code == 405 || code == 408 || code == 429
                || code == 500 || code == 502 || code == 503 || code == 504
                || code == 520 || code == 521 || code == 522 || code == 523;
    }

    /**
     * Wraps the OkHttp data source so that each open adds a Referer built from that request's own
     * URL. HLS segments or playlists on another host therefore get a Referer for that host.
     * Redirects followed inside OkHttp during one open do not pass through here again.
     */
    private class DynamicHeadersHttpDataSource implements HttpDataSource {

        private final HttpDataSource baseDataSource;

        public DynamicHeadersHttpDataSource(HttpDataSource baseDataSource) {
            this.baseDataSource = baseDataSource;
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            String url = dataSpec.uri.toString();
            String referer = extractBaseUrl(url);
            
            // Headers are copied into a new map before the Referer is added, so the caller's
            // DataSpec map is never changed.
            Map<String, String> headers = dataSpec.httpRequestHeaders != null 
                    ? new HashMap<>(dataSpec.httpRequestHeaders) 
                    : new HashMap<>();
            
            // put replaces any Referer already present in the DataSpec headers.
            headers.put("Referer", referer);
            
            DataSpec modifiedDataSpec = dataSpec.withRequestHeaders(headers);
            
            android.util.Log.d(TAG, "[VIDEO] Abrindo stream: URL=" + url + " | Referer=" + referer);
            // The base source performs the request and returns its length, so response codes and
            // errors surface exactly as OkHttp reports them.
            return baseDataSource.open(modifiedDataSpec);
        }

        /**
         * The remaining methods forward unchanged, so reads, close, the URI, response headers and
         * request properties are all those of the wrapped OkHttp source.
         */
        @Override
        public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
            return baseDataSource.read(buffer, offset, length);
        }

        @Override
        public void close() throws HttpDataSourceException {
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
