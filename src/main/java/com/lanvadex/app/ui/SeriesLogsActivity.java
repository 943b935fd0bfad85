/*
 * Shows the shared in-app log narrowed to lines about the series screens, the series repository,
 * the player, the app tag or crashes. Buttons copy that text to the clipboard or clear the log
 * after a confirmation dialog. refreshLogs runs in onCreate and again in every onResume, so
 * entries added while the screen was hidden appear on return.
 */
package com.lanvadex.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanvadex.app.R;
import com.lanvadex.app.util.AppLogCollector;

public class SeriesLogsActivity extends BaseActivity {

    /**
     * These markers are matched as plain substrings anywhere in a line, not only in a tag field.
     */
    private static final String APP_TAG = "LanvaDexApp";
    private static final String CRASH_KEYWORD = "CRASH";
    private static final String SERIES_TAG = "SeriesActivity";
    private static final String EPISODES_TAG = "SeriesEpisodesActivity";
    private static final String REPOSITORY_TAG = "SeriesRepository";
    private static final String PLAYER_TAG = "FilmePlayerActivity";

    private AppLogCollector logCollector;
    private TextView logsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        logCollector = AppLogCollector.get();

        logsText = findViewById(R.id.logs_text);
        Button btnCopiar = findViewById(R.id.button_logs_copiar);
        Button btnLimpar = findViewById(R.id.button_logs_limpar);

        refreshLogs();

        btnCopiar.setOnClickListener(v -> {
            performFeedback(v);
            // Recomputed at click time, so the clipboard gets the log as it is now, not as it was
            // when last displayed.
            String content = getSeriesLogs();
            if (content.isEmpty()) {
                Toast.makeText(this, R.string.logs_vazio, Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardManager cm = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("LanvaDex Logs Series", content));
                Toast.makeText(this, R.string.logs_copiado, Toast.LENGTH_SHORT).show();
            }
        });

        btnLimpar.setOnClickListener(v -> {
            performFeedback(v);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.logs_limpar)
                    .setMessage(R.string.logs_limpar_confirmar)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // Clears the whole shared collector, including lines that other log
                        // screens such as the update log show.
                        logCollector.clear();
                        refreshLogs();
                        Toast.makeText(this, R.string.logs_limpo, Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLogs();
    }

    private void refreshLogs() {
        String content = getSeriesLogs();
        if (content.isEmpty()) {
            logsText.setText(R.string.logs_vazio);
        } else {
            logsText.setText(content);
        }
    }

    private String getSeriesLogs() {
        String allLogs = logCollector.getLogText();
        if (allLogs.isEmpty()) {
            return "";
        }

        StringBuilder filtered = new StringBuilder();
        // Each kept line gets its newline back, because split removes the separators.
        String[] lines = allLogs.split("\n");
        for (String line : lines) {
            if (line.contains(SERIES_TAG)
                    || line.contains(EPISODES_TAG)
                    || line.contains(REPOSITORY_TAG)
                    || line.contains(PLAYER_TAG)
                    || line.contains(APP_TAG)
                    || line.contains(CRASH_KEYWORD)) {
                filtered.append(line).append("\n");
            }
        }

        String result = filtered.toString();
        // When no line matches, the full log is returned instead, so the empty message shows only
        // when the log itself is empty.
        return result.trim().isEmpty() ? allLogs : result;
    }
}
