/*
 * Series settings screen with two switches that save to PreferencesManager as soon as they are
 * toggled, plus a card that opens SeriesLogsActivity. Each switch's text shows the ativar or
 * desativar string for its state. This is set once from the stored value and again in each
 * listener. The 2026 switch also colours its subtitle. applyCardFocusToSettings gives the card
 * children of the container a white outline while focused, for key or remote navigation.
 */
package com.lanvadex.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvadex.app.R;
import com.lanvadex.app.data.PreferencesManager;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class SeriesSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_settings);
        applyCardFocusToSettings();

        PreferencesManager prefs = new PreferencesManager(this);

        SwitchMaterial switchSeries2026 = findViewById(R.id.switch_series_2026);
        TextView subtitle2026 = findViewById(R.id.subtitle_series_2026);
        SwitchMaterial switchSeriesAdult = findViewById(R.id.switch_series_adulto);

        // The initial state is applied before the listeners are attached, so these setChecked
        // calls do not write back to the preferences.
        boolean series2026Enabled = prefs.isSeries2026Enabled();
        switchSeries2026.setChecked(series2026Enabled);
        updateSubtitle(subtitle2026, series2026Enabled);
        switchSeries2026.setText(series2026Enabled ? R.string.ativar : R.string.desativar);

        boolean seriesAdultEnabled = prefs.isSeriesAdultFilterEnabled();
        switchSeriesAdult.setChecked(seriesAdultEnabled);
        switchSeriesAdult.setText(seriesAdultEnabled ? R.string.ativar : R.string.desativar);

        switchSeries2026.setOnCheckedChangeListener((buttonView, checked) -> {
            prefs.setSeries2026Enabled(checked);
            updateSubtitle(subtitle2026, checked);
            switchSeries2026.setText(checked ? R.string.ativar : R.string.desativar);
        });

        switchSeriesAdult.setOnCheckedChangeListener((buttonView, checked) -> {
            prefs.setSeriesAdultFilterEnabled(checked);
            switchSeriesAdult.setText(checked ? R.string.ativar : R.string.desativar);
        });

        View cardLogs = findViewById(R.id.card_logs_series);
        // The logs card is optional in the layout, so the click handler is attached only when the
        // view exists.
        if (cardLogs != null) {
            cardLogs.setOnClickListener(v -> {
                performFeedback(v);
                startActivity(new Intent(this, SeriesLogsActivity.class));
            });
        }
    }

    private void updateSubtitle(TextView subtitle, boolean enabled) {
        subtitle.setText(enabled ? R.string.ativar : R.string.desativar);
        // Green when enabled, blue when disabled.
        subtitle.setTextColor(
                ContextCompat.getColor(this, enabled ? R.color.agora_verde : R.color.agora_azul)
        );
    }

    private void applyCardFocusToSettings() {
        ViewGroup container = findViewById(R.id.settings_container_series);
        if (container == null) {
            return;
        }

        // Converts 3 dp to pixels; for example, a density of 2.0 gives a 6 px stroke.
        final int focusStroke = (int) (3 * getResources().getDisplayMetrics().density);
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (v instanceof MaterialCardView) {
                MaterialCardView card = (MaterialCardView) v;
                card.setStrokeWidth(hasFocus ? focusStroke : 0);
                card.setStrokeColor(hasFocus ? Color.WHITE : Color.TRANSPARENT);
            }
        };

        // Only direct children of the container are visited, so cards nested deeper get no focus
        // outline.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof MaterialCardView) {
                // Made focusable so a D-pad or remote can move focus onto each card and trigger
                // the listener.
                child.setFocusable(true);
                child.setOnFocusChangeListener(focusListener);
            }
        }
    }
}
