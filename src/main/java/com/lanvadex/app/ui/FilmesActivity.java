/*
 * Shows films in a paged grid, loaded from whichever source the preferences enable, checked in
 * this order: a list URL got from Lista2026ConfigRepository, the git list read by
 * M3U8FilmesParser, a user-given M3U address, or the paged Retrofit API. Lists from the three
 * non-API sources are kept whole in filmesBaseLocal, then searched, sorted and cut into pages of
 * 20 in memory. They are also copied to FilmesCacheRepository, so a later load can show the cache
 * while the download runs. Worker threads do the network and cache work and hand results back with
 * handler.post. Every path ends in aplicarFiltros, which builds the favorites, history or
 * current-page list that the adapter shows.
 */
package com.lanvadex.app.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.AdultContentDetector;
import com.lanvadex.app.data.ApiClient;
import com.lanvadex.app.data.Filme;
import com.lanvadex.app.data.FilmesApi;
import com.lanvadex.app.data.FilmesCacheRepository;
import com.lanvadex.app.data.FilmesStorage;
import com.lanvadex.app.data.Lista2026ConfigRepository;
import com.lanvadex.app.data.ListingsCacheState;
import com.lanvadex.app.data.M3U8FilmesParser;
import com.lanvadex.app.data.PreferencesManager;
import com.lanvadex.app.ui.adapters.FilmeAdapter;
import com.lanvadex.app.util.AppLogCollector;
import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen state lives only in fields and is not saved to the bundle, so a recreated activity starts
 * again at page 1 with empty filters and reloads.
 */
public class FilmesActivity extends BaseActivity {
    private static final String TAG = "FilmesActivity";

    private FilmesApi api;
    private FilmeAdapter adapter;
    private ImageView iconFavoritos;
    private ImageView iconHistorico;
    private View iconOrdenacao;
    private EditText editBuscaTitulo;
    private EditText editBuscaCategoria;
    private TextView textPagina;
    private RecyclerView recyclerFilmes;
    private View btnPaginaAnterior;
    private View btnPaginaProxima;
    private View barraFiltros;
    private View containerBarraCompleta;
    private View containerFiltros;
    private android.widget.ImageView iconRecolherBarra;
    private android.widget.TextView textFiltrosLabel;
    private ImageView logoWatermark;

    /**
     * Bound to the main looper, so runnables posted from download and cache threads run where
     * views and the list fields may be changed; the search debounce is also scheduled on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One-based page number. It is clamped to 1..totalPaginas by the local paging code and forced
     * to 1 for the favorites and history views.
     */
    private int paginaAtual = 1;
    /**
     * Never below 1: the API path maps a non-positive total_paginas to 1, and the local path
     * raises an empty result to 1.
     */
    private int totalPaginas = 1;
    /**
     * After a trim, holds either the empty string or a text of at least 3 characters, as enforced
     * by the title watcher; the API receives null in place of the empty string.
     */
    private String buscaTitulo = "";
    private String buscaCategoria = "";
    /**
     * Toggles between "AZ" and "ZA". The API gets the string unchanged, and the local sort treats
     * any value other than "AZ" as descending.
     */
    private String ordenacao = "AZ";
    /**
     * These two modes exclude each other: each icon's click handler switches its own mode and
     * clears the other.
     */
    private boolean mostrarFavoritos = false;
    private boolean mostrarHistorico = false;
    /**
     * barraExpandida follows clicks on the card and controls only containerFiltros; barraRecolhida
     * follows the arrow icon. When the bar is reopened, the filter container's visibility is
     * restored from barraExpandida.
     */
    private boolean barraExpandida = true;
    private boolean barraRecolhida = false;
    /**
     * The page currently available to the normal view: either one API page as returned, or a slice
     * of filmesBaseLocal cut by aplicarFiltrosOrdenacaoEPaginacaoLocal.
     */
    private List<Filme> todosFilmes = new ArrayList<>();
    /**
     * Rebuilt from scratch by every aplicarFiltros call and then handed to the adapter.
     */
    private List<Filme> filmesFiltrados = new ArrayList<>();
    /**
     * Full list from the last non-API source, after the adult filter. It is valid only together
     * with ultimaFonteLocal and ultimoFiltroAdultoLocal, which record the source key and the
     * filter setting that produced it.
     */
    private List<Filme> filmesBaseLocal = new ArrayList<>();
    /**
     * An empty value means no local base is loaded. A successful API load and onResume
     * invalidation both reset it, so the reuse and history lookups stop using filmesBaseLocal.
     */
    private String ultimaFonteLocal = "";
    private boolean ultimoFiltroAdultoLocal = true;
    private FilmesStorage storage;
    private AppLogCollector logCollector;
    private PreferencesManager preferences;
    private FilmesCacheRepository filmesCacheRepository;
    private Lista2026ConfigRepository lista2026ConfigRepository;
    /**
     * Snapshot of the global listings-cache generation taken when this screen loaded. onResume
     * compares it against the current value to detect that cached lists were invalidated
     * elsewhere.
     */
    private long listingsCacheGeneration = ListingsCacheState.current();

