/*
 * Reuses the activity_logs layout to show only the shared-log lines that contain "AppUpdate:",
 * with the title replaced by the update-log title. Copy and clear work as on the series log
 * screen. Unlike that screen, when no line matches the result is empty and the update-specific
 * empty message is shown. refreshLogs runs in onCreate and on every onResume.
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

public class UpdateLogsActivity extends BaseActivity {

    /**
     * The trailing colon is part of the match, so a line containing the word without it is not
     * kept.
     */
    private static final String UPDATE_TAG = "AppUpdate:";
    private AppLogCollector logCollector;
    private TextView logsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        logCollector = AppLogCollector.get();

        logsText = findViewById(R.id.logs_text);
        TextView titleText = findViewById(R.id.logs_title);
        // The title view may be absent; if so, the layout's own title stays.
        if (titleText != null) {
            titleText.setText(R.string.update_logs_title);
        }

        Button btnCopiar = findViewById(R.id.button_logs_copiar);
        Button btnLimpar = findViewById(R.id.button_logs_limpar);

        refreshLogs();

        btnCopiar.setOnClickListener(v -> {
            performFeedback(v);
            String content = getUpdateLogsText();
            if (content.isEmpty()) {
                Toast.makeText(this, R.string.update_logs_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardManager cm = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("LanvaDex Update Logs", content));
                Toast.makeText(this, R.string.logs_copiado, Toast.LENGTH_SHORT).show();
            }
        });

        btnLimpar.setOnClickListener(v -> {
            performFeedback(v);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.logs_limpar)
                    .setMessage(R.string.logs_limpar_confirmar)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // Clears the entire shared log, not just the update lines.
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
        String content = getUpdateLogsText();
        if (content.isEmpty()) {
            logsText.setText(R.string.update_logs_empty);
        } else {
            logsText.setText(content);
        }
    }

    private String getUpdateLogsText() {
        String allLogs = logCollector.getLogText();
        // Null is treated the same as an empty log.
        if (allLogs == null || allLogs.isEmpty()) {
            return "";
        }

        String[] lines = allLogs.split("\n");
        StringBuilder filtered = new StringBuilder();
        for (String line : lines) {
            if (line.contains(UPDATE_TAG)) {
                filtered.append(line).append("\n");
            }
        }
        // Trimming drops the final newline, so the displayed and copied text do not end with a
        // blank line. An all-empty result makes refreshLogs show the empty message.
        return filtered.toString().trim();
    }
}
