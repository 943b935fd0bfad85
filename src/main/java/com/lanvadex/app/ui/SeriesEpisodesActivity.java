/*
 * Shows the episodes of one series passed in through the launching Intent, lets the user search
 * them and mark them watched, and opens a chosen episode in FilmePlayerActivity. onCreate reads
 * the extras and loads each episode's watched flag from SeriesEpisodesStorage, then builds the
 * views and the list, and runs a first filter pass. Typing in the search box updates busca and
 * schedules aplicarFiltros after a 250 ms pause on a main-thread Handler, which onDestroy clears.
 * The header line counts the episodes currently shown and the watched episodes in the whole
 * series.
 */
package com.lanvadex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.SerieEpisode;
import com.lanvadex.app.data.SeriesEpisodesStorage;
import com.lanvadex.app.ui.adapters.SerieEpisodeAdapter;
import com.lanvadex.app.util.AppLogCollector;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SeriesEpisodesActivity extends BaseActivity {

    private static final String TAG = "SeriesEpisodesActivity";

    private AppLogCollector logCollector;
    private SeriesEpisodesStorage episodesStorage;

    private RecyclerView recyclerEpisodes;
    private EditText editBuscaEpisodio;
    private TextView textTituloSerie;
    private TextView textMetaSerie;
    private ImageView imageSerieHeader;
    private SerieEpisodeAdapter adapter;

    /**
     * Bound to the main looper so the debounced filter runs on the UI thread, where the adapter
     * and views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable debounceRunnable;
    /**
     * Full, unfiltered episode list. Filtering copies subsets out of it, and the watched count
     * always scans this list rather than the shown subset.
     */
    private final List<SerieEpisode> todosEpisodios = new ArrayList<>();

    /**
     * Current search term: either empty or at least two characters long after trimming.
     */
    private String busca = "";
    private String serieNome = "";
    private String serieCategoria = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_episodes);

        logCollector = AppLogCollector.get();
        episodesStorage = new SeriesEpisodesStorage(this);
        // Order matters: initViews needs the episode count from the extras, and aplicarFiltros
        // needs the adapter created in setupRecycler.
        recuperarExtras();
        initViews();
        setupRecycler();
        aplicarFiltros();

        logCollector.d(TAG, "Tela de episodios aberta para serie: " + serieNome + " | total=" + todosEpisodios.size());
    }

    private void recuperarExtras() {
        serieNome = safe(getIntent().getStringExtra("serie_nome"));
        serieCategoria = safe(getIntent().getStringExtra("serie_categoria"));

        //noinspection unchecked
        ArrayList<SerieEpisode> episodios = (ArrayList<SerieEpisode>) getIntent().getSerializableExtra("serie_episodios");
        // If the extra is missing, the list stays empty. Otherwise each episode's watched flag is
        // read from storage using the series name together with the episode.
        if (episodios != null) {
            todosEpisodios.addAll(episodios);
            for (SerieEpisode episode : todosEpisodios) {
                episode.setAssistido(episodesStorage.isWatched(serieNome, episode));
            }
        }
    }

    private void initViews() {
        recyclerEpisodes = findViewById(R.id.recycler_episodes);
        editBuscaEpisodio = findViewById(R.id.edit_busca_episodio);
        textTituloSerie = findViewById(R.id.text_serie_titulo_header);
        textMetaSerie = findViewById(R.id.text_serie_meta_header);
        imageSerieHeader = findViewById(R.id.image_serie_header);

        View btnBack = findViewById(R.id.btn_back_series_episodes);
        textTituloSerie.setText(serieNome);
        // Temporary text with the total count only; aplicarFiltros replaces it right after
        // onCreate with the shown and watched counts.
        textMetaSerie.setText(serieCategoria + " • " + todosEpisodios.size() + " episódios");

        String logoUrl = getIntent().getStringExtra("serie_logo");
        // A missing or blank logo URL goes straight to the series icon, which Glide also shows
        // while loading and on error.
        if (logoUrl != null && !logoUrl.trim().isEmpty()) {
            Glide.with(this)
                    .load(logoUrl)
                    .placeholder(R.drawable.ic_series)
                    .error(R.drawable.ic_series)
                    .centerCrop()
                    .into(imageSerieHeader);
        } else {
            imageSerieHeader.setImageResource(R.drawable.ic_series);
        }

        btnBack.setOnClickListener(v -> {
            performFeedback(v);
            finish();
        });

        editBuscaEpisodio.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String entrada = s.toString().trim();
                // A single character never filters. For example, typing "a" into an empty box
                // returns without scheduling anything, "ab" filters by "ab", and deleting back to
                // "a" clears busca so the full list returns.
                if (entrada.length() == 0 || entrada.length() >= 2) {
                    busca = entrada;
                } else if (!busca.isEmpty()) {
                    busca = "";
                } else {
                    return;
                }
                debounceFiltros();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    private void setupRecycler() {
        recyclerEpisodes.setLayoutManager(new LinearLayoutManager(this));
        recyclerEpisodes.setHasFixedSize(true);

        adapter = new SerieEpisodeAdapter();
        adapter.setOnEpisodeClickListener(this::abrirEpisodioNoPlayer);
        // Persists the new state, then refreshes the header with the adapter's current item count
        // so the active search is still reflected.
        adapter.setOnEpisodeFlagToggleListener((episode, watched) -> {
            episodesStorage.setWatched(serieNome, episode, watched);
            logCollector.d(TAG, "Episodio " + (watched ? "marcado como assistido" : "desmarcado") + ": " + episode.getNomeExibicao());
            atualizarMetaSerie(adapter.getItemCount());
        });
        recyclerEpisodes.setAdapter(adapter);
    }

    private void abrirEpisodioNoPlayer(SerieEpisode episode) {
        performFeedback(recyclerEpisodes);
        logCollector.d(TAG, "Episodio selecionado: " + episode.getNomeExibicao() + " | url=" + safe(episode.getUrl()));
        Intent intent = new Intent(this, FilmePlayerActivity.class);
        // The id is derived from the series name and episode URL, so the same episode yields the
        // same id each time it is opened.
        intent.putExtra("filme_id", Math.abs((safe(serieNome) + "_" + safe(episode.getUrl())).hashCode()));
        intent.putExtra("filme_nome", serieNome + " - " + episode.getNomeExibicao());
        intent.putExtra("filme_url", episode.getUrl());
        intent.putExtra("filme_categoria", episode.getCategoria());
        startActivity(intent);
    }

    private void debounceFiltros() {
        // Cancelling the pending run first means only the last change within 250 ms triggers a
        // filter pass.
        if (debounceRunnable != null) {
            handler.removeCallbacks(debounceRunnable);
        }
        debounceRunnable = this::aplicarFiltros;
        handler.postDelayed(debounceRunnable, 250);
    }

    private void aplicarFiltros() {
        List<SerieEpisode> filtrados = new ArrayList<>();
        // Locale.ROOT keeps lowercasing independent of the device language.
        String filtro = busca.toLowerCase(Locale.ROOT);
        for (SerieEpisode episode : todosEpisodios) {
            String nome = safe(episode.getNomeExibicao()).toLowerCase(Locale.ROOT);
            // Builds a code such as "s01 e05" for season 1, episode 5. A search for "s01" then
            // matches all of season 1. The space is part of the code, so a term spanning both
            // parts must include it.
            String code = "s" + twoDigits(episode.getTemporada()) + " e" + twoDigits(episode.getEpisodio());
            if (filtro.isEmpty() || nome.contains(filtro) || code.contains(filtro)) {
                filtrados.add(episode);
            }
        }
        adapter.setEpisodes(filtrados);
        atualizarMetaSerie(filtrados.size());
    }

    private void atualizarMetaSerie(int exibidos) {
        int assistidos = 0;
        for (SerieEpisode episode : todosEpisodios) {
            if (episode.isAssistido()) assistidos++;
        }
        textMetaSerie.setText(serieCategoria + " • " + exibidos + " episódios • " + assistidos + " assistidos");
    }

    /**
     * Zero or negative values give "00", 7 gives "07", and 12 or 123 are returned as they are.
     */
    private String twoDigits(int value) {
        if (value <= 0) {
            return "00";
        }
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    @Override
    protected void onDestroy() {
        // Drops a pending filter run so it does not touch the views after the activity is
        // destroyed.
        if (debounceRunnable != null) {
            handler.removeCallbacks(debounceRunnable);
            debounceRunnable = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes this screen directly instead of passing the event on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
