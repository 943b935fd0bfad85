/*
 * Shows the text returned by AppLogger in a scrolling view and lets the user reload it, clear it,
 * copy it to the clipboard or close the screen. Each button first runs performFeedback from
 * BaseActivity and then acts. Every reload goes through refreshLogs, which replaces the whole text
 * and scrolls to the end. The logs are saved through AppLogger whenever the screen pauses.
 */
package com.lanvadex.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvadex.app.R;

/**
 * Tela para visualizar os logs do app.
 * Permite ver, limpar e copiar os logs.
 */
public class AppLogViewerActivity extends BaseActivity {

    private TextView textLogs;
    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_log_viewer);

        textLogs = findViewById(R.id.text_logs);
        scrollView = findViewById(R.id.scroll_logs);

        Button btnRefresh = findViewById(R.id.btn_refresh);
        Button btnClear = findViewById(R.id.btn_clear);
        Button btnCopy = findViewById(R.id.btn_copy);
        Button btnBack = findViewById(R.id.btn_back);

        com.lanvadex.app.data.AppLogger.i("LogViewer", "Tela de logs aberta");

        refreshLogs();

        btnRefresh.setOnClickListener(v -> {
            performFeedback(v);
            refreshLogs();
            Toast.makeText(this, "Logs atualizados", Toast.LENGTH_SHORT).show();
        });

        btnClear.setOnClickListener(v -> {
            performFeedback(v);
            // The logs are cleared before refreshLogs reads them again, so the view shows the
            // cleared state and not the old text.
            com.lanvadex.app.data.AppLogger.clear();
            refreshLogs();
            Toast.makeText(this, "Logs limpos", Toast.LENGTH_SHORT).show();
        });

        btnCopy.setOnClickListener(v -> {
            performFeedback(v);
            copyLogsToClipboard();
        });

        btnBack.setOnClickListener(v -> {
            performFeedback(v);
            finish();
        });
    }

    private void refreshLogs() {
        String logs = com.lanvadex.app.data.AppLogger.getLogsAsText();
        // An empty string selects the placeholder message; otherwise the log text replaces
        // whatever was shown before, it is never appended.
        if (logs.isEmpty()) {
            textLogs.setText("Nenhum log registrado ainda.\n\nOs logs aparecerão aqui quando você tentar fazer login ou cadastro.");
        } else {
            textLogs.setText(logs);
        }

        // Rolar para o final
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    private void copyLogsToClipboard() {
        // Reads the logs again from AppLogger instead of from the TextView, so the placeholder
        // message is never copied and an empty log returns early without touching the clipboard.
        String logs = com.lanvadex.app.data.AppLogger.getLogsAsText();
        if (logs.isEmpty()) {
            Toast.makeText(this, "Nenhum log para copiar", Toast.LENGTH_SHORT).show();
            return;
        }

        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        android.content.ClipData clipData = android.content.ClipData.newPlainText("App Logs", logs);
        clipboard.setPrimaryClip(clipData);

        // The count in the toast comes from a separate getCount call, not from the copied text.
        Toast.makeText(this, "Logs copiados! (" + com.lanvadex.app.data.AppLogger.getCount() + " linhas)", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after BaseActivity.onPause has stopped the periodic session check, and saves each
        // time the screen leaves the foreground, including after the back button calls finish.
        com.lanvadex.app.data.AppLogger.save(this);
    }
}
