/*
 * Shows a paged, searchable grid of series. onCreate wires the views and starts carregarSeries,
 * which fetches the list on a background thread, marks favorites from SeriesStorage and posts the
 * result into todasSeries on the main thread. aplicarFiltros then rebuilds the visible page from
 * that master list, using shared state: the two search strings, ordenacao, mostrarFavoritos,
 * paginaAtual and totalPaginas. Text searches reach aplicarFiltros through a 350 ms debounce on
 * the main-thread handler, while the sort, favorites and page controls call it at once. onResume
 * reloads everything when the ListingsCacheState generation has changed since the last load.
 */
package com.lanvadex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.AdultContentDetector;
import com.lanvadex.app.data.ListingsCacheState;
import com.lanvadex.app.data.PreferencesManager;
import com.lanvadex.app.data.Serie;
import com.lanvadex.app.data.SeriesRepository;
import com.lanvadex.app.data.SeriesStorage;
import com.lanvadex.app.ui.adapters.SerieAdapter;
import com.lanvadex.app.util.AppLogCollector;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SeriesActivity extends BaseActivity {
    private static final String TAG = "SeriesActivity";
    /**
     * Page size used by aplicarFiltros: with 45 filtered series there are 3 pages, and the last
     * one holds 5.
     */
    private static final int SERIES_POR_PAGINA = 20;
    /**
     * Wait after the last qualifying keystroke before filtering; each new qualifying keystroke
     * restarts the wait.
     */
    private static final long BUSCA_DEBOUNCE_MS = 350;

    private RecyclerView recyclerSeries;
    private View barraFiltros;
    private View containerFiltros;
    private ImageView iconRecolherBarra;
    private TextView textFiltrosLabel;
    private EditText editBuscaTitulo;
    private EditText editBuscaCategoria;
    private View iconOrdenacao;
    private ImageView iconFavoritos;
    private TextView textPagina;
    private View btnPaginaAnterior;
    private View btnPaginaProxima;
    private ImageView logoWatermark;
    private TextView textCarregando;

    private SerieAdapter adapter;
    private PreferencesManager preferences;
    private AppLogCollector logCollector;
    private SeriesStorage seriesStorage;
    /**
     * Bound to the main looper, so the posted load results and the debounced filter runs both
     * execute on the UI thread, where views may be touched.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One-based; aplicarFiltros clamps it into 1..totalPaginas, and totalPaginas is never below 1
     * after a filter run.
     */
    private int paginaAtual = 1;
    private int totalPaginas = 1;
    /**
     * Only ever "AZ" or "ZA"; the sort icon flips between the two.
     */
    private String ordenacao = "AZ";
    /**
     * Trimmed search text; empty means no title filter. Only an empty value or one of at least 3
     * characters is stored.
     */
    private String buscaTitulo = "";
    private String buscaCategoria = "";
    private boolean mostrarFavoritos = false;
    /**
     * Tapping the bar toggles only the filter container, while barraRecolhida shrinks the whole
     * bar. Restoring from the collapsed state honours barraExpandida.
     */
    private boolean barraExpandida = true;
    private boolean barraRecolhida = false;

    /**
     * Master list, replaced in full by each load. aplicarFiltros only reads it and builds a new
     * list for every run.
     */
    private final List<Serie> todasSeries = new ArrayList<>();
    private Runnable buscaDebounceRunnable;
    /**
     * Cache generation the current list was loaded for; onResume compares it with
     * ListingsCacheState.current().
     */
    private long listingsCacheGeneration;

    {
        // Captured at construction, before onCreate loads, so the onResume that follows the first
        // load finds the same generation and does not load twice.
        listingsCacheGeneration = ListingsCacheState.current();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);
        preferences = new PreferencesManager(this);
        seriesStorage = new SeriesStorage(this);
        logCollector = AppLogCollector.get();
        logCollector.d(TAG, "=== Tela de Series aberta ===");
        initViews();
        setupRecyclerView();
        setupFocusNavigation();
        carregarSeries();
    }

    @Override
    protected void onResume() {
        super.onResume();
        long generation = ListingsCacheState.current();
        if (generation != listingsCacheGeneration) {
            logCollector.d(TAG,
                "Cache de listagens invalidado (gen " + listingsCacheGeneration
                    + " -> " + generation + "). Recarregando.");
            listingsCacheGeneration = generation;
            todasSeries.clear();
            // Back to page 1 because the reloaded listing may have a different size.
            paginaAtual = 1;
            carregarSeries();
        }
    }

    private void initViews() {
        recyclerSeries = findViewById(R.id.recycler_series);
        barraFiltros = findViewById(R.id.barra_filtros_series);
        containerFiltros = findViewById(R.id.container_filtros_series);
        iconRecolherBarra = findViewById(R.id.icon_recolher_barra_series);
        textFiltrosLabel = findViewById(R.id.text_filtros_label_series);
        editBuscaTitulo = findViewById(R.id.edit_busca_titulo_series);
        editBuscaCategoria = findViewById(R.id.edit_busca_categoria_series);
        iconOrdenacao = findViewById(R.id.icon_ordenacao_series);
        iconFavoritos = findViewById(R.id.icon_favoritos_series);
        textPagina = findViewById(R.id.text_pagina_series);
        btnPaginaAnterior = findViewById(R.id.btn_pagina_anterior_series);
        btnPaginaProxima = findViewById(R.id.btn_pagina_proxima_series);
        logoWatermark = findViewById(R.id.logo_watermark_series);
        textCarregando = findViewById(R.id.text_carregando_series);

        Glide.with(this)
            .load(R.drawable.agora_ja_logo2)
            .into(logoWatermark);

        barraFiltros.setOnClickListener(v -> {
            barraExpandida = !barraExpandida;
            containerFiltros.setVisibility(barraExpandida ? View.VISIBLE : View.GONE);
        });

        iconRecolherBarra.setOnClickListener(v -> {
            performFeedback(v);
            toggleRecolherBarra();
        });

        editBuscaTitulo.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A title filter applies only with 0 or at least 3 trimmed characters. With 1 or 2
                // characters, an active filter is cleared once: deleting down from "abc" to "ab"
                // shows everything. Later 1–2 character edits do nothing, since buscaTitulo is
                // already empty.
                String busca = s.toString().trim();
                if (busca.length() == 0 || busca.length() >= 3) {
                    buscaTitulo = busca;
                    paginaAtual = 1;
                    agendarAplicacaoFiltros();
                } else if (!buscaTitulo.isEmpty()) {
                    buscaTitulo = "";
                    paginaAtual = 1;
                    agendarAplicacaoFiltros();
                }
            }
            @Override
            public void afterTextChanged(android.text.Editable s) {}
        });

        editBuscaCategoria.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same 0-or-at-least-3 rule as the title search, applied to the category filter.
                String busca = s.toString().trim();
                if (busca.length() == 0 || busca.length() >= 3) {
                    buscaCategoria = busca;
                    paginaAtual = 1;
                    agendarAplicacaoFiltros();
                } else if (!buscaCategoria.isEmpty()) {
                    buscaCategoria = "";
                    paginaAtual = 1;
                    agendarAplicacaoFiltros();
                }
            }
            @Override
            public void afterTextChanged(android.text.Editable s) {}
        });

        iconOrdenacao.setOnClickListener(v -> {
            performFeedback(v);
            // Flips the sort order and refilters at once, without the debounce, starting again
            // from page 1.
            ordenacao = ordenacao.equals("AZ") ? "ZA" : "AZ";
            paginaAtual = 1;
            aplicarFiltros();
        });

        // The favorites icon is null-checked. If it is absent, mostrarFavoritos stays false and
        // the favorites filter never applies.
        if (iconFavoritos != null) {
            iconFavoritos.setOnClickListener(v -> {
                performFeedback(v);
                mostrarFavoritos = !mostrarFavoritos;
                atualizarCorFavoritos();
                paginaAtual = 1;
                aplicarFiltros();
            });
        }

        btnPaginaAnterior.setOnClickListener(v -> {
            // The bounds are checked here as well, although atualizarPagina already disables each
            // button at its edge.
            if (paginaAtual > 1) {
                paginaAtual--;
                aplicarFiltros();
            }
        });
        btnPaginaProxima.setOnClickListener(v -> {
            if (paginaAtual < totalPaginas) {
                paginaAtual++;
                aplicarFiltros();
            }
        });

        atualizarCorFavoritos();
    }

    private void setupRecyclerView() {
        // Column count is chosen once at setup: 5 in landscape, 2 in portrait.
        int colunas = getResources().getConfiguration().orientation
            == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? 5 : 2;
        recyclerSeries.setLayoutManager(new GridLayoutManager(this, colunas));
        recyclerSeries.setHasFixedSize(true);
        recyclerSeries.setItemViewCacheSize(30);
        recyclerSeries.setDrawingCacheEnabled(true);
        recyclerSeries.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerSeries.setNestedScrollingEnabled(false);

        adapter = new SerieAdapter();
        // Opens the episodes screen with the series name, category, logo and episode list. The
        // episodes are copied into an ArrayList, so they go into the Intent as a Serializable
        // extra.
        adapter.setOnSerieClickListener(serie -> {
            performFeedback(recyclerSeries);
            logCollector.d(TAG, "Serie selecionada: " + safe(serie.getNome()) + " | eps=" + serie.getEpisodios().size());
            Intent intent = new Intent(SeriesActivity.this, SeriesEpisodesActivity.class);
            intent.putExtra("serie_nome", serie.getNome());
            intent.putExtra("serie_categoria", serie.getCategoria());
            intent.putExtra("serie_logo", serie.getLogoUrl());
            intent.putExtra("serie_episodios", new ArrayList<>(serie.getEpisodios()));
            startActivity(intent);
        });
        // Favorites are stored by series name. The grid is refiltered only while the favorites
        // view is on, so a series taken out of favorites can drop off that page.
        adapter.setOnSerieFavoriteListener((serie, favoritar) -> {
            if (favoritar) {
                seriesStorage.addFavorite(serie.getNome());
            } else {
                seriesStorage.removeFavorite(serie.getNome());
            }
            logCollector.d(TAG, "Serie " + (favoritar ? "favoritada" : "desfavoritada") + ": " + safe(serie.getNome()));
            if (mostrarFavoritos) {
                aplicarFiltros();
            }
        });
        recyclerSeries.setAdapter(adapter);
    }

    private void carregarSeries() {
        // With the list disabled, nothing is fetched. The master list is emptied and filtered, so
        // the grid shows an empty page and "1 / 1".
        if (!preferences.isSeries2026Enabled()) {
            logCollector.w(TAG, "Lista de series 2026 desativada nas configuracoes");
            Toast.makeText(this, R.string.series_lista_desativada_msg, Toast.LENGTH_LONG).show();
            todasSeries.clear();
            aplicarFiltros();
            return;
        }

        // The loading text replaces the grid until the posted result arrives.
        textCarregando.setVisibility(View.VISIBLE);
        recyclerSeries.setVisibility(View.GONE);

        // The adult setting is read on the main thread before the worker starts. aplicarFiltros
        // reads it again, so turning it on later still hides adult series.
        boolean ocultarAdultos = preferences.isSeriesAdultFilterEnabled();
        logCollector.d(TAG, "Carregando series 2026. ocultarAdultos=" + ocultarAdultos);
        new Thread(() -> {
            // The repository call runs off the main thread. Its result reaches the views only
            // through handler.post.
            List<Serie> resultado = SeriesRepository.buscarSeries2026(this, ocultarAdultos);
            handler.post(() -> {
                // Left with Back while loading: the closed screen gets no update nor toast.
                if (isFinishing() || isDestroyed()) return;
                textCarregando.setVisibility(View.GONE);
                recyclerSeries.setVisibility(View.VISIBLE);
                todasSeries.clear();
                for (Serie serie : resultado) {
                    // Favorite flags are set from storage, by name, before the list is published,
                    // so the favorites filter sees them.
                    serie.setFavoritada(seriesStorage.isFavorite(serie.getNome()));
                }
                todasSeries.addAll(resultado);
                aplicarFiltros();
                if (resultado.isEmpty()) {
                    logCollector.w(TAG, "Nenhuma serie encontrada na fonte 2026");
                    // An empty result shows the repository's last error if it is non-blank, and a
                    // generic "none found" message otherwise.
                    String errorMsg = SeriesRepository.getUltimoErroBusca();
                    if (errorMsg != null && !errorMsg.trim().isEmpty()) {
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.series_nenhuma_encontrada, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    logCollector.d(TAG, "Series carregadas com sucesso: " + resultado.size());
                }
            });
        }).start();
    }

    private void aplicarFiltros() {
        // Filters run in this order: adult content, title substring, category substring,
        // favorites. Matching is case-insensitive in Locale.ROOT, and a null name or category
        // counts as empty.
        List<Serie> filtradas = new ArrayList<>();
        String tituloBusca = buscaTitulo.toLowerCase(Locale.ROOT);
        String categoriaBusca = buscaCategoria.toLowerCase(Locale.ROOT);
        boolean ocultarAdultos = preferences.isSeriesAdultFilterEnabled();

        for (Serie serie : todasSeries) {
            if (ocultarAdultos && AdultContentDetector.isAdultContent(serie.getNome(), serie.getCategoria())) {
                logCollector.d(TAG, "Filtrando serie adulta da listagem/favoritos: " + safe(serie.getNome()));
                continue;
            }
            if (!tituloBusca.isEmpty() &&
                !(serie.getNome() != null ? serie.getNome() : "").toLowerCase(Locale.ROOT).contains(tituloBusca)) {
                continue;
            }
            if (!categoriaBusca.isEmpty() &&
                !(serie.getCategoria() != null ? serie.getCategoria() : "").toLowerCase(Locale.ROOT).contains(categoriaBusca)) {
                continue;
            }
            if (mostrarFavoritos && !serie.isFavoritada()) {
                continue;
            }
            filtradas.add(serie);
        }

        // Null names sort as "", so they come first in AZ and last in ZA.
        Collections.sort(filtradas, (a, b) -> {
            if ("AZ".equals(ordenacao)) {
                return safe(a.getNome()).compareToIgnoreCase(safe(b.getNome()));
            }
            return safe(b.getNome()).compareToIgnoreCase(safe(a.getNome()));
        });

        int total = filtradas.size();
        // Ceiling division: 41 series give (41+19)/20 = 3 pages. Zero series give 0, which is
        // raised to 1.
        totalPaginas = (total + SERIES_POR_PAGINA - 1) / SERIES_POR_PAGINA;
        if (totalPaginas <= 0) {
            totalPaginas = 1;
        }
        // Keeps the page valid when a filter shrinks the result: page 3 with 25 series left (2
        // pages) becomes page 2.
        if (paginaAtual > totalPaginas) {
            paginaAtual = totalPaginas;
        }
        if (paginaAtual < 1) {
            paginaAtual = 1;
        }

        // Page 2 with 25 series gives inicio 20 and fim min(40, 25) = 25.
        int inicio = (paginaAtual - 1) * SERIES_POR_PAGINA;
        int fim = Math.min(inicio + SERIES_POR_PAGINA, total);

        // With no matches, inicio is 0, which is not below total 0, so an empty list is passed. A
        // subList is a view of filtradas, which is a new local list on every call.
        List<Serie> pagina = (inicio >= 0 && inicio < total)
            ? filtradas.subList(inicio, fim)
            : new ArrayList<>();

        // The page label and button states are refreshed before the adapter receives the new page.
        atualizarPagina();
        adapter.setSeries(pagina);
    }

    private void agendarAplicacaoFiltros() {
        // Cancelling the pending run restarts the delay. Typing "abc" and then "abcd" within 350
        // ms triggers a single filter run.
        if (buscaDebounceRunnable != null) {
            handler.removeCallbacks(buscaDebounceRunnable);
        }
        buscaDebounceRunnable = this::aplicarFiltros;
        handler.postDelayed(buscaDebounceRunnable, BUSCA_DEBOUNCE_MS);
    }

    /**
     * Collapsing hides the label and the container and shrinks the bar to a 20 dp strip. Expanding
     * restores WRAP_CONTENT height and shows the container only if barraExpandida is true.
     */
    private void toggleRecolherBarra() {
        barraRecolhida = !barraRecolhida;
        if (barraRecolhida) {
            containerFiltros.setVisibility(View.GONE);
            textFiltrosLabel.setVisibility(View.GONE);
            // 20 dp in pixels: at density 2.0 the bar becomes 40 px high.
            barraFiltros.getLayoutParams().height = (int) (20 * getResources().getDisplayMetrics().density);
            barraFiltros.requestLayout();
            iconRecolherBarra.setImageResource(R.drawable.ic_arrow_down);
        } else {
            containerFiltros.setVisibility(barraExpandida ? View.VISIBLE : View.GONE);
            textFiltrosLabel.setVisibility(View.VISIBLE);
            barraFiltros.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            barraFiltros.requestLayout();
            iconRecolherBarra.setImageResource(R.drawable.ic_arrow_up);
        }
    }

    private void setupFocusNavigation() {
        android.graphics.drawable.Drawable focusDrawable = getDrawable(R.drawable.bg_focus_blue);
        // The title field's original background is captured before any focus change replaces it.
        // It is restored on blur for both search fields.
        android.graphics.drawable.Drawable defaultEditText = editBuscaTitulo.getBackground();

        // Each view gets its own copy: one drawable shared by several views draws and keeps state
        // for only one of them.
        View.OnFocusChangeListener listener = (v, hasFocus) -> {
            if (hasFocus) {
                v.setBackground(focusDrawable.getConstantState().newDrawable());
            } else {
                if (v instanceof EditText) {
                    v.setBackground(defaultEditText.getConstantState().newDrawable());
                } else {
                    // Views other than EditText lose their background completely when focus leaves
                    // them.
                    v.setBackground(null);
                }
            }
        };

        barraFiltros.setOnFocusChangeListener(listener);
        iconRecolherBarra.setOnFocusChangeListener(listener);
        editBuscaTitulo.setOnFocusChangeListener(listener);
        editBuscaCategoria.setOnFocusChangeListener(listener);
        iconOrdenacao.setOnFocusChangeListener(listener);
        if (iconFavoritos != null) {
            iconFavoritos.setOnFocusChangeListener(listener);
        }
        btnPaginaAnterior.setOnFocusChangeListener(listener);
        btnPaginaProxima.setOnFocusChangeListener(listener);

        // Focusable by D-pad but not by touch. When the grid gains focus, focus passes to its
        // first laid-out child after layout via post. If no child exists yet, the grid scrolls to
        // position 0 instead.
        recyclerSeries.setFocusable(true);
        recyclerSeries.setFocusableInTouchMode(false);
        recyclerSeries.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && adapter != null && adapter.getItemCount() > 0) {
                recyclerSeries.post(() -> {
                    View childView = recyclerSeries.getChildAt(0);
                    if (childView != null) {
                        childView.requestFocus();
                    } else if (recyclerSeries.getLayoutManager() != null) {
                        recyclerSeries.getLayoutManager().scrollToPosition(0);
                    }
                });
            }
        });
    }

    private void atualizarPagina() {
        // Shown as "current / total", for example "2 / 3".
        textPagina.setText(paginaAtual + " / " + totalPaginas);
        btnPaginaAnterior.setEnabled(paginaAtual > 1);
        btnPaginaProxima.setEnabled(paginaAtual < totalPaginas);
    }

    private void atualizarCorFavoritos() {
        if (iconFavoritos == null) {
            return;
        }
        if (mostrarFavoritos) {
            iconFavoritos.setColorFilter(getColor(R.color.agora_amarelo));
        } else {
            iconFavoritos.setColorFilter(getColor(R.color.agora_branco));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending debounced filter so aplicarFiltros does not run after the screen is
        // destroyed.
        if (buscaDebounceRunnable != null) {
            handler.removeCallbacks(buscaDebounceRunnable);
            buscaDebounceRunnable = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back finishes the screen directly and consumes the key event.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps null to "" for log messages and the name comparisons in the sort.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }
}
