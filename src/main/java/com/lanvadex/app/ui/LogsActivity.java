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

/**
 * Tela de logs da aplicação.
 *
 * Exibe os logs da aplicação para fins de debug e suporte.
 * Permite copiar logs para clipboard e limpar histórico.
 *
 * <p>Funcionalidades:</p>
 * <ul>
 *   <li>Visualização dos logs</li>
 *   <li>Copiar logs para área de transferência</li>
 *   <li>Limpar histórico de logs</li>
 * </ul>
 *
 * @see BaseActivity
 * @see AppLogCollector
 */
public class LogsActivity extends BaseActivity {

    /** Coletor de logs da aplicação. */
    private AppLogCollector logCollector;

    /** Campo de texto com os logs. */
    private TextView logsText;

    /**
     * Inicializa a tela de logs.
     *
     * @param savedInstanceState Estado salvo anteriormente
     */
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
            String text = logCollector.getLogText();
            if (text.isEmpty()) {
                Toast.makeText(this, R.string.logs_vazio, Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("LanvaDex Logs", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, R.string.logs_copiado, Toast.LENGTH_SHORT).show();
            }
        });

        btnLimpar.setOnClickListener(v -> {
            performFeedback(v);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.logs_limpar)
                    .setMessage(R.string.logs_limpar_confirmar)
                    .setPositiveButton(android.R.string.yes, (d, w) -> {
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
        String text = logCollector.getLogText();
        if (text.isEmpty()) {
            logsText.setText(R.string.logs_vazio);
        } else {
            logsText.setText(text);
        }
    }
}
