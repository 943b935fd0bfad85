/*
 * Shows only the football-related lines from the shared log collector, with buttons to copy them
 * or clear the log. getFutebolLogs splits the collector's text into lines and keeps those
 * containing any of five tag strings. The view is refreshed on create, on resume and after a
 * clear.
 */
package com.lanvadex.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanvadex.app.R;
import com.lanvadex.app.util.AppLogCollector;

public class FutebolLogsActivity extends BaseActivity {

    /**
     * These strings must equal the tags the football screens log with; a line is kept if it
     * contains any of them anywhere, not only in the tag position.
     */
    private static final String FUTEBOL_TAG = "FutebolActivity";
    private static final String REPO_TAG = "FutebolRepository";
    private static final String PLAYER_TAG = "FutebolWebPlayerActivity";
    private static final String SETTINGS_TAG = "FutebolSettingsActivity";
    private static final String LOGS_TAG = "FutebolLogsActivity";

    private TextView logsText;
    private AppLogCollector logCollector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        logCollector = AppLogCollector.get();
        logCollector.d(LOGS_TAG, "Tela de logs do futebol aberta");

        logsText = findViewById(R.id.logs_text);
        Button copiarButton = findViewById(R.id.button_logs_copiar);
        Button limparButton = findViewById(R.id.button_logs_limpar);

        refreshLogs();

        copiarButton.setOnClickListener(v -> {
            performFeedback(v);
            // Only the filtered lines are copied; when none exist, a toast appears and the
            // clipboard is left as it was.
            String logs = getFutebolLogs();
            if (logs.isEmpty()) {
                Toast.makeText(this, R.string.logs_vazio, Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("LanvaDex Logs Futebol", logs));
                Toast.makeText(this, R.string.logs_copiado, Toast.LENGTH_SHORT).show();
            }
        });

        limparButton.setOnClickListener(v -> {
            performFeedback(v);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.logs_limpar)
                    .setMessage(R.string.logs_limpar_confirmar)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // clear is called on the shared collector itself, not on the filtered text
                        // shown here.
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
        // Refreshing on resume shows lines logged while this screen was hidden.
        refreshLogs();
    }

    private void refreshLogs() {
        String filtered = getFutebolLogs();
        logsText.setText(filtered.isEmpty() ? getString(R.string.logs_vazio) : filtered);
    }

    private String getFutebolLogs() {
        String allLogs = logCollector.getLogText();
        // An empty collector yields the empty string, which refreshLogs turns into the placeholder
        // text.
        if (allLogs.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        // Each kept line gets its newline back, so the result ends with a trailing newline.
        for (String line : allLogs.split("\n")) {
            if (line.contains(FUTEBOL_TAG)
                    || line.contains(REPO_TAG)
                    || line.contains(PLAYER_TAG)
                    || line.contains(SETTINGS_TAG)
                    || line.contains(LOGS_TAG)) {
                builder.append(line).append("\n");
            }
        }
        return builder.toString();
    }
}
