/*
 * Creates a new account and signs the user in. doCadastro validates the form locally, stopping at
 * the first failing field with that field's own toast. It then sends a registration request with
 * the device id. On success it stores the returned or locally built user, the expiry date, plan
 * and token in AuthManager, forces keep-logged-in on and opens HomeActivity. Every request
 * outcome, and each onPause, calls AppLogger.save with this activity.
 */
package com.lanvadex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvadex.app.R;
import com.lanvadex.app.data.ApiClient;
import com.lanvadex.app.data.AppLogger;
import com.lanvadex.app.data.AuthApi;
import com.lanvadex.app.data.AuthManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Tela de cadastro de novo usuário.
 *
 * Permite criar uma nova conta, validada no servidor.
 *
 * <p>Campos obrigatórios:</p>
 * <ul>
 *   <li>Nome completo</li>
 *   <li>Email válido</li>
 *   <li>Senha (mínimo 6 caracteres)</li>
 *   <li>Confirmação de senha</li>
 * </ul>
 *
 * @see BaseActivity
 * @see LoginActivity
 * @see AuthManager
 */
public class RegisterActivity extends BaseActivity {

    /** Tag para logs. */
    private static final String TAG = "RegisterActivity";

    /** Campo de nome completo. */
    private EditText editNome;

    /** Campo de email. */
    private EditText editEmail;

    /** Campo de telefone (opcional). */
    private EditText editTelefone;

    /** Campo de senha. */
    private EditText editSenha;

    /** Campo de confirmação de senha. */
    private EditText editConfirmarSenha;

    /** Gerenciador de autenticação. */
    private AuthManager authManager;

