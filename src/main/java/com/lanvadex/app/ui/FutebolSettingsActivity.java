/*
 * Shows the football settings screen. It reads the saved on/off state of the SportSRC API option
 * from PreferencesManager and shows it on a switch and a subtitle. Every toggle of the switch is
 * written straight back to preferences. A logs card opens FutebolLogsActivity, and each
 * MaterialCardView directly inside the settings container gets a white stroke while it has focus.
 */
package com.lanvadex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.PreferencesManager;
import com.lanvadex.app.util.AppLogCollector;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class FutebolSettingsActivity extends BaseActivity {

    private static final String TAG = "FutebolSettingsActivity";
    private AppLogCollector logCollector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_futebol_settings);

        logCollector = AppLogCollector.get();
        logCollector.d(TAG, "Tela de configuracao do futebol aberta");
        // This must run after setContentView, because it looks the container up in the inflated
        // layout.
        applyCardFocusToSettings();

        PreferencesManager prefs = new PreferencesManager(this);
        SwitchMaterial switchSportSrc = findViewById(R.id.switch_futebol_api_sportsrc);
        TextView subtitleSportSrc = findViewById(R.id.subtitle_futebol_api_sportsrc);

        boolean savedSportSrc = prefs.isFutebolApiSportSrcEnabled();
        // The saved state is applied before the listener is attached below, so restoring it
        // neither writes to preferences again nor logs a toggle.
        switchSportSrc.setChecked(savedSportSrc);
        switchSportSrc.setText(savedSportSrc ? R.string.ativar : R.string.desativar);
        updateSubtitle(subtitleSportSrc, savedSportSrc);

        switchSportSrc.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The new value is saved at once, with no separate save step; the switch label and
            // subtitle then follow the same boolean.
            prefs.setFutebolApiSportSrcEnabled(isChecked);
            switchSportSrc.setText(isChecked ? R.string.ativar : R.string.desativar);
            updateSubtitle(subtitleSportSrc, isChecked);
            logCollector.d(TAG, "API SporteRSC " + (isChecked ? "ativada" : "desativada"));
        });

        View cardLogs = findViewById(R.id.card_logs_futebol);
        cardLogs.setOnClickListener(v -> {
            performFeedback(v);
            logCollector.d(TAG, "Abrindo tela de logs do futebol");
            startActivity(new Intent(this, FutebolLogsActivity.class));
        });
    }

    private void updateSubtitle(TextView subtitle, boolean enabled) {
        // This uses the same strings as the switch label, in green when enabled and blue when
        // disabled.
        subtitle.setText(enabled ? R.string.ativar : R.string.desativar);
        subtitle.setTextColor(getColor(enabled ? R.color.agora_verde : R.color.agora_azul));
    }

    // Highlights the focused settings card with a white stroke (TV / D-pad navigation).
    private void applyCardFocusToSettings() {
        ViewGroup container = findViewById(R.id.settings_container_futebol);
        // If the layout lacks the container, focus highlighting is skipped and the screen still
        // works.
        if (container == null) {
            return;
        }
        // This converts 3dp to whole pixels, truncating; for example, density 2.0 gives 6px and
        // density 1.5 gives 4px (4.5 truncated).
        final int strokePx = (int) (3 * getResources().getDisplayMetrics().density);
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (v instanceof MaterialCardView) {
                MaterialCardView card = (MaterialCardView) v;
                card.setStrokeWidth(hasFocus ? strokePx : 0);
                card.setStrokeColor(hasFocus ? android.graphics.Color.WHITE : android.graphics.Color.TRANSPARENT);
            }
        };
        // Only direct children are scanned, so a card nested deeper gets neither focusability nor
        // the stroke listener.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof MaterialCardView) {
                child.setFocusable(true);
                child.setOnFocusChangeListener(focusListener);
            }
        }
    }
}
