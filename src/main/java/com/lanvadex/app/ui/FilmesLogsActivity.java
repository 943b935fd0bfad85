/*
 * Shows and copies only the log lines about the movie screens, taken from AppLogCollector's full
 * log text. Each refresh (in onCreate, in onResume and after a clear) reads the whole text again
 * and keeps the lines containing either of the two tags. Copy puts the filtered text on the
 * clipboard. Clear, after a confirmation dialog, calls the collector's own clear and then filters
 * again.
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

public class FilmesLogsActivity extends BaseActivity {
    /**
     * Tags are matched as plain substrings anywhere in a line, not as a parsed tag field.
     */
    private static final String FILMES_TAG = "FilmesActivity";
    private static final String PLAYER_TAG = "FilmePlayerActivity";

    private AppLogCollector logCollector;
    private TextView logsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        logCollector = AppLogCollector.get();
        logsText = findViewById(R.id.logs_text);

        Button buttonCopy = findViewById(R.id.button_logs_copiar);
        Button buttonClear = findViewById(R.id.button_logs_limpar);

        // onResume refreshes again right after onCreate, so on first start the log is filtered
        // twice.
        refreshLogs();

        buttonCopy.setOnClickListener(view -> {
            performFeedback(view);
            String filmesLogs = getFilmesLogs();
            // When no lines match, only a toast is shown and the clipboard is left unchanged.
            if (filmesLogs.isEmpty()) {
                Toast.makeText(this, R.string.logs_vazio, Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // If the clipboard service is unavailable, the copy silently does nothing.
            if (manager != null) {
                manager.setPrimaryClip(ClipData.newPlainText("LanvaDex Logs Filmes", filmesLogs));
                Toast.makeText(this, R.string.logs_copiado, Toast.LENGTH_SHORT).show();
            }
        });

        buttonClear.setOnClickListener(view -> {
            performFeedback(view);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.logs_limpar)
                    .setMessage(R.string.logs_limpar_confirmar)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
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
        // Refreshing here picks up lines logged while the screen was in the background.
        refreshLogs();
    }

    private void refreshLogs() {
        String filmesLogs = getFilmesLogs();
        if (filmesLogs.isEmpty()) {
            logsText.setText(R.string.logs_vazio);
        } else {
            logsText.setText(filmesLogs);
        }
    }

    private String getFilmesLogs() {
        String allLogs = logCollector.getLogText();
        // An empty log returns early, and refreshLogs then shows the empty-state text.
        if (allLogs.isEmpty()) {
            return "";
        }
        StringBuilder filtered = new StringBuilder();
        // Each kept line gets its newline back, so lines "A FilmesActivity x", "B Other" and "C
        // FilmePlayerActivity y" give "A FilmesActivity x\nC FilmePlayerActivity y\n", and an
        // empty result means nothing matched.
        String[] lines = allLogs.split("\n");
        for (String line : lines) {
            if (line.contains(FILMES_TAG) || line.contains(PLAYER_TAG)) {
                filtered.append(line).append("\n");
            }
        }
        return filtered.toString();
    }
}
