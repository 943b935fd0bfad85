/*
 * Shows the logged-in user's profile for editing the phone and password, logging out, clearing the
 * listings cache, and checking for, downloading and installing an app update. The update path goes
 * from verificarAtualizacao to the API, compares timestamps, then shows a dialog; a yes starts
 * iniciarDownloadAtualizacao, which queues a DownloadManager job. A 700 ms main-thread poller and
 * a completion broadcast receiver both watch that job and lead to onDownloadConcluido. A stall, a
 * lost query or an ERROR_CANNOT_RESUME switches to iniciarFallbackManual, which fetches the same
 * URL with OkHttp into the same target path on a background thread. Both routes end in
 * instalarApkArquivo, which may park the file in pendingInstallPath until onResume sees the
 * install permission. The fields downloadIdAtual, arquivoDownloadAtual, urlDownloadAtual,
 * fallbackManualAtivo and the progress dialog views form the shared download state, and
 * encerrarProgresso tears down the dialog part of it.
 */
package com.lanvadex.app.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lanvadex.app.R;
import com.lanvadex.app.data.ApiClient;
import com.lanvadex.app.data.ApkUpdateApi;
import com.lanvadex.app.data.AppListingsCacheCleaner;
import com.lanvadex.app.data.AppVersionRepository;
import com.lanvadex.app.data.AuthApi;
import com.lanvadex.app.data.AuthManager;
import com.lanvadex.app.util.AppLogCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends BaseActivity {

    /**
     * Request code sent with the POST_NOTIFICATIONS request in checarPermissoesPerfil.
     */
    private static final int REQ_NOTIF_PERMISSION = 3401;
    /**
     * If the downloaded byte count does not grow for this long, the job is abandoned for the
     * direct download. The same applies when the query finds no row or throws for this long. At
     * the 700 ms poll interval that is about 22 polls without growth.
     */
    private static final long DOWNLOAD_STALL_TIMEOUT_MS = 15000L;

    private AuthManager authManager;
    private AppVersionRepository appVersionRepository;
    private EditText editNome, editEmail;
    private EditText editTelefone, editDataCadastro, editSenhaAtual, editNovaSenha, editConfirmarSenha;
    private Button btnVerificarAtualizacao;
    private DownloadManager downloadManager;
    /**
     * The id of the active DownloadManager job, or -1 when there is none. Both the receiver and
     * the poller act only while it is positive. The poller resets it on success, and
     * iniciarFallbackManual resets it before removing the job.
     */
    private long downloadIdAtual = -1L;
    /**
     * Remote version timestamp in milliseconds, kept from the moment the download starts until
     * install. markPendingVersionFromApi records it then.
     */
    private long versaoRemotaSelecionadaTs = 0L;
    private String versaoRemotaSelecionadaData = "";
    private AlertDialog progressoDialog;
    private ProgressBar progressoBar;
    private TextView progressoTexto;
    /**
     * The last percentage written to the log. The poller logs at 0, at 100 or more, and after a
     * rise of at least ten points. Starting from -1, a first reading of 9 is logged (9 minus -1 is
     * 10), but a first reading of 5 is not.
     */
    private int ultimoProgressoLogado = -1;
    /**
     * Path of a downloaded APK that is waiting for the unknown-sources permission. onResume
     * retries the install once the permission is granted and clears this field.
     */
    private String pendingInstallPath;
    private AppLogCollector logCollector;
    private String arquivoDownloadAtual;
    private String urlDownloadAtual;
    /**
     * True while the OkHttp thread runs. It blocks a second fallback and stops the poller from
     * posting itself again.
     */
    private boolean fallbackManualAtivo = false;
    /**
     * Guards registerReceiver and unregisterReceiver, so that repeated calls do nothing.
     */
    private boolean receiverRegistrado = false;
    /**
     * Bound to the main looper so the poller runs on the UI thread and can touch the dialog views
     * directly.
     */
    private final Handler downloadProgressHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the posts the poller made of
     * itself.
     */
    private final Runnable progressUpdater = this::atualizarProgressoDownload;
    /**
     * Starts at -1 so that a first reading of 0 bytes still counts as growth and restarts the
     * stall timer.
     */
    private long ultimoByteBaixado = -1L;
    /**
     * Time of the last byte growth. It is the base of every stall check, and the download start
     * sets it too, so the timer runs from the start.
     */
    private long ultimoProgressoEmMs = 0L;
    private long downloadStartMs = 0L;

    /**
     * Reacts only to DownloadManager completion broadcasts for the current job. When the poller
     * has already handled a success, or the fallback has taken over, the id is -1, so the
     * broadcast is ignored.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // The check for a positive id also rejects the -1 default that getLongExtra returns
            // when the extra is missing. Without it, that -1 would match an idle downloadIdAtual
            // of -1.
            if (id == downloadIdAtual && id > 0) {
                onDownloadConcluido(id);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        authManager = new AuthManager(this);
        appVersionRepository = new AppVersionRepository(this);
        // Refreshed before atualizarTextoBotaoAtualizacao builds the button text from the
        // installed version name and date.
        appVersionRepository.refreshInstalledVersion();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        logCollector = AppLogCollector.get();

        editNome = findViewById(R.id.profile_nome);
        editEmail = findViewById(R.id.profile_email);
        editTelefone = findViewById(R.id.profile_telefone);
        editDataCadastro = findViewById(R.id.profile_data_cadastro);
        editSenhaAtual = findViewById(R.id.profile_senha_atual);
        editNovaSenha = findViewById(R.id.profile_nova_senha);
        editConfirmarSenha = findViewById(R.id.profile_confirmar_senha);
        btnVerificarAtualizacao = findViewById(R.id.profile_verificar_atualizacao);
        Button btnUpdateLogs = findViewById(R.id.profile_update_logs);
        Button btnLimparCache = findViewById(R.id.profile_limpar_cache);

        // With no logged user this calls finish, but onCreate still goes on to wire listeners and
        // register the receiver. onDestroy then unregisters the receiver.
        carregarDados();
        findViewById(R.id.profile_sair).setOnClickListener(v -> confirmarSair());
        findViewById(R.id.profile_salvar).setOnClickListener(v -> salvar());
        findViewById(R.id.profile_fechar).setOnClickListener(v -> finish());
        btnVerificarAtualizacao.setOnClickListener(v -> verificarAtualizacao());
        atualizarTextoBotaoAtualizacao();
        if (btnUpdateLogs != null) {
            btnUpdateLogs.setOnClickListener(v -> {
                performFeedback(v);
                startActivity(new Intent(this, UpdateLogsActivity.class));
            });
        }
        if (btnLimparCache != null) {
            btnLimparCache.setOnClickListener(v -> {
                performFeedback(v);
                confirmarLimparCache();
            });
        }
        // Runs on every creation, so a missing permission is asked for again each time the screen
        // opens.
        checarPermissoesPerfil();
        // Registered for the activity's lifetime. onDestroy removes it again.
        registrarReceiverDownload();
    }

    /**
     * Asks for confirmation first; a no only writes a log line.
     */
    private void confirmarLimparCache() {
        logCollector.d("ProfileCache", "Usuario solicitou limpeza de cache das listagens");
        new AlertDialog.Builder(this)
                .setTitle(R.string.perfil_limpar_cache_titulo)
                .setMessage(R.string.perfil_limpar_cache_confirmar)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> limparCacheListagens())
                .setNegativeButton(android.R.string.no,
                        (dialog, which) -> logCollector.d("ProfileCache", "Limpeza de cache cancelada pelo usuario"))
                .show();
    }

    /**
     * The immediate Toast gives feedback while the clearing runs on a named background thread. The
     * result comes back through runOnUiThread, and any exception counts as a failure.
     */
    private void limparCacheListagens() {
        logCollector.d("ProfileCache", "Confirmado: iniciando limpeza de cache em background");
        Toast.makeText(this, R.string.perfil_limpar_cache_titulo, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            boolean ok;
            try {
                ok = AppListingsCacheCleaner.clearListingsCache(this);
            } catch (Exception e) {
                logCollector.e("ProfileCache", "Erro ao limpar cache das listagens", e);
                ok = false;
            }

            // The lambda needs an effectively final copy, because ok is assigned in both branches.
            final boolean finalOk = ok;
            runOnUiThread(() -> {
                if (finalOk) {
                    logCollector.d("ProfileCache", "Cache das listagens limpo com sucesso (sessao preservada)");
                    Toast.makeText(this, R.string.perfil_limpar_cache_ok, Toast.LENGTH_LONG).show();
                } else {
                    logCollector.e("ProfileCache", "Limpeza de cache concluida com falhas");
                    Toast.makeText(this, R.string.perfil_limpar_cache_erro, Toast.LENGTH_LONG).show();
                }
            });
        }, "profile-clear-cache").start();
    }

    /**
     * Fills the fields from the stored user, turning null values into empty text. The three
     * password fields are always cleared.
     */
    private void carregarDados() {
        AuthManager.Usuario u = authManager.getLoggedUser();
        if (u == null) { finish(); return; }
        editNome.setText(u.nome_completo != null ? u.nome_completo : "");
        editEmail.setText(u.email != null ? u.email : "");
        editTelefone.setText(u.telefone != null ? u.telefone : "");
        String dataCadastroStr = (u.data_cadastro != null ? u.data_cadastro : "");
        // Keeps only the first 10 characters of the sign-up value: a 19-character value shows its
        // first 10, and a value shorter than 10 is shown whole.
        if (dataCadastroStr.length() >= 10) dataCadastroStr = dataCadastroStr.substring(0, 10);
        editDataCadastro.setText(dataCadastroStr);
        editSenhaAtual.setText("");
        editNovaSenha.setText("");
        editConfirmarSenha.setText("");
    }

    private void confirmarSair() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.perfil_sair)
                .setMessage(R.string.perfil_sair_confirmar)
                .setPositiveButton(android.R.string.yes, (d, w) -> {
                    // Avisa o servidor (resultado ignorado); o logout local não espera por ele.
                    String token = authManager.getSessionToken();
                    // The server is told only when there is a non-empty session token to send.
                    if (token != null && !token.isEmpty()) {
                        ApiClient.getApi(this).logout(token).enqueue(new Callback<AuthApi.LogoutResponse>() {
                            @Override public void onResponse(Call<AuthApi.LogoutResponse> c, Response<AuthApi.LogoutResponse> r) {}
                            @Override public void onFailure(Call<AuthApi.LogoutResponse> c, Throwable t) {}
                        });
                    }
                    // Local logout runs right away, whatever happens to the server call above.
                    authManager.logout();
                    Intent intent = new Intent(this, LoginActivity.class);
                    // NEW_TASK plus CLEAR_TASK makes the login screen the root of a fresh task, so
                    // Back cannot return to the profile. finishAffinity also closes this task's
                    // activities.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finishAffinity();
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Validation comes in a fixed order, and the first failure stops the save. A phone longer than
     * 30 characters is rejected first. The password rules run only if the new or confirm field has
     * text: the new password needs at least 6 characters and must equal the confirmation. For
     * example, new "abc12" and confirm "abc12" fail the minimum even though they match.
     */
    private void salvar() {
        String telefone = editTelefone.getText() != null ? editTelefone.getText().toString().trim() : "";
        if (telefone.length() > 30) {
            Toast.makeText(this, R.string.perfil_telefone_max, Toast.LENGTH_SHORT).show();
            return;
        }
        String novaSenha = editNovaSenha.getText() != null ? editNovaSenha.getText().toString() : "";
        String confirmar = editConfirmarSenha.getText() != null ? editConfirmarSenha.getText().toString() : "";
        if (novaSenha.length() > 0 || confirmar.length() > 0) {
            if (novaSenha.length() < 6) {
                Toast.makeText(this, R.string.perfil_erro_senha_min, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!novaSenha.equals(confirmar)) {
                Toast.makeText(this, R.string.perfil_erro_senha_diferente, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The user is read again at save time. If none is stored any more, the screen closes
        // without saving.
        AuthManager.Usuario u = authManager.getLoggedUser();
        if (u == null) { finish(); return; }

        // A "Master" plan, in any letter case, saves the phone only locally and never calls the
        // server. The password fields are neither sent nor cleared in this case.
        boolean isMaster = "Master".equalsIgnoreCase(u.plano);
        if (isMaster) {
            u.telefone = telefone.isEmpty() ? null : telefone;
            authManager.setLoggedUser(u);
            Toast.makeText(this, R.string.perfil_salvo, Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty phone is sent as null. The password trio is added only when the new password
        // reached 6 characters, which the validation above has already checked against the
        // confirmation.
        AuthApi.AtualizarPerfilRequest body = new AuthApi.AtualizarPerfilRequest();
        body.telefone = telefone.isEmpty() ? null : telefone;
        if (novaSenha.length() >= 6) {
            body.senha_atual = editSenhaAtual.getText() != null ? editSenhaAtual.getText().toString() : "";
            body.nova_senha = novaSenha;
            body.confirmar_senha = confirmar;
        }
        ApiClient.getApi(this).atualizarPerfil(body).enqueue(new Callback<AuthApi.AtualizarPerfilResponse>() {
            @Override
            public void onResponse(Call<AuthApi.AtualizarPerfilResponse> call, Response<AuthApi.AtualizarPerfilResponse> response) {
                runOnUiThread(() -> {
                    // Success needs an HTTP 2xx status, a parsed body and the body's ok flag.
                    if (response.isSuccessful() && response.body() != null && response.body().ok) {
                        AuthApi.AtualizarPerfilResponse resp = response.body();
                        // The server's user replaces the stored one, but data_vencimento is always
                        // kept from the local copy. data_cadastro also falls back to the local
                        // value when the server leaves it out.
                        if (resp.usuario != null) {
                            AuthManager.Usuario novo = resp.usuario;
                            novo.data_vencimento = u.data_vencimento;
                            novo.data_cadastro = resp.usuario.data_cadastro != null ? resp.usuario.data_cadastro : u.data_cadastro;
                            authManager.setLoggedUser(novo);
                        } else {
                            // With no user in the reply, only the phone is changed on the local
                            // copy.
                            u.telefone = telefone.isEmpty() ? null : telefone;
                            authManager.setLoggedUser(u);
                        }
                        editSenhaAtual.setText("");
                        editNovaSenha.setText("");
                        editConfirmarSenha.setText("");
                        Toast.makeText(ProfileActivity.this, R.string.perfil_salvo, Toast.LENGTH_SHORT).show();
                    } else {
                        // Shows the server's erro text when a body was parsed. Otherwise it shows
                        // the generic network message, which covers non-2xx replies with no parsed
                        // body.
                        String err = (response.body() != null) ? response.body().erro : getString(R.string.perfil_erro_rede);
                        Toast.makeText(ProfileActivity.this, err, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<AuthApi.AtualizarPerfilResponse> call, Throwable t) {
                runOnUiThread(() -> Toast.makeText(ProfileActivity.this, R.string.perfil_erro_rede, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * The button stays disabled until one of the callbacks runs, which stops a second check while
     * one is pending. Both callbacks enable it again.
     */
    private void verificarAtualizacao() {
        logUpdate("Iniciando verifica\u00e7\u00e3o de atualiza\u00e7\u00e3o.");
        btnVerificarAtualizacao.setEnabled(false);
        Toast.makeText(this, R.string.atualizacao_verificando, Toast.LENGTH_SHORT).show();
        ApiClient.getApkUpdateApi(this).getLatestApkUpdate().enqueue(new Callback<ApkUpdateApi.ApkUpdateResponse>() {
            @Override
            public void onResponse(Call<ApkUpdateApi.ApkUpdateResponse> call, Response<ApkUpdateApi.ApkUpdateResponse> response) {
                runOnUiThread(() -> {
                    btnVerificarAtualizacao.setEnabled(true);
                    if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                        String erro = response.body() != null ? response.body().erro : getString(R.string.perfil_erro_rede);
                        logUpdateError("Falha na API de atualiza\u00e7\u00e3o: " + erro);
                        Toast.makeText(ProfileActivity.this, erro, Toast.LENGTH_LONG).show();
                        return;
                    }

                    ApkUpdateApi.ApkUpdateResponse body = response.body();
                    // An ok reply can still carry no update, either through the tem_atualizacao
                    // flag or through a missing apk item.
                    if (!body.tem_atualizacao || body.apk == null) {
                        logUpdate("API respondeu sem APK dispon\u00edvel para atualiza\u00e7\u00e3o.");
                        Toast.makeText(ProfileActivity.this, R.string.atualizacao_sem_apk_ativo, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Both values are in milliseconds, and an update is offered only when the
                    // remote value is strictly newer. A local value of 0 lets any positive remote
                    // value pass. A remote value of 0 never passes. For example, local
                    // 1,700,000,000,000 against remote 1,700,000,100 seconds gives
                    // 1,700,000,100,000, which is newer, so the dialog is shown.
                    long tsAtual = appVersionRepository.getInstalledVersionTimestamp();
                    long tsRemoto = normalizarTimestampRemoto(body.apk.data_versao_ts);
                    logUpdate("Comparando vers\u00f5es por data/hora: local=" + tsAtual + ", remoto=" + tsRemoto);
                    if (tsAtual <= 0L) {
                        logUpdate("Sem refer\u00eancia local de atualiza\u00e7\u00e3o salva. Atualiza\u00e7\u00e3o ser\u00e1 liberada se API trouxer APK ativo/dispon\u00edvel.");
                    }
                    if (tsRemoto <= tsAtual) {
                        logUpdate("Nenhuma atualiza\u00e7\u00e3o necess\u00e1ria (remoto <= local).");
                        Toast.makeText(ProfileActivity.this, R.string.atualizacao_sem_novidades, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The label is versao plus "-letra" when a letter is present: "2.1" with "b"
                    // gives "2.1-b", and "2.1" with no letter stays "2.1".
                    String versao = (body.apk.versao != null ? body.apk.versao : "")
                            + ((body.apk.letra != null && !body.apk.letra.isEmpty()) ? ("-" + body.apk.letra) : "");
                    String dataVersao = body.apk.data_versao_formatada != null ? body.apk.data_versao_formatada : body.apk.data_versao;
                    // An empty link still builds the dialog. The copy and open helpers then do
                    // nothing for it.
                    String link = body.apk.download_url != null ? body.apk.download_url : "";
                    logUpdate("Nova vers\u00e3o encontrada: versao=" + versao + ", data=" + dataVersao + ", link=" + link);

                    // In the dialog, the neutral button copies the link, the positive button
                    // passes the whole apk item to the download, and the negative button only
                    // closes.
                    View dialogView = criarDialogAtualizacaoView(versao, dataVersao, link);
                    AlertDialog atualizacaoDialog = new AlertDialog.Builder(ProfileActivity.this)
                            .setTitle(R.string.atualizacao_titulo)
                            .setView(dialogView)
                            .setNeutralButton(R.string.atualizacao_copiar_link,
                                    (d, w) -> copiarLinkParaAreaTransferencia(link))
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, (d, w) -> iniciarDownloadAtualizacao(body.apk))
                            .create();
                    atualizacaoDialog.show();
                });
            }

            @Override
            public void onFailure(Call<ApkUpdateApi.ApkUpdateResponse> call, Throwable t) {
                runOnUiThread(() -> {
                    btnVerificarAtualizacao.setEnabled(true);
                    logUpdateError("Falha de rede na verifica\u00e7\u00e3o: " + t.getMessage());
                    Toast.makeText(ProfileActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Builds a two-line button label: the title, a newline, then "Atual: name | date", with "-"
     * standing in for a missing part. The second line is drawn at 78% size.
     */
    private void atualizarTextoBotaoAtualizacao() {
        if (btnVerificarAtualizacao == null) return;
        String title = getString(R.string.perfil_verificar_atualizacao);
        String versao = appVersionRepository != null ? appVersionRepository.getInstalledVersionName() : "";
        String data = appVersionRepository != null ? appVersionRepository.getInstalledVersionDate() : "";
        String fullText = title + "\n" + ("Atual: "
                + (versao == null || versao.isEmpty() ? "-" : versao)
                + " | "
                + (data == null || data.isEmpty() ? "-" : data));
        SpannableString ss = new SpannableString(fullText);
        // The span starts one character past the title, so it skips the newline and covers only
        // the second line.
        int secondaryStart = title.length() + 1;
        ss.setSpan(new RelativeSizeSpan(0.78f), secondaryStart, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnVerificarAtualizacao.setText(ss);
    }

    private void iniciarDownloadAtualizacao(ApkUpdateApi.ApkItem apk) {
        // Any of these missing ends the download before anything is queued or shown.
        if (downloadManager == null || apk == null || apk.download_url == null || apk.download_url.trim().isEmpty()) {
            logUpdateError("Download n\u00e3o iniciado: DownloadManager indispon\u00edvel ou link vazio.");
            Toast.makeText(this, R.string.atualizacao_download_falhou, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The server's filename is kept only if it ends in ".apk" in any letter case, so
            // "App.APK" is kept and "app.bin" becomes the default name. The current millisecond
            // prefix gives each attempt its own file.
            String fileName = (apk.filename != null && apk.filename.toLowerCase().endsWith(".apk"))
                    ? apk.filename
                    : "lanvadex_update.apk";
            String uniqueName = System.currentTimeMillis() + "_" + fileName;
            // Stored now and read only at install time, so these values apply to whichever route
            // finishes the download.
            versaoRemotaSelecionadaTs = normalizarTimestampRemoto(apk.data_versao_ts);
            versaoRemotaSelecionadaData = apk.data_versao_formatada != null ? apk.data_versao_formatada : apk.data_versao;

            // Uses the app-specific external Downloads folder when there is one, otherwise a
            // downloads folder inside internal storage.
            File baseDirToUse = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (baseDirToUse == null) {
                baseDirToUse = new File(getFilesDir(), "downloads");
            }
            // mkdirs runs only when the folder is missing, and a failure to create it ends the
            // attempt.
            if (!baseDirToUse.exists() && !baseDirToUse.mkdirs()) {
                logUpdateError("Falha ao criar diret\u00f3rio de download: " + baseDirToUse.getAbsolutePath());
                Toast.makeText(this, R.string.atualizacao_download_falhou, Toast.LENGTH_LONG).show();
                return;
            }
            File targetFile = new File(baseDirToUse, uniqueName);
            // The fallback reuses this path and this URL if the DownloadManager job stalls or
            // fails to resume.
            arquivoDownloadAtual = targetFile.getAbsolutePath();
            urlDownloadAtual = apk.download_url;
            // Resets the per-download tracking, so the progress log, the byte counter and the
            // stall timer all start fresh for this job.
            ultimoProgressoLogado = -1;
            ultimoByteBaixado = -1L;
            ultimoProgressoEmMs = System.currentTimeMillis();
            downloadStartMs = System.currentTimeMillis();
            fallbackManualAtivo = false;

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apk.download_url));
            request.setTitle(getString(R.string.atualizacao_baixando_titulo));
            request.setDescription(apk.versao != null ? ("Vers\u00e3o " + apk.versao) : getString(R.string.atualizacao_baixando_msg));
            request.setMimeType("application/vnd.android.package-archive");
            // The system notification stays visible during the download and after it completes.
            // Metered and roaming networks are allowed, so the job does not wait for Wi-Fi.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setDestinationUri(Uri.fromFile(targetFile));

            // The returned id is set before polling starts, because the poller and the receiver
            // both act only on a positive id. The first poll runs right away and then repeats
            // every 700 ms.
            downloadIdAtual = downloadManager.enqueue(request);
            logUpdate("Download iniciado. id=" + downloadIdAtual + ", destino=" + arquivoDownloadAtual + ", url=" + apk.download_url);
            mostrarDialogProgresso();
            downloadProgressHandler.post(progressUpdater);
        } catch (Exception e) {
            logUpdateError("Erro ao iniciar download: " + e.getMessage());
            Toast.makeText(this, "Falha ao iniciar download: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a two-line text plus a horizontal 0–100 bar, and stores the bar and subtitle in
     * fields for the poller and the fallback to update. The dialog cannot be cancelled, so only
     * encerrarProgresso closes it.
     */
    private void mostrarDialogProgresso() {
        View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
        TextView title = view.findViewById(android.R.id.text1);
        TextView subtitle = view.findViewById(android.R.id.text2);
        title.setText(getString(R.string.atualizacao_baixando_titulo));
        subtitle.setText(getString(R.string.atualizacao_baixando_msg));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);

        LinearLayoutCompat layout = new LinearLayoutCompat(this);
        layout.setOrientation(LinearLayoutCompat.VERTICAL);
        // 16 dp of padding, converted to pixels with the screen density.
        int p = (int) (getResources().getDisplayMetrics().density * 16);
        layout.setPadding(p, p, p, p);
        layout.addView(view);
        layout.addView(progressBar);

        progressoBar = progressBar;
        progressoTexto = subtitle;
        progressoDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.atualizacao_baixando_titulo)
                .setView(layout)
                .setCancelable(false)
                .create();
        progressoDialog.show();
    }

    /**
     * Runs on the main thread every 700 ms until the job succeeds, fails, stalls or hands over to
     * the fallback. Each run queries the status, bytes so far and total size of the current job.
     */
    private void atualizarProgressoDownload() {
        // Stops when there is no active job, for example after a success or a fallback reset the
        // id.
        if (downloadIdAtual <= 0 || downloadManager == null) return;
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadIdAtual);
        boolean continuar = true;
        try (Cursor cursor = downloadManager.query(q)) {
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                // A success is handled here directly. onDownloadConcluido queries the same id
                // again.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    continuar = false;
                    long concluido = downloadIdAtual;
                    // Handled here: the completion broadcast that follows no longer matches the id.
                    downloadIdAtual = -1L;
                    onDownloadConcluido(concluido);
                    return;
                } else if (status == DownloadManager.STATUS_FAILED) {
                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    String motivo = descreverMotivoDownload(reason);
                    logUpdateError("Download falhou. reason=" + reason + " (" + motivo + ")");
                    // ERROR_CANNOT_RESUME switches to the direct download. Any other failure
                    // closes the dialog and shows the reason.
                    if (reason == DownloadManager.ERROR_CANNOT_RESUME) {
                        iniciarFallbackManual("DownloadManager nao conseguiu retomar (1008).");
                        return;
                    } else {
                        continuar = false;
                        encerrarProgresso();
                        Toast.makeText(this, getString(R.string.atualizacao_download_falhou_motivo, motivo), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if (total > 0) {
                    // The bytes are multiplied by 100 as a long before dividing: 3,500,000 of
                    // 10,000,000 bytes gives 35.
                    int progress = (int) ((downloaded * 100L) / total);
                    // An unknown size made the bar indeterminate; a known one shows the percentage.
                    if (progressoBar != null) progressoBar.setIndeterminate(false);
                    if (progressoBar != null) progressoBar.setProgress(progress);
                    if (progressoTexto != null) progressoTexto.setText("Baixando: " + progress + "%");
                    // The log gets a line only at 0%, at 100% or more, or after a rise of at least
                    // ten points since the last logged value. The bar and text still update on
                    // every poll.
                    if (progress == 0 || progress >= 100 || (progress - ultimoProgressoLogado) >= 10) {
                        ultimoProgressoLogado = progress;
                        logUpdate("Progresso do download: " + progress + "% (" + downloaded + "/" + total + ")");
                    }
                } else {
                    // A total of 0 or less means the size is not known yet, so the bar shows no
                    // percentage.
                    if (progressoBar != null) progressoBar.setIndeterminate(true);
                }

                // Growth restarts the stall timer. Otherwise, 15 s without growth hands over to
                // the fallback, and that includes a job paused while waiting for a network.
                if (downloaded > ultimoByteBaixado) {
                    ultimoByteBaixado = downloaded;
                    ultimoProgressoEmMs = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - ultimoProgressoEmMs) >= DOWNLOAD_STALL_TIMEOUT_MS) {
                    logUpdateError("Download sem progresso por " + DOWNLOAD_STALL_TIMEOUT_MS + "ms. Ativando fallback manual.");
                    iniciarFallbackManual("download sem progresso por 15s");
                    continuar = false;
                }
            } else {
                // A missing row is timed against the same clock, so a job the system lost is
                // abandoned after 15 s.
                if ((System.currentTimeMillis() - ultimoProgressoEmMs) >= DOWNLOAD_STALL_TIMEOUT_MS) {
                    logUpdateError("Download sem retorno do sistema por 15s. Ativando fallback manual.");
                    iniciarFallbackManual("download sem retorno do DownloadManager");
                    continuar = false;
                }
            }
        } catch (Exception e) {
            logUpdateError("Erro ao consultar progresso do DownloadManager: " + e.getMessage());
            if ((System.currentTimeMillis() - ultimoProgressoEmMs) >= DOWNLOAD_STALL_TIMEOUT_MS) {
                iniciarFallbackManual("erro ao monitorar progresso");
                continuar = false;
            }
        }

        // Posts again only while the job is still active and no fallback has started. Every path
        // that stops polling makes this false.
        if (continuar && !fallbackManualAtivo && downloadIdAtual > 0) {
            downloadProgressHandler.postDelayed(progressUpdater, 700);
        }
    }

    /**
     * Reached from the receiver or the poller. It closes the dialog first, then queries the status
     * again, because the completion broadcast is sent for failures too.
     */
    private void onDownloadConcluido(long downloadId) {
        encerrarProgresso();
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = downloadManager.query(q)) {
            // With no row for the id, it returns silently; the dialog is already closed.
            if (cursor == null || !cursor.moveToFirst()) return;
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                String motivo = descreverMotivoDownload(reason);
                logUpdateError("Download n\u00e3o foi conclu\u00eddo com sucesso. reason=" + reason + " (" + motivo + ")");
                if (reason == DownloadManager.ERROR_CANNOT_RESUME) {
                    iniciarFallbackManual("Conclusao com erro 1008 ao retomar download.");
                } else {
                    Toast.makeText(this, getString(R.string.atualizacao_download_falhou_motivo, motivo), Toast.LENGTH_LONG).show();
                }
                return;
            }
            // The local URI is only logged. The install uses the path recorded when the download
            // started.
            String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            logUpdate("Download conclu\u00eddo. localUri=" + localUri + ", destino=" + arquivoDownloadAtual);
            File apkFile = arquivoDownloadAtual != null ? new File(arquivoDownloadAtual) : null;
            if (apkFile == null || !apkFile.exists()) {
                logUpdateError("Arquivo de destino n\u00e3o encontrado ap\u00f3s download.");
                Toast.makeText(this, R.string.atualizacao_download_falhou, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.atualizacao_download_concluido, Toast.LENGTH_SHORT).show();
            instalarApkArquivo(apkFile);
        } catch (Exception e) {
            logUpdateError("Falha ao finalizar download/instala\u00e7\u00e3o: " + e.getMessage());
            Toast.makeText(this, "Falha ao finalizar instala\u00e7\u00e3o: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches to a direct OkHttp download of the same URL into the same path. It does nothing
     * while a fallback is already running, and it needs both the URL and the path to be set.
     */
    private void iniciarFallbackManual(String motivo) {
        if (fallbackManualAtivo) {
            logUpdate("Fallback manual j\u00e1 est\u00e1 em andamento, ignorando nova tentativa.");
            return;
        }
        if (urlDownloadAtual == null || urlDownloadAtual.trim().isEmpty() || arquivoDownloadAtual == null || arquivoDownloadAtual.trim().isEmpty()) {
            logUpdateError("Nao foi possivel iniciar fallback manual: URL/destino ausente.");
            encerrarProgresso();
            Toast.makeText(this, R.string.atualizacao_download_falhou, Toast.LENGTH_LONG).show();
            return;
        }

        fallbackManualAtivo = true;
        long antigoId = downloadIdAtual;
        // The id is cleared before the old job is removed, so a later broadcast or poll for it no
        // longer matches.
        downloadIdAtual = -1L;
        if (downloadManager != null && antigoId > 0) {
            try { downloadManager.remove(antigoId); } catch (Exception ignored) {}
        }
        downloadProgressHandler.removeCallbacks(progressUpdater);
        logUpdate("Iniciando fallback manual de download. Motivo: " + motivo);

        // The dialog may already be closed, since onDownloadConcluido closes it before a resume
        // failure leads here. In that case a new one is opened.
        if (progressoDialog == null || !progressoDialog.isShowing()) {
            mostrarDialogProgresso();
        }
        if (progressoBar != null) progressoBar.setIndeterminate(true);
        if (progressoTexto != null) progressoTexto.setText("Alternando para download direto...");

        new Thread(() -> {
            File target = new File(arquivoDownloadAtual);
            try {
                // Allows 20 s to connect and 120 s of silence between reads before the call fails.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .build();
                Request req = new Request.Builder().url(urlDownloadAtual).build();
                okhttp3.Response response = client.newCall(req).execute();
                // An unsuccessful reply is closed and turned into an exception, so the catch below
                // reports "HTTP" and the status code.
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    throw new IllegalStateException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                long contentLength = body.contentLength();
                long downloaded = 0L;
                int lastPercent = -1;
                byte[] buffer = new byte[8192];

                // Deletes whatever DownloadManager left at the target, and creates the parent
                // folder if it is missing.
                if (target.exists()) target.delete();
                if (target.getParentFile() != null && !target.getParentFile().exists()) {
                    target.getParentFile().mkdirs();
                }

                // Copies in 8 KiB chunks. Progress is computed only when the server gave a content
                // length.
                try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(target)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        downloaded += read;
                        if (contentLength > 0) {
                            int percent = (int) ((downloaded * 100L) / contentLength);
                            // A UI update is posted only when the whole percent changes, which
                            // means at most about a hundred posts.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                runOnUiThread(() -> {
                                    if (progressoBar != null) {
                                        progressoBar.setIndeterminate(false);
                                        progressoBar.setProgress(percent);
                                    }
                                    if (progressoTexto != null) progressoTexto.setText("Baixando (direto): " + percent + "%");
                                });
                                // The log gets a line at multiples of ten percent and at 100% or
                                // more.
                                if (percent == 0 || percent >= 100 || percent % 10 == 0) {
                                    logUpdate("Fallback manual progresso: " + percent + "% (" + downloaded + "/" + contentLength + ")");
                                }
                            }
                        }
                    }
                    out.flush();
                }
                // Back on the UI thread, the flag is cleared before the dialog closes and the
                // install begins.
                runOnUiThread(() -> {
                    fallbackManualAtivo = false;
                    logUpdate("Fallback manual conclu\u00eddo com sucesso. Arquivo: " + target.getAbsolutePath());
                    encerrarProgresso();
                    Toast.makeText(this, R.string.atualizacao_download_concluido, Toast.LENGTH_SHORT).show();
                    instalarApkArquivo(target);
                });
            } catch (Exception e) {
                // Any failure, HTTP status errors included, clears the flag and shows the
                // exception's message as the reason.
                runOnUiThread(() -> {
                    fallbackManualAtivo = false;
                    logUpdateError("Fallback manual falhou: " + e.getMessage());
                    encerrarProgresso();
                    Toast.makeText(this, getString(R.string.atualizacao_download_falhou_motivo, e.getMessage()), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Checks that the file exists. On Android 8.0 and later it also needs the unknown-sources
     * permission: without it the path is kept for onResume and the settings screen is opened.
     */
    private void instalarApkArquivo(File apkFile) {
        if (!apkFile.exists()) {
            logUpdateError("Arquivo APK n\u00e3o existe para instala\u00e7\u00e3o: " + apkFile.getAbsolutePath());
            Toast.makeText(this, R.string.atualizacao_download_falhou, Toast.LENGTH_LONG).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                pendingInstallPath = apkFile.getAbsolutePath();
                logUpdate("Permiss\u00e3o de fontes desconhecidas necess\u00e1ria antes de instalar.");
                Toast.makeText(this, R.string.atualizacao_permissao_instalar, Toast.LENGTH_LONG).show();
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                startActivity(settings);
                return;
            }
        }
        try {
            // The authority string must match the FileProvider declared for the app. The installer
            // gets read access to the content URI through the grant flag.
            Uri uri = FileProvider.getUriForFile(this, "com.lanvadex.app.fileprovider", apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Marca versão pendente antes de sair do app para instalar.
            appVersionRepository.markPendingVersionFromApi(versaoRemotaSelecionadaTs, versaoRemotaSelecionadaData);
            startActivity(installIntent);
            logUpdate("Instalador do APK iniciado com sucesso. Fechando app para concluir atualiza\u00e7\u00e3o.");
            // The app's activities are closed after the installer starts; a missing installer
            // falls to the first catch instead.
            finishAffinity();
        } catch (ActivityNotFoundException e) {
            logUpdateError("Instalador n\u00e3o encontrado no aparelho.");
            Toast.makeText(this, "Instalador n\u00e3o encontrado no aparelho.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            logUpdateError("Erro ao iniciar instalador: " + e.getMessage());
            Toast.makeText(this, "Erro ao iniciar instala\u00e7\u00e3o: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the poller, closes the dialog, and nulls the view fields, so that later updates from
     * the poller or the fallback skip them. Calling it again does no harm.
     */
    private void encerrarProgresso() {
        downloadProgressHandler.removeCallbacks(progressUpdater);
        if (progressoDialog != null && progressoDialog.isShowing()) {
            progressoDialog.dismiss();
        }
        progressoDialog = null;
        progressoBar = null;
        progressoTexto = null;
    }

    private void registrarReceiverDownload() {
        if (receiverRegistrado) return;
        // From Android 13 on, a runtime-registered receiver needs an export flag. This one is
        // registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        receiverRegistrado = true;
    }

    private void desregistrarReceiverDownload() {
        if (!receiverRegistrado) return;
        // Any exception from unregistering is ignored, and the flag is reset either way.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception ignored) {
        }
        receiverRegistrado = false;
    }

    /**
     * Turns the COLUMN_REASON code into text for logs and toasts. It covers the pause codes as
     * well, and any other code becomes "motivo" followed by the number.
     */
    private String descreverMotivoDownload(int reason) {
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME: return "nao foi possivel retomar o download";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: return "dispositivo de armazenamento nao encontrado";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: return "arquivo ja existe";
            case DownloadManager.ERROR_FILE_ERROR: return "erro ao gravar arquivo";
            case DownloadManager.ERROR_HTTP_DATA_ERROR: return "erro de dados HTTP";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: return "espaco insuficiente";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: return "muitos redirecionamentos";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: return "codigo HTTP nao tratado";
            case DownloadManager.ERROR_UNKNOWN: return "erro desconhecido";
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI: return "aguardando Wi-Fi";
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK: return "aguardando rede";
            default: return "motivo " + reason;
        }
    }

    /**
     * Writes debug lines under the AppUpdate tag, and only when the log collector is set.
     */
    private void logUpdate(String msg) {
        if (logCollector != null) logCollector.d("AppUpdate", msg);
    }

    /**
     * Writes error lines under the same AppUpdate tag.
     */
    private void logUpdateError(String msg) {
        if (logCollector != null) logCollector.e("AppUpdate", msg);
    }

    /**
     * On Android 13 and later it asks for notification permission if it is missing. On Android 8.0
     * and later it offers the unknown-sources settings screen whenever that permission is not
     * granted.
     */
    private void checarPermissoesPerfil() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF_PERMISSION);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.atualizacao_titulo)
                        .setMessage(R.string.atualizacao_permissao_instalar)
                        .setPositiveButton(android.R.string.ok, (d, w) -> {
                            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                            startActivity(settings);
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        }
    }

    /**
     * Builds the update dialog body: a text line with the version and date, the link, and a
     * confirmation line. The link can be selected, and tapping it opens the browser.
     */
    private View criarDialogAtualizacaoView(String versao, String dataVersao, String link) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (getResources().getDisplayMetrics().density * 16);
        container.setPadding(pad, pad, pad, pad);

        TextView msgInfo = new TextView(this);
        msgInfo.setText(getString(R.string.atualizacao_msg_info_template, versao, dataVersao));
        msgInfo.setTextSize(14f);
        container.addView(msgInfo);

        TextView linkView = new TextView(this);
        linkView.setText(link);
        linkView.setTextIsSelectable(true);
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        linkView.setTextColor(getColor(R.color.agora_azul));
        // Half the container padding above and below separates the link from the two text lines.
        linkView.setPadding(0, pad / 2, 0, pad / 2);
        linkView.setOnClickListener(v -> {
            logUpdate("Link do APK clicado manualmente pelo usu\u00e1rio.");
            abrirLinkNoNavegador(link);
        });
        container.addView(linkView);

        TextView msgConfirm = new TextView(this);
        msgConfirm.setText(getString(R.string.atualizacao_msg_confirmar));
        msgConfirm.setTextSize(14f);
        container.addView(msgConfirm);
        return container;
    }

    /**
     * A blank link is ignored. The link is trimmed before parsing, and any failure, such as having
     * no activity to open it, shows a short Toast.
     */
    private void abrirLinkNoNavegador(String link) {
        if (link == null || link.trim().isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim()));
            startActivity(intent);
            logUpdate("Abrindo link no navegador: " + link.trim());
        } catch (Exception e) {
            logUpdateError("Falha ao abrir link no navegador: " + e.getMessage());
            Toast.makeText(this, "Nao foi possivel abrir o link no navegador.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the trimmed link as plain text. It does nothing for a blank link or when there is no
     * clipboard service.
     */
    private void copiarLinkParaAreaTransferencia(String link) {
        if (link == null || link.trim().isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        ClipData clip = ClipData.newPlainText("apk_update_link", link.trim());
        clipboard.setPrimaryClip(clip);
        logUpdate("Link do APK copiado para \u00e1rea de transfer\u00eancia.");
        Toast.makeText(this, R.string.atualizacao_link_copiado, Toast.LENGTH_SHORT).show();
    }

    /**
     * The button text is rebuilt on every resume. A parked install is retried only once the
     * permission is granted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        atualizarTextoBotaoAtualizacao();
        if (pendingInstallPath != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            if (canInstall) {
                String path = pendingInstallPath;
                // The field is cleared before the retry. If the permission is missing again,
                // instalarApkArquivo sets it once more.
                pendingInstallPath = null;
                logUpdate("Permiss\u00e3o concedida. Retomando instala\u00e7\u00e3o do APK.");
                instalarApkArquivo(new File(path));
            }
        }
    }

    /**
     * Stops the poller and the dialog and removes the receiver before the base class tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        encerrarProgresso();
        desregistrarReceiverDownload();
        super.onDestroy();
    }

    /**
     * Returns milliseconds, or 0 for any non-positive input, and the update check treats 0 as
     * never newer. For example, 1,700,000,000 becomes 1,700,000,000,000, while 1,700,000,000,000
     * is returned unchanged.
     */
    private long normalizarTimestampRemoto(long rawTs) {
        if (rawTs <= 0) return 0L;
        // Valores abaixo de 1e12 vêm em segundos; converte para milissegundos.
        return rawTs < 1000000000000L ? (rawTs * 1000L) : rawTs;
    }
}