    /**
     * Inicializa a tela de cadastro.
     *
     * @param savedInstanceState Estado salvo anteriormente
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        AppLogger.i(TAG, "=== RegisterActivity iniciada ===");
        // AuthManager is used here only to read the device id and to store the new session.
        authManager = new AuthManager(this);

        editNome = findViewById(R.id.reg_nome);
        editEmail = findViewById(R.id.reg_email);
        editTelefone = findViewById(R.id.reg_telefone);
        editSenha = findViewById(R.id.reg_senha);
        editConfirmarSenha = findViewById(R.id.reg_confirmar_senha);

        // Only the save button is wired up; no field is read until it is tapped.
        findViewById(R.id.reg_salvar).setOnClickListener(v -> doCadastro());
    }

    private void doCadastro() {
        // The fields are dereferenced without null checks, so the layout must provide all five
        // ids.
        String nome = editNome.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        String telefone = editTelefone.getText().toString().trim();
        // Passwords are not trimmed, so the equality check below compares them exactly, including
        // spaces.
        String senha = editSenha.getText().toString();
        String confirmar = editConfirmarSenha.getText().toString();

        AppLogger.i(TAG, "=== Iniciando cadastro ===");
        AppLogger.d(TAG, "Nome: " + nome);
        AppLogger.d(TAG, "Email: " + email);
        AppLogger.d(TAG, "Telefone: " + telefone);
        AppLogger.d(TAG, "Senha length: " + senha.length());

        // The limits are: name 1–50 characters after trimming, email 1–80 plus a pattern match,
        // phone 0–30, password 6–50. Order matters: a five-character password such as "abc12"
        // fails on length even when the confirmation matches.
        if (nome.isEmpty() || nome.length() > 50) {
            AppLogger.w(TAG, "Erro validação: nome inválido");
            Toast.makeText(this, R.string.cadastro_erro_nome, Toast.LENGTH_SHORT).show();
            return;
        }
        if (email.isEmpty() || email.length() > 80) {
            AppLogger.w(TAG, "Erro validação: email vazio ou muito longo");
            Toast.makeText(this, R.string.cadastro_erro_email, Toast.LENGTH_SHORT).show();
            return;
        }
        // The pattern check runs only after the length check, so an empty email reports
        // cadastro_erro_email rather than the invalid-format message.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AppLogger.w(TAG, "Erro validação: email inválido");
            Toast.makeText(this, R.string.cadastro_erro_email_invalido, Toast.LENGTH_SHORT).show();
            return;
        }
        // The phone is optional, so only its maximum length is checked.
        if (telefone.length() > 30) {
            AppLogger.w(TAG, "Erro validação: telefone muito longo");
            Toast.makeText(this, R.string.cadastro_erro_telefone, Toast.LENGTH_SHORT).show();
            return;
        }
        if (senha.length() < 6 || senha.length() > 50) {
            AppLogger.w(TAG, "Erro validação: senha com tamanho inválido");
            Toast.makeText(this, R.string.cadastro_erro_senha, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!senha.equals(confirmar)) {
            AppLogger.w(TAG, "Erro validação: senhas não conferem");
            Toast.makeText(this, R.string.cadastro_erro_senha_diferente, Toast.LENGTH_SHORT).show();
            return;
        }

        AuthApi.CadastroRequest req = new AuthApi.CadastroRequest();
        req.nome_completo = nome;
        req.email = email;
        // An empty phone is sent as null rather than an empty string; the fallback user below does
        // the same.
        req.telefone = telefone.isEmpty() ? null : telefone;
        req.senha = senha;
        req.confirmar_senha = confirmar;
        req.device_id = authManager.getDeviceId(this);

        AppLogger.i(TAG, "Device ID: " + req.device_id);
        AppLogger.i(TAG, "Chamando API de cadastro...");
        AppLogger.d(TAG, "URL: " + ApiClient.getBaseUrl(this) + "cadastro.php");

        ApiClient.getApi(this).cadastro(req).enqueue(new Callback<AuthApi.CadastroResponse>() {
            @Override
            public void onResponse(Call<AuthApi.CadastroResponse> call, Response<AuthApi.CadastroResponse> response) {
                AppLogger.i(TAG, "onResponse recebido - HTTP " + response.code());
                runOnUiThread(() -> {
                    AuthApi.CadastroResponse body = response.body();
                    if (body != null) {
                        AppLogger.d(TAG, "Response ok: " + body.ok);
                        if (body.erro != null) {
                            AppLogger.w(TAG, "Response erro: " + body.erro);
                        }
                        if (body.usuario != null) {
                            AppLogger.i(TAG, "Usuario criado: ID " + body.usuario.id);
                        }
                    } else {
                        AppLogger.e(TAG, "Response body é NULL");
                    }

                    // Unlike login, usuario is not required here: HTTP 2xx, a body and ok=true are
                    // enough.
                    if (response.isSuccessful() && body != null && body.ok) {
                        AppLogger.i(TAG, "Cadastro SUCCESS!");
                        AuthManager.Usuario u = body.usuario;
                        // The fallback user is built from the form with fixed perfil "Cliente",
                        // status "Ativo" and plano "Teste"; it has no id.
                        if (u == null) {
                            AppLogger.w(TAG, "Usuario null no response, criando localmente");
                            u = new AuthManager.Usuario();
                            u.nome_completo = nome;
                            u.email = email;
                            u.telefone = telefone.isEmpty() ? null : telefone;
                            u.perfil = "Cliente";
                            u.status = "Ativo";
                            u.plano = "Teste";
                        }
                        // Expiry, plan and status are stored only when the response carries
                        // data_vencimento. Plan and status are then passed as the user holds them,
                        // which for the fallback user means "Teste" and "Ativo".
                        if (body.data_vencimento != null) {
                            u.data_vencimento = body.data_vencimento;
                            authManager.setTrialDataVencimento(body.data_vencimento);
                            authManager.setPlanoStatusLocal(u.plano, u.status);
                            AppLogger.d(TAG, "Data vencimento: " + body.data_vencimento);
                        }
                        authManager.setLoggedUser(u);
                        // setSessionToken is skipped when no token came back.
                        if (body.token != null) {
                            authManager.setSessionToken(body.token);
                            AppLogger.d(TAG, "Token recebido e salvo");
                        }
                        // Keep-logged-in is forced on regardless of any user choice, so the next
                        // LoginActivity start tries the auto-login path.
                        authManager.setKeepLoggedIn(true);

                        AppLogger.i(TAG, "Redirecionando para HomeActivity");
                        // The log is saved before the toast and navigation, so it already includes
                        // the success entries.
                        AppLogger.save(RegisterActivity.this);

                        Toast.makeText(RegisterActivity.this, R.string.cadastro_ok, Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(RegisterActivity.this, HomeActivity.class));
                        finish();
                    } else {
                        // Without a server error text, cadastro_erro_rede is shown even for HTTP
                        // error statuses.
                        String msg = (body != null && body.erro != null) ? body.erro : getString(R.string.cadastro_erro_rede);
                        AppLogger.e(TAG, "Cadastro FALHOU: " + msg);
                        AppLogger.save(RegisterActivity.this);
                        Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<AuthApi.CadastroResponse> call, Throwable t) {
                AppLogger.e(TAG, "onFailure - Erro de rede/conexão", t);
                runOnUiThread(() -> {
                    String msg = getString(R.string.cadastro_erro_rede);
                    // Same exception-to-message mapping as login; unmatched types keep
                    // cadastro_erro_rede.
                    if (t != null) {
                        String tipo = t.getClass().getSimpleName();
                        String detalhe = t.getMessage() != null ? tipo + ": " + t.getMessage() : tipo;
                        AppLogger.e(TAG, "Tipo do erro: " + detalhe);
                        if (t instanceof java.net.SocketTimeoutException) {
                            msg = "Servidor demorou para responder. Tente novamente.";
                        } else if (t instanceof java.net.UnknownHostException) {
                            msg = "Não foi possível conectar ao servidor. Verifique sua conexão.";
                        } else if (t instanceof javax.net.ssl.SSLException) {
                            msg = "Erro de segurança na conexão. Tente novamente.";
                        } else if (t instanceof java.net.ConnectException) {
                            msg = "Não foi possível conectar. Servidor pode estar offline.";
                        }
                    }
                    AppLogger.e(TAG, "Mensagem exibida: " + msg);
                    // Saved here too, so failed attempts are kept in the log as well.
                    AppLogger.save(RegisterActivity.this);
                    Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    @Override
    protected void onPause() {
        // Runs on every pause, including the one triggered by finish() after a successful
        // registration.
        super.onPause();
        // Salva logs ao sair da tela
        AppLogger.save(this);
    }
}
