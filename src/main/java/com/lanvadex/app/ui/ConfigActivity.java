/*
 * Shows four cards that each open the settings screen for one list type: live, movies, football
 * and series. Every card is made focusable and shares one focus listener that draws a white border
 * while focused and removes it when focus leaves. A click runs performFeedback and then starts the
 * matching activity without finishing this one.
 */
package com.lanvadex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanvadex.app.R;

/**
 * Configuração: submenu por tipo de lista (Ao Vivo, Filmes, Futebol, Séries).
 */
public class ConfigActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        float density = getResources().getDisplayMetrics().density;
        // 3 dp in pixels, truncated by the cast: density 2.75 gives 8.25, so 8 px.
        final int strokePx = (int) (3 * density);
        // Width 0 and a transparent color together hide the border when the card loses focus.
        android.view.View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (v instanceof com.google.android.material.card.MaterialCardView) {
                com.google.android.material.card.MaterialCardView card = (com.google.android.material.card.MaterialCardView) v;
                card.setStrokeWidth(hasFocus ? strokePx : 0);
                card.setStrokeColor(hasFocus ? android.graphics.Color.WHITE : android.graphics.Color.TRANSPARENT);
            }
        };

        View cardListaAoVivo = findViewById(R.id.card_lista_ao_vivo);
        // Focusable so key navigation can select the card and trigger the border; the same three
        // steps repeat for each of the four cards.
        cardListaAoVivo.setFocusable(true);
        cardListaAoVivo.setOnFocusChangeListener(focusListener);
        cardListaAoVivo.setOnClickListener(v -> {
            performFeedback(v);
            startActivity(new Intent(this, ChannelSettingsActivity.class));
        });

        View cardListaFilmes = findViewById(R.id.card_lista_filmes);
        cardListaFilmes.setFocusable(true);
        cardListaFilmes.setOnFocusChangeListener(focusListener);
        cardListaFilmes.setOnClickListener(v -> {
            performFeedback(v);
            startActivity(new Intent(this, FilmesSettingsActivity.class));
        });

        View cardListaFutebol = findViewById(R.id.card_lista_futebol);
        cardListaFutebol.setFocusable(true);
        cardListaFutebol.setOnFocusChangeListener(focusListener);
        cardListaFutebol.setOnClickListener(v -> {
            performFeedback(v);
            startActivity(new Intent(this, FutebolSettingsActivity.class));
        });

        View cardListaSeries = findViewById(R.id.card_lista_series);
        cardListaSeries.setFocusable(true);
        cardListaSeries.setOnFocusChangeListener(focusListener);
        cardListaSeries.setOnClickListener(v -> {
            performFeedback(v);
            startActivity(new Intent(this, SeriesSettingsActivity.class));
        });
    }
}