    /**
     * Flags episode markers as whole words: "S01E05", "s2 - e10" and "S03 E1" all match, and a
     * bare "S1" also matches because the episode part is optional.
     */
    private static final Pattern SERIE_PATTERN = Pattern.compile("(?i)\\bS(\\d{1,2})(?:\\s*[\\-_. ]*E(\\d{1,3}))?\\b");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only super receives savedInstanceState; nothing is restored from it here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmes);
        
        logCollector = AppLogCollector.get();
        logCollector.d(TAG, "=== Tela de Filmes aberta ===");
        
        api = ApiClient.getFilmesApi(this);
        filmesCacheRepository = new FilmesCacheRepository(this);
        storage = new FilmesStorage(this);
        preferences = new PreferencesManager(this);
        lista2026ConfigRepository = new Lista2026ConfigRepository(this);
        
        // Order matters: setupRecyclerView needs recyclerFilmes from initViews,
        // setupFocusNavigation reads views and the adapter, and carregarFilmes needs
        // textCarregando and the adapter through aplicarFiltros.
        initViews();
        setupRecyclerView();
        setupFocusNavigation(); // Configurar navegação por foco
        carregarFilmes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, but the generation has not changed at that
        // point, so this does not cause a second load.
        long current = ListingsCacheState.current();
        if (current != listingsCacheGeneration) {
            logCollector.d(TAG, "Cache de listagens invalidado (gen " + listingsCacheGeneration
                    + " -> " + current + "). Recarregando.");
            listingsCacheGeneration = current;
            // Clearing the base and ultimaFonteLocal makes canReuseMemoriaLocal fail and lets
            // carregarCacheLocalAssincrono read the persisted cache again before the new download
            // finishes.
            filmesBaseLocal.clear();
            todosFilmes.clear();
            filmesFiltrados.clear();
            ultimaFonteLocal = "";
            paginaAtual = 1;
            carregarFilmes();
        }
    }

    /**
     * Shown while recyclerFilmes is GONE during a download. Every completion path, success or
     * failure, swaps the two back.
     */
    private TextView textCarregando;

    private void initViews() {
        recyclerFilmes = findViewById(R.id.recycler_filmes);
        barraFiltros = findViewById(R.id.barra_filtros);
        containerBarraCompleta = findViewById(R.id.container_barra_completa);
        iconRecolherBarra = findViewById(R.id.icon_recolher_barra);
        containerFiltros = findViewById(R.id.container_filtros);
        textFiltrosLabel = findViewById(R.id.text_filtros_label);
        editBuscaTitulo = findViewById(R.id.edit_busca_titulo);
        editBuscaCategoria = findViewById(R.id.edit_busca_categoria);
        iconOrdenacao = findViewById(R.id.icon_ordenacao);
        iconFavoritos = findViewById(R.id.icon_favoritos);
        iconHistorico = findViewById(R.id.icon_historico);
        textPagina = findViewById(R.id.text_pagina);
        btnPaginaAnterior = findViewById(R.id.btn_pagina_anterior);
        btnPaginaProxima = findViewById(R.id.btn_pagina_proxima);
        logoWatermark = findViewById(R.id.logo_watermark);
        textCarregando = findViewById(R.id.text_carregando);

        // Carregar logo da marca d'água
        Glide.with(this)
                .load(R.drawable.agora_ja_logo2)
                .into(logoWatermark);

        // Expandir/recolher barra (clique no card)
        barraFiltros.setOnClickListener(v -> {
            // Flips only the filter container and does not change barraRecolhida.
            barraExpandida = !barraExpandida;
            containerFiltros.setVisibility(barraExpandida ? View.VISIBLE : View.GONE);
        });
        
        // Botão para recolher/expandir barra
        iconRecolherBarra.setOnClickListener(v -> {
            // Collapses or expands the whole bar; see toggleRecolherBarra.
            performFeedback(v);
            toggleRecolherBarra();
        });

        // Busca de título
        editBuscaTitulo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String novoTexto = s.toString().trim();
                // Texts of one or two characters do not trigger a search. Typing "batman" and then
                // deleting back works like this: at "bat" the search is "bat"; at "ba" the search
                // resets to "" and the full list reloads; at "b" nothing happens, because
                // buscaTitulo is already empty.
                if (novoTexto.length() == 0 || novoTexto.length() >= 3) {
                    buscaTitulo = novoTexto;
                    paginaAtual = 1;
                    agendarCarregamentoComDebounce();
                } else if (!buscaTitulo.isEmpty()) {
                    buscaTitulo = "";
                    paginaAtual = 1;
                    agendarCarregamentoComDebounce();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Busca de categoria
        editBuscaCategoria.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String novoTexto = s.toString().trim();
                // Same 0-or-3+ rule as the title field, applied to buscaCategoria.
                if (novoTexto.length() == 0 || novoTexto.length() >= 3) {
                    buscaCategoria = novoTexto;
                    paginaAtual = 1;
                    agendarCarregamentoComDebounce();
                } else if (!buscaCategoria.isEmpty()) {
                    buscaCategoria = "";
                    paginaAtual = 1;
                    agendarCarregamentoComDebounce();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Ordenação
        iconOrdenacao.setOnClickListener(v -> {
            performFeedback(v);
            // Unlike typing, the sort toggle reloads at once without the debounce, and it restarts
            // at page 1.
            ordenacao = ordenacao.equals("AZ") ? "ZA" : "AZ";
            paginaAtual = 1;
            carregarFilmes();
        });

        // Favoritos - filtrar localmente
        iconFavoritos.setOnClickListener(v -> {
            performFeedback(v);
            // Favorites mode never downloads: aplicarFiltros reads the saved Filme objects from
            // storage. Turning the mode off reloads the current source, which for a non-API source
            // usually reuses memory.
            mostrarFavoritos = !mostrarFavoritos;
            mostrarHistorico = false;
            atualizarCoresIcones();
            
            // mostrarHistorico is already false here, so aplicarFiltros takes the favorites
            // branch.
            if (mostrarFavoritos) {
                // Mostrar apenas favoritos do armazenamento local
                logCollector.d(TAG, "Mostrando favoritos do armazenamento local");
                aplicarFiltros();
            } else {
                // Voltar para lista geral
                paginaAtual = 1;
                carregarFilmes();
            }
        });

        // Histórico de filmes assistidos
        if (iconHistorico != null) {
            // History mode maps stored IDs onto films already loaded, so it shows only films
            // present in the current source's list.
            iconHistorico.setOnClickListener(v -> {
                performFeedback(v);
                mostrarHistorico = !mostrarHistorico;
                mostrarFavoritos = false;
                atualizarCoresIcones();
                if (mostrarHistorico) {
                    logCollector.d(TAG, "Mostrando histórico");
                    aplicarFiltros();
                } else {
                    // volta para a lista geral (paginada)
                    paginaAtual = 1;
                    carregarFilmes();
                }
            });
        }

        // Atualiza cores iniciais (ambos apagados)
        atualizarCoresIcones();

        // Paginação
        btnPaginaAnterior.setOnClickListener(v -> {
            // For non-API sources, carregarFilmes re-slices the in-memory base; for the API source
            // it requests the new page from the server.
            if (paginaAtual > 1) {
                paginaAtual--;
                carregarFilmes();
            }
        });

        // totalPaginas bounds the upper end; atualizarPagina also disables this button on the last
        // page.
        btnPaginaProxima.setOnClickListener(v -> {
            if (paginaAtual < totalPaginas) {
                paginaAtual++;
                carregarFilmes();
            }
        });
    }

    private void setupRecyclerView() {
        // Span count is read once, at setup: 5 columns in landscape, otherwise 2.
        int orientation = getResources().getConfiguration().orientation;
        int spanCount = 2;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 5; // 5 cards por linha no modo horizontal
        } else {
            spanCount = 2; // 2 cards por linha no modo vertical
        }
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        recyclerFilmes.setLayoutManager(layoutManager);
        
        // Otimizações para listas grandes
        recyclerFilmes.setHasFixedSize(true);
        // Keeps up to 30 off-screen item views ready to rebind, which helps fast scrolling with a
        // remote.
        recyclerFilmes.setItemViewCacheSize(30); // Cache de views recicladas
        recyclerFilmes.setDrawingCacheEnabled(true);
        recyclerFilmes.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerFilmes.setNestedScrollingEnabled(false);
        
        adapter = new FilmeAdapter();
        // A tap records the film in history before opening the player. The player gets the film's
        // id, name, URL and category as extras.
        adapter.setOnFilmeClickListener(filme -> {
            performFeedback(recyclerFilmes);
            logCollector.d(TAG, "Filme selecionado: " + filme.getNome() + " (ID: " + filme.getId() + ")");
            
            // Salvar no histórico local
            storage.addHistorico(filme.getId());
            // The history stores only the ID; aplicarFiltros later resolves it against whatever
            // list is loaded.
            logCollector.d(TAG, "Filme adicionado ao histórico");
            
            // Abrir player interno
            Intent intent = new Intent(this, FilmePlayerActivity.class);
            intent.putExtra("filme_id", filme.getId());
            intent.putExtra("filme_nome", filme.getNome());
            intent.putExtra("filme_url", filme.getUrl());
            intent.putExtra("filme_categoria", filme.getCategoria());
            logCollector.d(TAG, "Abrindo player para: " + filme.getUrl());
            startActivity(intent);
        });
        // Favoriting stores the whole Filme object, which is what lets favorites mode show films
        // without any source loaded. Unfavoriting removes by ID only.
        adapter.setOnFilmeFavoriteListener((filme, favoritado) -> {
            logCollector.d(TAG, "Filme " + (favoritado ? "favoritado" : "desfavoritado") + ": " + filme.getNome());
            
            if (favoritado) {
                storage.addFavorite(filme);
                logCollector.d(TAG, "Filme completo salvo localmente: " + filme.getNome());
            } else {
                storage.removeFavorite(filme.getId());
            }
            
            // Se estiver mostrando favoritos, atualiza a lista
            if (mostrarFavoritos) {
                aplicarFiltros();
            }
        });

        recyclerFilmes.setAdapter(adapter);
    }

    private void carregarFilmes() {
        // Se estiver mostrando favoritos, apenas aplica filtros locais
        if (mostrarFavoritos) {
            // Favorites ignore sources, pages and search, so no download is started.
            aplicarFiltros();
            return;
        }

        String sourceKey = getCurrentSourceKey();
        // Read once per load and passed on, so a film list and its cache entry match the filter
        // setting that was in force when the load started.
        boolean ocultarAdultos = preferences.isFilmesAdultFilterEnabled();
        if (isLocalSource(sourceKey)) {
            // Memory is reused only when the base is non-empty and came from the same source key
            // with the same adult filter; changing either one forces a fresh load.
            if (canReuseMemoriaLocal(sourceKey, ocultarAdultos)) {
                todosFilmes.clear();
                todosFilmes.addAll(aplicarFiltrosOrdenacaoEPaginacaoLocal(filmesBaseLocal));
                aplicarFiltros();
                return;
            }
            // There is no return after this call, so the cache read and the fresh download below
            // run in parallel. The cache is applied only if the download has not filled the base
            // first.
            carregarCacheLocalAssincrono(sourceKey, ocultarAdultos);
        }

        // Escolher a fonte de filmes configurada
        if (preferences.isFilmes2026Enabled()) {
            // The checks follow the same priority as getCurrentSourceKey, so the key used for
            // caching matches the source that is loaded.
            carregarFilmesDaLista2026();
            return;
        }

        if (preferences.isFilmesGitEnabled()) {
            carregarFilmesDoGit();
            return;
        }

        if (preferences.isFilmesCustomEnabled()) {
            String customUrl = preferences.getFilmesCustomUrl();
            // With no address configured, the previous list stays on screen and only a toast is
            // shown.
            if (customUrl == null || customUrl.trim().isEmpty()) {
                logCollector.w(TAG, "Endereço personalizado para filmes está vazio");
                Toast.makeText(this, "Endereço personalizado para filmes está vazio", Toast.LENGTH_SHORT).show();
                return;
            }
            carregarFilmesDoCustomUrl(customUrl.trim(), false);
            return;
        }

        // This is reached when no list source is enabled; with the API also disabled, nothing is
        // loaded.
        if (!preferences.isApiFilmesEnabled()) {
            logCollector.w(TAG, "API de filmes desativada nas configurações");
            Toast.makeText(this, "API de filmes desativada nas configurações", Toast.LENGTH_SHORT).show();
            return;
        }
        
        logCollector.d(TAG, String.format("Carregando filmes da API - Página: %d, Título: '%s', Categoria: '%s', Ordenação: %s",
                paginaAtual, buscaTitulo, buscaCategoria, ordenacao));

        // Hides the grid until the response arrives; both callbacks below restore it.
        textCarregando.setVisibility(View.VISIBLE);
        recyclerFilmes.setVisibility(View.GONE);

        logCollector.d(TAG, "Ocultar adultos: " + ocultarAdultos);

        // Empty search fields are sent as null. The adult flag goes to the server and is also
        // applied again to each item below.
        api.getFilmes(paginaAtual, buscaTitulo.isEmpty() ? null : buscaTitulo,
                buscaCategoria.isEmpty() ? null : buscaCategoria,
                ordenacao, ocultarAdultos)
                .enqueue(new Callback<FilmesApi.FilmesResponse>() {
                    @Override
                    public void onResponse(Call<FilmesApi.FilmesResponse> call, Response<FilmesApi.FilmesResponse> response) {
                        // Posting to the handler guarantees the view and list updates run on the
                        // main thread, whatever thread delivers the callback.
                        handler.post(() -> {
                            textCarregando.setVisibility(View.GONE);
                            recyclerFilmes.setVisibility(View.VISIBLE);
                            
                            logCollector.d(TAG, "Resposta da API recebida - HTTP: " + response.code() + ", Sucesso: " + response.isSuccessful());
                            
                            if (response.isSuccessful() && response.body() != null) {
                                FilmesApi.FilmesResponse body = response.body();
                                logCollector.d(TAG, "Body recebido - OK: " + body.ok + ", Total: " + (body.filmes != null ? body.filmes.length : 0));
                                
                                // Only an ok body replaces the page. Clearing the local base and
                                // its key means history and memory reuse no longer see a list from
                                // a previous non-API source.
                                if (body.ok) {
                                    todosFilmes.clear();
                                    filmesBaseLocal.clear();
                                    ultimaFonteLocal = "";
                                    if (body.filmes != null) {
                                        logCollector.d(TAG, "Processando " + body.filmes.length + " filmes");
                                        int removidos = 0;
                                        for (FilmesApi.FilmeApiItem item : body.filmes) {
                                            // Filtering on the device can leave a page with fewer
                                            // items than the server sent.
                                            if (ocultarAdultos && AdultContentDetector.isAdultContent(item.nome, item.categoria)) {
                                                removidos++;
                                                continue;
                                            }
                                            Filme filme = new Filme(
                                                    item.id,
                                                    item.nome,
                                                    item.url,
                                                    item.logo_url,
                                                    item.categoria,
                                                    item.ordem
                                            );
                                            // Favorite state comes from local storage, since the
                                            // API item has no such field.
                                            filme.setFavoritado(storage.isFavorite(item.id));
                                            todosFilmes.add(filme);
                                        }
                                        if (removidos > 0) {
                                            logCollector.d(TAG, "Filtro +18 removeu " + removidos + " filmes da API");
                                        }
                                    } else {
                                        logCollector.w(TAG, "Array de filmes é null");
                                    }
                                    // A total_paginas of 0 or less becomes 1, so paging stays
                                    // within 1..1.
                                    totalPaginas = body.total_paginas > 0 ? body.total_paginas : 1;
                                    
                                    logCollector.d(TAG, "Total de páginas: " + totalPaginas + ", Filmes carregados: " + todosFilmes.size());
                                    
                                    atualizarPagina();
                                    aplicarFiltros();
                                } else {
                                    // When ok is false, the previous page stays on screen and the
                                    // server's error text is shown, or a generic one if erro is
                                    // null.
                                    String erro = body.erro != null ? body.erro : "Erro desconhecido";
                                    logCollector.e(TAG, "Erro na resposta da API: " + erro);
                                    Toast.makeText(FilmesActivity.this, "Erro: " + erro, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String erro = "Erro ao carregar filmes";
                                // Message priority: the body's erro first, then the HTTP code. The
                                // error body is read only for the log.
                                if (response.body() != null && response.body().erro != null) {
                                    erro = response.body().erro;
                                    logCollector.e(TAG, "Erro no body: " + erro);
                                } else if (!response.isSuccessful()) {
                                    erro = "Erro HTTP: " + response.code();
                                    logCollector.e(TAG, "Erro HTTP " + response.code());
                                    try {
                                        if (response.errorBody() != null) {
                                            String errorBodyStr = response.errorBody().string();
                                            logCollector.e(TAG, "Error body: " + errorBodyStr);
                                        }
                                    } catch (Exception e) {
                                        logCollector.e(TAG, "Erro ao ler errorBody", e);
                                    }
                                }
                                Toast.makeText(FilmesActivity.this, erro, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<FilmesApi.FilmesResponse> call, Throwable t) {
                        // A connection failure leaves the previous list in place and shows the
                        // exception message.
                        logCollector.e(TAG, "Erro de conexão ao carregar filmes", t);
                        handler.post(() -> {
                            textCarregando.setVisibility(View.GONE);
                            recyclerFilmes.setVisibility(View.VISIBLE);
                            Toast.makeText(FilmesActivity.this, "Erro de conexão: " + t.getMessage(), Toast.LENGTH_LONG).show();
                        });
                    }
                });
    }

    /**
     * Also used by the 2026 path with origemBancoLista2026 true, which only changes the wording of
     * the failure message.
     */
    private void carregarFilmesDoCustomUrl(String urlInicial, boolean origemBancoLista2026) {
        logCollector.d(TAG, "Carregando filmes de URL personalizado: " + urlInicial);
        
        textCarregando.setVisibility(View.VISIBLE);
        recyclerFilmes.setVisibility(View.GONE);
        
        boolean ocultarAdultos = preferences.isFilmesAdultFilterEnabled();
        
        // All network work runs on this thread; the shared fields are touched only inside the
        // handler.post below.
        new Thread(() -> {
            List<Filme> filmes = new ArrayList<>();
            // One-element arrays let processarM3u report flags back to this lambda, whose captured
            // locals must be effectively final. The flags accumulate over all candidates: true if
            // any candidate answered 200 or contained an #EXTINF line.
            boolean[] viuExtinf = {false};
            boolean[] respondeu200 = {false};

            // Montar lista de URLs candidatas: inclui conversão de github blob -> raw (best-effort)
            List<String> candidatas = urlsGithub(urlInicial);
            // GitHub raw candidates come first and the address as entered comes last. For a
            // non-GitHub address urlsGithub returns an empty list, so only that address is tried.
            candidatas.add(urlInicial);

            for (String candidata : candidatas) {
                logCollector.d(TAG, "Tentando download direto: " + candidata);
                try {
                    // processarM3u adds films only while parsing, and returns true as soon as the
                    // list has any film. So the loop stops at the first candidate that yields one,
                    // and failed candidates leave the list empty.
                    boolean resultado = processarM3u(candidata, filmes, ocultarAdultos, /*seguirRaw*/ true, viuExtinf, respondeu200);
                    if (resultado) {
                        break;
                    }
                } catch (Throwable e) {
                    logCollector.e(TAG, "Erro ao tentar " + candidata, e);
                }
            }

            // Example: a candidate answers 200 with #EXTINF entries that are all dropped as series
            // or adult. Both flags are true, so erroUrlBanco is false and the "nenhum filme"
            // message is shown instead of the bad-URL one.
            final boolean erroUrlBanco = !respondeu200[0] || !viuExtinf[0];

            handler.post(() -> {
                textCarregando.setVisibility(View.GONE);
                recyclerFilmes.setVisibility(View.VISIBLE);

                if (filmes.isEmpty()) {
                    if (origemBancoLista2026 && erroUrlBanco) {
                        Toast.makeText(this, "URL informada no banco com erro: " + urlInicial, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "Nenhum filme encontrado no endereço personalizado", Toast.LENGTH_LONG).show();
                    }
                    todosFilmes.clear();
                    aplicarFiltros();
                } else {
                    // The source key is computed when the results arrive, not when the download
                    // started. persistCache is true, so the parsed list is also written to the
                    // cache.
                    applyLocalSourceData(filmes, getCurrentSourceKey(), ocultarAdultos, true);
                }
            });
        }).start();
    }

    /**
     * Monta URLs raw do GitHub quando a URL fornecida aponta para github.com/blob/...
     * Tenta obter a default branch via API do GitHub (melhor esforço) e gera candidatas raw:
     * default branch (se houver), branch informada, main e master.
     */
    private List<String> urlsGithub(String urlOriginal) {
        // Makes network calls through buscarDefaultBranch, so it must run off the main thread, as
        // it does inside carregarFilmesDoCustomUrl's worker.
        List<String> candidatas = new ArrayList<>();
        try {
            if (urlOriginal == null) return candidatas;
            if (!urlOriginal.contains("github.com")) return candidatas;
            if (!urlOriginal.contains("/blob/")) return candidatas;

            // Exemplo: https://github.com/owner/repo/blob/branch/path/to/file
            String semProt = urlOriginal.replaceFirst("https?://github.com/", "");
            String[] partes = semProt.split("/blob/", 2);
            if (partes.length != 2) return candidatas;

            String ownerRepo = partes[0]; // owner/repo
            String resto = partes[1];
            String[] subpartes = resto.split("/", 2);
            String branchInformada = subpartes.length >= 1 ? subpartes[0] : "";
            String path = subpartes.length == 2 ? subpartes[1] : "";
            // Both a branch and a file path are required; a link to a branch root yields no
            // candidates.
            if (branchInformada.isEmpty() || path.isEmpty()) return candidatas;

            // Tentar descobrir default_branch via API do GitHub (best-effort)
            String defaultBranch = null;
            // Any failure leaves defaultBranch null, so the default-branch candidate is simply not
            // added.
            try {
                defaultBranch = buscarDefaultBranch(ownerRepo);
            } catch (Exception ignored) {
            }

            // Construir candidatas (ordem: default branch (se houver), branch informada, main, master)
            if (defaultBranch != null && !defaultBranch.isEmpty()) {
                // With default branch "main" and the example above, the list becomes main/a/b.m3u,
                // dev/a/b.m3u, then master/a/b.m3u. main is not added twice, because the default
                // already covers it.
                candidatas.add("https://raw.githubusercontent.com/" + ownerRepo + "/" + defaultBranch + "/" + path);
            }
            candidatas.add("https://raw.githubusercontent.com/" + ownerRepo + "/" + branchInformada + "/" + path);
            // main and master are skipped when they equal the branch given in the URL or the
            // discovered default branch.
            if (!"main".equals(branchInformada) && (defaultBranch == null || !"main".equals(defaultBranch))) {
                candidatas.add("https://raw.githubusercontent.com/" + ownerRepo + "/" + "main/" + path);
            }
            if (!"master".equals(branchInformada) && (defaultBranch == null || !"master".equals(defaultBranch))) {
                candidatas.add("https://raw.githubusercontent.com/" + ownerRepo + "/" + "master/" + path);
            }
        } catch (Exception e) {
            // ignora e retorna as candidatas obtidas até aqui
        }
        return candidatas;
    }

    /**
     * Reads the public repos endpoint and takes default_branch from the JSON text with a regex
     * instead of a JSON parser. Any non-200 answer returns null; exceptions propagate to
     * urlsGithub, which swallows them.
     */
    private String buscarDefaultBranch(String ownerRepo) throws Exception {
        String apiUrl = "https://api.github.com/repos/" + ownerRepo;
        HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            // procurar "default_branch":"branchname"
            String resposta = sb.toString();
            // Takes the first quoted value after the "default_branch" key. A response without that
            // key yields null.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"default_branch\"\\s*:\\s*\"([^\"]+)\"").matcher(resposta);
            if (m.find()) return m.group(1);
            return null;
        } finally {
            // Runs on every exit, including the early non-200 return and read exceptions.
            conn.disconnect();
        }
    }

    /**
     * Baixa e processa um M3U em uma única conexão, populando 'filmes'.
     * Se nenhum #EXTINF for encontrado e houver link para raw do GitHub, tenta seguir esse raw (apenas um sub-nível).
     * Retorna true se a lista de filmes ficou com itens.
     * respondeu200[0] ficará true se a URL respondeu com HTTP 200 e viuExtinf[0] se encontrou pelo menos um #EXTINF;
     * o raw seguido não altera esses indicadores.
     */
    private boolean processarM3u(String urlStr, List<Filme> filmes, boolean ocultarAdultos, boolean seguirRaw, boolean[] viuExtinf, boolean[] respondeu200) throws Exception {
        // Works as a two-line state machine: an #EXTINF line sets a pending name, group and logo,
        // and the next http line uses them to create one film. Other lines, such as comments or
        // options, are ignored and do not clear the pending entry.
        HttpURLConnection conexao = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            conexao.setRequestMethod("GET");
            conexao.setConnectTimeout(15000);
            conexao.setReadTimeout(15000);
            conexao.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = conexao.getResponseCode();
            // A non-200 answer adds nothing and leaves respondeu200 unchanged, so the caller moves
            // on to its next candidate.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logCollector.w(TAG, "Resposta HTTP " + responseCode + " para " + urlStr);
                return false;
            }
            respondeu200[0] = true;

            // Buffered text is used only to search for a raw GitHub link. Appending stops once
            // 200000 characters are reached, so a link after that point is not found.
            StringBuilder buffer = new StringBuilder();
            String linha;
            String ultimoExtinf = null;
            String nomeExtinf = null;
            String grupoExtinf = null;
            String logoExtinf = null;
            // A film's ID is its 1-based position among the films accepted from this download. The
            // same ID can therefore refer to different films in different sources or list
            // versions.
            int ordem = 1;
            boolean encontrouExtinf = false;

            try (BufferedReader br = new BufferedReader(new InputStreamReader(conexao.getInputStream(), "UTF-8"), 8192)) {
                while ((linha = br.readLine()) != null) {
                    linha = linha.trim();
                    if (buffer.length() < 200000) {
                        buffer.append(linha).append("\n");
                    }

                    // Each new #EXTINF line replaces any earlier pending entry, so an #EXTINF that
                    // is not followed by a URL is dropped.
                    if (linha.startsWith("#EXTINF:")) {
                        encontrouExtinf = true;
                        viuExtinf[0] = true;
                        ultimoExtinf = linha;
                        nomeExtinf = null;
                        grupoExtinf = null;
                        // The logo starts as "" rather than null; either value ends up as "" in
                        // logoFinal.
                        logoExtinf = "";

                        // Attributes come from key="value" pairs. Example: from `#EXTINF:-1
                        // tvg-logo="x.png" group-title="Ação",Filme A` this gives logo "x.png" and
                        // group "Ação", with no tvg-name.
                        Matcher attrMatcher = ATRIBUTO_PATTERN.matcher(linha);
                        while (attrMatcher.find()) {
                            String chave = attrMatcher.group(1);
                            String valor = attrMatcher.group(2);
                            if ("tvg-name".equalsIgnoreCase(chave)) {
                                nomeExtinf = valor;
                            } else if ("tvg-logo".equalsIgnoreCase(chave)) {
                                logoExtinf = valor;
                            } else if ("group-title".equalsIgnoreCase(chave)) {
                                grupoExtinf = valor;
                            }
                        }

                        if (nomeExtinf == null || nomeExtinf.trim().isEmpty()) {
                            // Without tvg-name, the name is the text after the last comma; in the
                            // example above that is "Filme A". A line ending in a comma leaves the
                            // name null, so its URL is later skipped.
                            int virgula = linha.lastIndexOf(',');
                            if (virgula >= 0 && virgula + 1 < linha.length()) {
                                nomeExtinf = linha.substring(virgula + 1).trim();
                            }
                        }

                    } else if (linha.startsWith("http")) {
                        // A URL with no pending #EXTINF is ignored, and so is a second URL after
                        // one has already been used.
                        if (nomeExtinf == null || ultimoExtinf == null) continue;
                        // Rejected entries clear the pending state, so the next URL line cannot
                        // inherit this name.
                        if (!isFilmeOuStreamUrl(linha) || ehSerie(ultimoExtinf, nomeExtinf)) {
                            nomeExtinf = null;
                            grupoExtinf = null;
                            logoExtinf = null;
                            continue;
                        }

                        // The adult check uses the trimmed group; the film keeps the untrimmed
                        // group as its category.
                        String categoria = grupoExtinf != null ? grupoExtinf.trim() : "";
                        if (ocultarAdultos && AdultContentDetector.isAdultContent(nomeExtinf, categoria)) {
                            nomeExtinf = null;
                            grupoExtinf = null;
                            logoExtinf = null;
                            continue;
                        }

                        // A missing group-title becomes "OUTROS", while an empty group-title=""
                        // stays empty.
                        String categoriaFinal = grupoExtinf != null ? grupoExtinf : "OUTROS";
                        String logoFinal = logoExtinf != null ? logoExtinf : "";

                        // The ordem value given to Filme is always 0; list order comes from the ID
                        // counter.
                        Filme filme = new Filme(
                                ordem++,
                                nomeExtinf,
                                linha,
                                logoFinal,
                                categoriaFinal,
                                0
                        );
                        filmes.add(filme);

                        nomeExtinf = null;
                        grupoExtinf = null;
                        logoExtinf = null;
                        // Resetting ultimoExtinf here is what makes a following URL with no new
                        // #EXTINF get skipped.
                        ultimoExtinf = null;
                    }
                }
            }

            // Se nenhum #EXTINF foi encontrado e seguirRaw==true, procurar raw do GitHub no conteúdo e tentar seguir
            if (!encontrouExtinf && seguirRaw) {
                // The raw link ends at a quote, angle bracket or whitespace, so a link inside an
                // HTML attribute is cut at its closing quote. Only the first match is followed.
                java.util.regex.Matcher m = RAW_GITHUB_PATTERN.matcher(buffer.toString());
                if (m.find()) {
                    String rawUrl = m.group(0);
                    logCollector.d(TAG, "Encontrado raw URL na página: " + rawUrl + " — tentando obter");
                    // processar o raw (sem permitir mais um sub-raw)
                    try {
                        processarM3u(rawUrl, filmes, ocultarAdultos, /*seguirRaw*/ false, new boolean[1], new boolean[1]);
                    } catch (Throwable e) {
                        logCollector.e(TAG, "Erro ao buscar raw extraído: " + e.getMessage(), e);
                    }
                }
            }

            // Counts films added by the nested raw call too, so a page that only links to a raw
            // M3U still returns true.
            return !filmes.isEmpty();

        } finally {
            conexao.disconnect();
        }
    }

    private void carregarFilmesDaLista2026() {
        logCollector.d(TAG, "Carregando filmes da lista fixa 2026");
        new Thread(() -> {
            // The repository lookup runs off the main thread; its result is then handled on the
            // main thread.
            Lista2026ConfigRepository.UrlResult result = lista2026ConfigRepository.getFilmes2026UrlResult();
            handler.post(() -> {
                // On failure the grid is emptied and the repository's message is shown, falling
                // back to a generic text when erro is blank.
                if (!result.ok()) {
                    textCarregando.setVisibility(View.GONE);
                    recyclerFilmes.setVisibility(View.VISIBLE);
                    todosFilmes.clear();
                    aplicarFiltros();
                    Toast.makeText(this,
                            result.erro == null || result.erro.trim().isEmpty() ? "URL informada no banco com erro." : result.erro,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A valid URL then goes through the same download and parsing path as a custom
                // address.
                carregarFilmesDoCustomUrl(result.url, true);
            });
        }).start();
    }

    private void agendarCarregamentoComDebounce() {
        // Each keystroke cancels the previous pending load. Typing "bat", "batm" and "batma" less
        // than 350 ms apart runs carregarFilmes once, 350 ms after the last change.
        if (buscaDebounceRunnable != null) {
            handler.removeCallbacks(buscaDebounceRunnable);
        }
        buscaDebounceRunnable = () -> {
            logCollector.d(TAG, "Aplicando debounce de busca/filtro");
            carregarFilmes();
        };
        handler.postDelayed(buscaDebounceRunnable, BUSCA_DEBOUNCE_MS);
    }

    private String getCurrentSourceKey() {
        // Each non-API source gets its own key, which names both its cache entry and its in-memory
        // base.
        if (preferences.isFilmes2026Enabled()) {
            String listaUrl = lista2026ConfigRepository != null ? lista2026ConfigRepository.getCachedFilmes2026Url() : null;
            if (listaUrl != null && !listaUrl.trim().isEmpty()) {
                // The key follows the cached URL. Changing the URL therefore selects a new cache
                // entry instead of reusing the old list.
                return "filmes_2026_" + Integer.toHexString(listaUrl.hashCode());
            }
            // With no cached URL yet, all 2026 loads share this fixed key until one is cached.
            return "filmes_2026_sem_cache";
        }
        if (preferences.isFilmesGitEnabled()) {
            return "filmes_git";
        }
        if (preferences.isFilmesCustomEnabled()) {
            String customUrl = preferences.getFilmesCustomUrl();
            String normalized = customUrl == null ? "" : customUrl.trim();
            // Example: the trimmed URL "abc" has hashCode 96354, which is "17862" in hex, giving
            // the key "filmes_custom_17862".
            return "filmes_custom_" + Integer.toHexString(normalized.hashCode());
        }
        return "filmes_api";
    }

    /**
     * The only key this rejects is "filmes_api", so every source except the API is paged locally.
     */
    private boolean isLocalSource(String sourceKey) {
        return sourceKey.startsWith("filmes_2026")
                || sourceKey.startsWith("filmes_git")
                || sourceKey.startsWith("filmes_custom_");
    }

    /**
     * An empty base is never reused, so a source that yielded no films after filtering is
     * downloaded again each time.
     */
    private boolean canReuseMemoriaLocal(String sourceKey, boolean ocultarAdultos) {
        return !filmesBaseLocal.isEmpty()
                && sourceKey.equals(ultimaFonteLocal)
                && ocultarAdultos == ultimoFiltroAdultoLocal;
    }

    private void applyLocalSourceData(List<Filme> source, String sourceKey, boolean ocultarAdultos, boolean persistCache) {
        // Rebuilds the base from source: adult titles are dropped when the filter is on, and
        // favorite marks are refreshed from storage.
        filmesBaseLocal.clear();
        int removidos = 0;
        for (Filme filme : source) {
            if (ocultarAdultos && AdultContentDetector.isAdultContent(filme.getNome(), filme.getCategoria())) {
                removidos++;
                continue;
            }
            // This sets the flag on the Filme objects from source, including objects read from the
            // cache.
            filme.setFavoritado(storage.isFavorite(filme.getId()));
            filmesBaseLocal.add(filme);
        }

        if (removidos > 0) {
            logCollector.d(TAG, "Filtro +18 removeu " + removidos + " filmes da base local (" + sourceKey + ")");
        }

        // Key and filter are recorded together with the base, which is the trio
        // canReuseMemoriaLocal checks.
        ultimaFonteLocal = sourceKey;
        ultimoFiltroAdultoLocal = ocultarAdultos;
        todosFilmes.clear();
        // The slice step also recomputes totalPaginas and clamps paginaAtual, so atualizarPagina
        // and the log below show the clamped values.
        todosFilmes.addAll(aplicarFiltrosOrdenacaoEPaginacaoLocal(filmesBaseLocal));

        logCollector.d(TAG, "Lista local reaproveitada: origem=" + sourceKey
                + ", base=" + filmesBaseLocal.size()
                + ", pagina=" + paginaAtual + "/" + totalPaginas
                + ", itensPagina=" + todosFilmes.size());

        atualizarPagina();
        aplicarFiltros();

        // Data that came from the cache is not written back; only fresh downloads update it. When
        // the adult filter is on, the copy written is already filtered.
        if (persistCache) {
            // The main thread may clear or refill the base while the worker writes this copy.
            List<Filme> copia = new ArrayList<>(filmesBaseLocal);
            new Thread(() -> {
                try {
                    // Runs on its own thread; a write failure is logged and does not affect the
                    // list on screen.
                    filmesCacheRepository.replaceBySource(sourceKey, copia);
                    logCollector.d(TAG, "Cache local de filmes atualizado: " + sourceKey + " (" + copia.size() + ")");
                } catch (Throwable t) {
                    logCollector.e(TAG, "Erro ao persistir cache local de filmes", t);
                }
            }).start();
        }
    }

    private void carregarCacheLocalAssincrono(String sourceKey, boolean ocultarAdultos) {
        // If the base already holds this source, there is nothing to show from the cache, whatever
        // adult setting it was built with.
        if (!filmesBaseLocal.isEmpty() && sourceKey.equals(ultimaFonteLocal)) {
            return;
        }

        new Thread(() -> {
            try {
                // A missing or empty cache does nothing, and the download started by
                // carregarFilmes fills the screen instead.
                List<Filme> cache = filmesCacheRepository.getBySource(sourceKey);
                if (cache == null || cache.isEmpty()) {
                    return;
                }
                handler.post(() -> {
                    // Checked again on the main thread: if the user switched sources during the
                    // read, this cache no longer matches the screen.
                    String currentSourceKey = getCurrentSourceKey();
                    if (!sourceKey.equals(currentSourceKey)) {
                        return;
                    }
                    // A non-empty base means the fresh download finished first, so the older
                    // cached list is dropped.
                    if (!filmesBaseLocal.isEmpty()) {
                        return;
                    }
                    logCollector.d(TAG, "Renderizando cache local de filmes: " + cache.size() + " (" + sourceKey + ")");
                    // The download still running keeps the loading text up; the cache shows instead.
                    textCarregando.setVisibility(View.GONE);
                    recyclerFilmes.setVisibility(View.VISIBLE);
                    applyLocalSourceData(cache, sourceKey, ocultarAdultos, false);
                });
            } catch (Throwable t) {
                logCollector.e(TAG, "Falha ao ler cache local de filmes", t);
            }
        }).start();
    }

    private void aplicarFiltros() {
        filmesFiltrados.clear();

        // Three views share this method: favorites, history, or the normal page. The adult filter
        // preference is read again each time, so a change shows without reloading.
        if (mostrarFavoritos) {
            // Carregar apenas favoritos do armazenamento local
            List<Filme> favoritos = storage.getFavoriteFilmes();
            // Favorites come entirely from storage and do not depend on which source is loaded.
            boolean ocultarAdultos = preferences.isFilmesAdultFilterEnabled();

            logCollector.d(TAG, "Carregando " + favoritos.size() + " favoritos do armazenamento local");

            // Aplicar filtro +18
            for (Filme filme : favoritos) {
                if (ocultarAdultos && AdultContentDetector.isAdultContent(filme.getNome(), filme.getCategoria())) {
                    logCollector.d(TAG, "Filtrando filme adulto dos favoritos: " + filme.getNome());
                    continue;
                }
                filmesFiltrados.add(filme);
            }

            logCollector.d(TAG, "Favoritos após filtro: " + filmesFiltrados.size());

            // Sem paginação para favoritos (são totalmente locais)
            totalPaginas = 1;
            // Leaving this view goes through carregarFilmes with page 1, which recomputes the real
            // page count.
            paginaAtual = 1;
        } else if (mostrarHistorico) {
            // Exibir histórico local (apenas IDs salvos)
            List<Integer> ids = storage.getHistoricoIds();
            // IDs are shown in the order storage returns them, and each one uses the first film
            // with that ID. An ID not found in the loaded list is skipped, and a repeated ID is
            // shown twice.
            boolean ocultarAdultos = preferences.isFilmesAdultFilterEnabled();
            // A local source's whole base, not only the page on screen; the API gives only the page.
            List<Filme> fonte = getCurrentSourceKey().equals(ultimaFonteLocal) ? filmesBaseLocal : todosFilmes;
            // The lookup scans the list once per stored ID, so its cost grows with both the
            // history size and the list size.
            for (int id : ids) {
                for (Filme f : fonte) {
                    if (f.getId() == id) {
                        if (ocultarAdultos && AdultContentDetector.isAdultContent(f.getNome(), f.getCategoria())) {
                            logCollector.d(TAG, "Filtrando filme adulto do historico: " + f.getNome());
                            break;
                        }
                        filmesFiltrados.add(f);
                        break;
                    }
                }
            }
            // History has no pages; every match is shown on one page.
            totalPaginas = 1;
            paginaAtual = 1;
        } else {
            boolean ocultarAdultos = preferences.isFilmesAdultFilterEnabled();
            // Usar os filmes da página atual
            for (Filme filme : todosFilmes) {
                // Screens the current page again, because API pages are also filtered when loaded
                // and local slices come from a base filtered at build time.
                if (ocultarAdultos && AdultContentDetector.isAdultContent(filme.getNome(), filme.getCategoria())) {
                    continue;
                }
                filmesFiltrados.add(filme);
            }
        }

        // Updates the page label before the adapter receives the new list.
        atualizarPagina();
        adapter.setFilmes(filmesFiltrados);
    }

    /**
     * Returns true for any http line pointing to a known video file or stream manifest.
     */
    private boolean isFilmeOuStreamUrl(String url) {
        if (url == null) return false;
        // Only containment is tested, so "video.mp4?token=1" passes just as "video.mp4" does.
        String lower = url.toLowerCase();
        // Aceitar arquivos de vídeo e streams (.mp4, .mkv, .m3u8, .ts, .mpd, etc)
        return lower.contains(".mp4") || lower.contains(".mkv") || lower.contains(".avi") ||
               lower.contains(".mov") || lower.contains(".wmv") || lower.contains(".flv") ||
               lower.contains(".m3u8") || lower.contains(".ts") || lower.contains(".mpd");
    }

    private boolean ehSerie(String extinfLine, String nome) {
        if (extinfLine == null) return false;
        String lower = extinfLine.toLowerCase(Locale.ROOT);
        // The search starts at group-title, so attributes before it, such as a logo URL, cannot
        // trigger a match.
        int groupIdx = lower.indexOf("group-title");
        String alvo = groupIdx >= 0 ? extinfLine.substring(groupIdx) : extinfLine;
        // Example: `#EXTINF:-1 group-title="Séries",Show S01E02` matches on "S01E02" in the text
        // from group-title onward.
        if (SERIE_PATTERN.matcher(alvo).find()) return true;
        // The name is checked separately because it may come from tvg-name, which can sit before
        // group-title.
        if (nome != null && SERIE_PATTERN.matcher(nome).find()) return true;
        return false;
    }

    private void toggleRecolherBarra() {
        // Independent of barraExpandida: collapsing hides everything, and expanding brings back
        // whatever state the card click left.
        barraRecolhida = !barraRecolhida;
        
        if (barraRecolhida) {
            // Recolher - esconder todos os filtros
            containerFiltros.setVisibility(View.GONE);
            textFiltrosLabel.setVisibility(View.GONE);
            // Reduzir altura do card para apenas a setinha centralizada
            int heightDp = 20;
            // Converts 20 dp to pixels; at density 2.0 the card becomes 40 px tall, leaving room
            // only for the arrow.
            float scale = getResources().getDisplayMetrics().density;
            // The layout params object is changed in place, so requestLayout is needed for the new
            // height to take effect.
            barraFiltros.getLayoutParams().height = (int) (heightDp * scale);
            barraFiltros.requestLayout();
            iconRecolherBarra.setImageResource(R.drawable.ic_arrow_down);
            logCollector.d(TAG, "Barra de filtros recolhida - mais espaço para filmes");
        } else {
            // Expandir - mostrar filtros
            containerFiltros.setVisibility(barraExpandida ? View.VISIBLE : View.GONE);
            // The label is always shown again; the filter container follows barraExpandida.
            textFiltrosLabel.setVisibility(View.VISIBLE);
            // Altura automática
            barraFiltros.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // WRAP_CONTENT lets the card size itself to the filters again.
            barraFiltros.requestLayout();
            iconRecolherBarra.setImageResource(R.drawable.ic_arrow_up);
            logCollector.d(TAG, "Barra de filtros expandida");
        }
    }

    /**
     * Loads the list from the git source on a worker thread and passes the result through the same
     * local-source path as a custom address.
     */
    private void carregarFilmesDoGit() {
        logCollector.d(TAG, "Carregando filmes da lista do Git (com cache)");
        
        textCarregando.setVisibility(View.VISIBLE);
        recyclerFilmes.setVisibility(View.GONE);

        boolean ocultarAdultos = preferences.isFilmesAdultFilterEnabled();
        logCollector.d(TAG, "Ocultar adultos: " + ocultarAdultos);

        new Thread(() -> {
            try {
                // The adult filter is applied inside the parser here and again in
                // applyLocalSourceData.
                List<Filme> filmes = M3U8FilmesParser.buscarFilmes(this, ocultarAdultos);
                
                handler.post(() -> {
                    textCarregando.setVisibility(View.GONE);
                    recyclerFilmes.setVisibility(View.VISIBLE);

                    // An empty result clears the page; an exception instead leaves the previous
                    // list and shows the error.
                    if (filmes.isEmpty()) {
                        logCollector.w(TAG, "Nenhum filme encontrado na lista do Git");
                        Toast.makeText(this, "Nenhum filme encontrado", Toast.LENGTH_SHORT).show();
                        todosFilmes.clear();
                        aplicarFiltros();
                    } else {
                        logCollector.d(TAG, "Filmes do Git carregados: " + filmes.size());
                        
                        // A non-empty result becomes the new local base and is written to the
                        // cache under the "filmes_git" key.
                        applyLocalSourceData(filmes, getCurrentSourceKey(), ocultarAdultos, true);
                    }
                });
            } catch (Exception e) {
                // Runs on the worker, so the toast is posted to the main thread.
                logCollector.e(TAG, "Erro ao carregar filmes do Git", e);
                handler.post(() -> {
                    textCarregando.setVisibility(View.GONE);
                    recyclerFilmes.setVisibility(View.VISIBLE);
                    Toast.makeText(this, "Erro ao carregar lista do Git: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Search, sort and page step for non-API sources. It writes totalPaginas and may change
     * paginaAtual, so callers must refresh the label afterwards.
     */
    private List<Filme> aplicarFiltrosOrdenacaoEPaginacaoLocal(List<Filme> base) {
        List<Filme> filtrados = new ArrayList<>();

        // Matching is a case-insensitive substring test on name and category. A null name or
        // category is matched as "".
        for (Filme filme : base) {
            String nome = filme.getNome() != null ? filme.getNome() : "";
            String categoria = filme.getCategoria() != null ? filme.getCategoria() : "";

            if (!buscaTitulo.isEmpty() && !nome.toLowerCase().contains(buscaTitulo.toLowerCase())) {
                continue;
            }
            if (!buscaCategoria.isEmpty() && !categoria.toLowerCase().contains(buscaCategoria.toLowerCase())) {
                continue;
            }
            // Favorite marks are refreshed on every slice, so a film favorited from another view
            // shows as favorited here.
            filme.setFavoritado(storage.isFavorite(filme.getId()));
            filtrados.add(filme);
        }

        // List.sort is stable, so films with names equal ignoring case keep their base order.
        if (ordenacao.equals("AZ")) {
            filtrados.sort((a, b) -> a.getNome().compareToIgnoreCase(b.getNome()));
        } else {
            filtrados.sort((a, b) -> b.getNome().compareToIgnoreCase(a.getNome()));
        }

        int total = filtrados.size();
        // Ceiling division: 45 films give (45 + 19) / 20 = 3 pages, and 40 films give exactly 2.
        totalPaginas = (total + FILMES_POR_PAGINA - 1) / FILMES_POR_PAGINA;
        if (totalPaginas == 0) {
            totalPaginas = 1;
        }
        // Keeps the page in range after a search shrinks the result. Example: on page 3 a search
        // leaves 25 films, so the page becomes 2.
        if (paginaAtual > totalPaginas) {
            paginaAtual = totalPaginas;
        } else if (paginaAtual < 1) {
            paginaAtual = 1;
        }

        // Example: page 3 of 45 films gives inicio 40 and fim 45, which is the last five films.
        int inicio = (paginaAtual - 1) * FILMES_POR_PAGINA;
        int fim = Math.min(inicio + FILMES_POR_PAGINA, total);

        // With 0 films, totalPaginas is 1 and inicio is 0, so this returns an empty page.
        if (inicio >= total || inicio < 0) {
            return new ArrayList<>();
        }

        // Copies the sublist, so the page does not depend on filtrados after this returns.
        return new ArrayList<>(filtrados.subList(inicio, fim));
    }

    /**
     * Configura listeners de foco para navegação com teclado/controle remoto em TV
     */
    private void setupFocusNavigation() {
        // Draws a blue focus background on the filter and paging controls for remote or keyboard
        // navigation; on losing focus, the background is restored by view type.
        Drawable focusBlue = getDrawable(R.drawable.bg_focus_blue);
        Drawable bgFiltrosNormal = editBuscaTitulo.getBackground(); // Usar background padrão do EditText

        java.util.function.Consumer<View> setNormal = v -> {
            // EditText must be tested before TextView because EditText extends TextView; otherwise
            // the search fields would lose their background.
            if (v instanceof EditText) {
                // A copy each: one drawable shared by several views keeps state for only one of them.
                v.setBackground(bgFiltrosNormal.getConstantState().newDrawable());
            } else if (v instanceof ImageView) {
                // Icons and text buttons return to no background when they lose focus.
                v.setBackground(null);
            } else if (v instanceof TextView) {
                v.setBackground(null);
            } else if (v instanceof MaterialCardView) {
                ((MaterialCardView) v).setCardBackgroundColor(ContextCompat.getColor(this, R.color.agora_preto));
            }
        };

        // One listener is shared by all the controls below; it only swaps backgrounds and does not
        // move focus.
        View.OnFocusChangeListener blueFocusListener = (v, hasFocus) -> {
            if (hasFocus) {
                v.setBackground(focusBlue.getConstantState().newDrawable());
            } else {
                setNormal.accept(v);
            }
        };

        barraFiltros.setOnFocusChangeListener(blueFocusListener);
        iconRecolherBarra.setOnFocusChangeListener(blueFocusListener);
        editBuscaTitulo.setOnFocusChangeListener(blueFocusListener);
        editBuscaCategoria.setOnFocusChangeListener(blueFocusListener);
        iconOrdenacao.setOnFocusChangeListener(blueFocusListener);
        iconFavoritos.setOnFocusChangeListener(blueFocusListener);
        iconHistorico.setOnFocusChangeListener(blueFocusListener);
        btnPaginaAnterior.setOnFocusChangeListener(blueFocusListener);
        btnPaginaProxima.setOnFocusChangeListener(blueFocusListener);
        
        // Navegação para o RecyclerView de filmes
        // Quando o RecyclerView receber foco (pela setinha para baixo), foca no primeiro card
        recyclerFilmes.setFocusable(true);
        // The grid can take focus from a key press, but not from a touch.
        recyclerFilmes.setFocusableInTouchMode(false);
        // When the grid gets focus and has items, focus is passed to a card, so directional keys
        // move between cards rather than stopping on the container.
        recyclerFilmes.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && adapter != null && adapter.getItemCount() > 0) {
                // Posted so the request runs after the current focus change has finished.
                recyclerFilmes.post(() -> {
                    // getChildAt(0) is the first view currently laid out, which after scrolling is
                    // the topmost visible card rather than item 0.
                    View primeiroCard = recyclerFilmes.getChildAt(0);
                    if (primeiroCard != null) {
                        primeiroCard.requestFocus();
                    } else {
                        // Se não houver view visível, rolar para o início
                        recyclerFilmes.getLayoutManager().scrollToPosition(0);
                    }
                });
            }
        });
        
        logCollector.d(TAG, "Navegação por foco configurada para controle TV/teclado");
    }

    /**
     * Yellow marks active favorites, blue marks active history, and white means the mode is off.
     */
    private void atualizarCoresIcones() {
        if (iconFavoritos != null) {
            if (mostrarFavoritos) {
                iconFavoritos.setColorFilter(ContextCompat.getColor(this, R.color.agora_amarelo));
            } else {
                iconFavoritos.setColorFilter(ContextCompat.getColor(this, R.color.agora_branco));
            }
        }
        if (iconHistorico != null) {
            if (mostrarHistorico) {
                iconHistorico.setColorFilter(ContextCompat.getColor(this, R.color.agora_azul));
            } else {
                iconHistorico.setColorFilter(ContextCompat.getColor(this, R.color.agora_branco));
            }
        }
    }

    /**
     * Example label: "2 / 5". The buttons are disabled at the ends, which matches the bounds
     * checks in their click handlers.
     */
    private void atualizarPagina() {
        textPagina.setText(paginaAtual + " / " + totalPaginas);
        btnPaginaAnterior.setEnabled(paginaAtual > 1);
        btnPaginaProxima.setEnabled(paginaAtual < totalPaginas);
    }

    /**
     * A pending debounced search is removed, so it cannot call carregarFilmes after the screen is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (buscaDebounceRunnable != null) {
            handler.removeCallbacks(buscaDebounceRunnable);
            buscaDebounceRunnable = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen directly and consumes the key, so it never reaches the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Voltar para a tela anterior
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Quiet period after the last accepted keystroke before a search reloads.
     */
    private static final long BUSCA_DEBOUNCE_MS = 350L;
    /**
     * Page size for non-API sources only; the API decides its own page size and page count.
     */
    private static final int FILMES_POR_PAGINA = 20;
    /**
     * Holds the last scheduled debounce so it can be cancelled by the next keystroke or by
     * onDestroy.
     */
    private Runnable buscaDebounceRunnable;

    private static final Pattern ATRIBUTO_PATTERN = Pattern.compile("([a-zA-Z0-9\\-]+)=\"([^\"]*)\"");
    /**
     * Finds raw GitHub file links in downloaded page text, stopping at the first quote, angle
     * bracket or whitespace.
     */
    private static final Pattern RAW_GITHUB_PATTERN = Pattern.compile("https://raw\\.githubusercontent\\.com/[^\"'<>\\s]+");

}
