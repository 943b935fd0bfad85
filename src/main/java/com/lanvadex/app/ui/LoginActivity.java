/*
 * Signs a user in from an email or user name and a password, then opens HomeActivity. onCreate can
 * skip the form: if the keep-logged-in flag is set, a stored user exists and AuthManager allows
 * access, it goes straight to HomeActivity. Otherwise it wires the buttons. doLogin checks the
 * master credentials locally first. Any other login is sent with the device id through the
 * Retrofit API, and the returned expiry date, plan, permissions, user and token are written to
 * AuthManager before navigating. Both successful paths call finish(), so Back from HomeActivity
 * does not return to this screen.
 */
package com.lanvadex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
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
 * Tela de login do usuário.
 *
 * Permite ao usuário autenticar usando email/usuário e senha.
 * O login é validado via WebAPI ou localmente com login "master".
 *
 * <p>Funcionalidades:</p>
 * <ul>
 *   <li>Login com email/usuario e senha</li>
 *   <li>Opção "Manter conectado" para login automático</li>
 *   <li>Login master para acesso administrativo</li>
 *   <li>Validação de acesso do plano trial</li>
 * </ul>
 *
 * @see BaseActivity
 * @see RegisterActivity
 * @see HomeActivity
 * @see AuthManager
 */
public class LoginActivity extends BaseActivity {

    /** Tag para logs. */
    private static final String TAG = "LoginActivity";

    /** Campo de email/usuário. */
    private EditText editEmail;

    /** Campo de senha. */
    private EditText editSenha;

    /** Checkbox para manter logado. */
    private CheckBox checkManterConectado;

    /** Gerenciador de autenticação. */
    private AuthManager authManager;

    /**
     * Inicializa a tela de login.
     * Verifica se usuário já está logado.
     *
     * @param savedInstanceState Estado salvo anteriormente (nulo se nova instância)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppLogger.i(TAG, "=== LoginActivity iniciada ===");
        AppLogger.i(TAG, "API Base URL: " + ApiClient.getBaseUrl(this));
        // One AuthManager per activity instance; the auto-login check and every write in doLogin
        // go through it, so it must exist before either runs.
        authManager = new AuthManager(this);
        AppLogger.d(TAG, "AuthManager criado. API User: " + authManager.getApiUser());

        editEmail = findViewById(R.id.login_email);
        editSenha = findViewById(R.id.login_senha);
        checkManterConectado = findViewById(R.id.login_manter_conectado);
        // The checkbox starts from the stored flag, and each successful login writes the checked
        // state back, so the user's last choice carries over.
        checkManterConectado.setChecked(authManager.isKeepLoggedIn());

        // Auto-login quando "manter conectado" está ativo e há usuário salvo
        if (authManager.isKeepLoggedIn() && authManager.getLoggedUser() != null) {
            // Both the flag and a stored user are required; a user saved while the box was
            // unchecked still sees the form.
            AppLogger.i(TAG, "Usuário já logado, verificando acesso...");
            // When access is refused, the session is cleared with logout() and a long toast is
            // shown. Execution then falls through to the normal form setup below.
            if (authManager.isAccessAllowed()) {
                AppLogger.i(TAG, "Acesso permitido, redirecionando para Home");
                startActivity(new Intent(this, HomeActivity.class));
                // finish() plus return keeps listeners off a closing activity and removes login
                // from the back stack.
                finish();
                return;
            } else {
                AppLogger.w(TAG, "Acesso não permitido, fazendo logout");
                authManager.logout();
                Toast.makeText(this, R.string.plano_teste_expirado_msg, Toast.LENGTH_LONG).show();
            }
        }

        findViewById(R.id.login_entrar).setOnClickListener(v -> doLogin());
        TextView tvCadastrar = findViewById(R.id.login_cadastrar);
        // The registration link is optional in the layout; if it is absent, no listener is
        // attached. RegisterActivity is started without finish(), so Back from it returns here.
        if (tvCadastrar != null) {
            tvCadastrar.setOnClickListener(v -> {
                performFeedback(v);
                AppLogger.i(TAG, "Abrindo tela de cadastro");
                startActivity(new Intent(this, RegisterActivity.class));
            });
        }
    }

    /**
     * Método executado ao clicar no botão de login.
     * Valida campos, tenta login local (master) ou via API.
     */
    private void doLogin() {
        String login = editEmail != null ? editEmail.getText().toString().trim() : "";
        String senha = editSenha != null ? editSenha.getText().toString() : "";

        AppLogger.i(TAG, "=== Iniciando login ===");
        AppLogger.d(TAG, "Email: " + login);
        AppLogger.d(TAG, "Senha length: " + senha.length());

        // An empty field stops here with a short toast, before any master check or network call.
        if (login.isEmpty() || senha.isEmpty()) {
            AppLogger.w(TAG, "Campos vazios - email ou senha");
            Toast.makeText(this, R.string.login_erro_campos, Toast.LENGTH_SHORT).show();
            return;
        }

        // A master match never reaches the network. It stores AuthManager.getMasterUser() and the
        // checkbox state but sets no session token, expiry, plan or permissions.
        if (authManager.isMasterLogin(login, senha)) {
            AppLogger.i(TAG, "Login Master detectado");
            authManager.setLoggedUser(AuthManager.getMasterUser());
            authManager.setKeepLoggedIn(checkManterConectado.isChecked());
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }

        // The device id is sent together with the credentials in the LoginRequest.
        String deviceId = authManager.getDeviceId(this);
        AppLogger.i(TAG, "Device ID: " + deviceId);
        AppLogger.i(TAG, "Chamando API de login...");
        AppLogger.d(TAG, "URL: " + ApiClient.getBaseUrl(this) + "login.php");

        AuthApi.LoginRequest request = new AuthApi.LoginRequest(login, senha, deviceId);
        // enqueue returns immediately; the result comes back later through exactly one of the two
        // callbacks below.
        ApiClient.getApi(this).login(request).enqueue(new Callback<AuthApi.LoginResponse>() {
            @Override
            public void onResponse(Call<AuthApi.LoginResponse> call, Response<AuthApi.LoginResponse> response) {
                AppLogger.i(TAG, "onResponse recebido - HTTP " + response.code());
                // All view and toast work is posted with runOnUiThread.
                runOnUiThread(() -> {
                    AuthApi.LoginResponse body = response.body();
                    if (body != null) {
                        AppLogger.d(TAG, "Response ok: " + body.ok);
                        if (body.erro != null) {
                            AppLogger.w(TAG, "Response erro: " + body.erro);
                        }
                        if (body.usuario != null) {
                            AppLogger.i(TAG, "Usuario recebido: " + body.usuario.nome_completo);
                        }
                    } else {
                        AppLogger.e(TAG, "Response body é NULL");
                    }
                    // Success needs all four conditions: an HTTP 2xx status, a parsed body, ok
                    // true and a non-null usuario. For example, HTTP 200 with ok=true but usuario
                    // null goes to the error branch.
                    if (response.isSuccessful() && body != null && body.ok && body.usuario != null) {
                        AppLogger.i(TAG, "Login SUCCESS!");
                        AuthManager.Usuario u = body.usuario;
                        // The top-level expiry date wins over the user's own. If the body has "A"
                        // and the user has "B", "A" is stored on the user and in AuthManager. If
                        // both are null, neither is touched.
                        String dataVenc = (body.data_vencimento != null) ? body.data_vencimento : u.data_vencimento;
                        if (dataVenc != null) {
                            u.data_vencimento = dataVenc;
                            authManager.setTrialDataVencimento(dataVenc);
                            AppLogger.d(TAG, "Data vencimento: " + dataVenc);
                        }

                        // Plan and status are stored only as a pair; if either is null, both are
                        // skipped.
                        if (u.plano != null && u.status != null) {
                            authManager.setPlanoStatusLocal(u.plano, u.status);
                            AppLogger.d(TAG, "Plano: " + u.plano + ", Status: " + u.status);
                        }

                        if (body.permissoes != null) {
                            // The five flags are copied one by one into a new
                            // AuthManager.Permissoes, because the response holds them in a
                            // different type.
                            AuthManager.Permissoes perms = new AuthManager.Permissoes();
                            perms.pode_config = body.permissoes.pode_config;
                            perms.pode_ao_vivo = body.permissoes.pode_ao_vivo;
                            perms.pode_futebol = body.permissoes.pode_futebol;
                            perms.pode_filmes = body.permissoes.pode_filmes;
                            perms.pode_series = body.permissoes.pode_series;
                            authManager.setPermissions(perms);
                            AppLogger.d(TAG, "Permissões salvas");
                        } else {
                            // Servidor não enviou permissões → limpar cache local
                            authManager.setPermissions(null);
                        }

                        // The user, token and keep-logged-in flag are written only after expiry,
                        // plan and permissions are stored. setSessionToken is called even when
                        // body.token is null.
                        authManager.setLoggedUser(u);
                        authManager.setSessionToken(body.token);
                        authManager.setKeepLoggedIn(checkManterConectado.isChecked());

                        AppLogger.i(TAG, "Redirecionando para HomeActivity");
                        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                        finish();
                    } else {
                        String msg;
                        // The server's erro text is shown as-is when present; otherwise the
                        // generic login_erro_invalido string is used.
                        if (body != null && body.erro != null) {
                            msg = body.erro;
                        } else {
                            msg = getString(R.string.login_erro_invalido);
                        }
                        AppLogger.e(TAG, "Login FALHOU: " + msg);
                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<AuthApi.LoginResponse> call, Throwable t) {
                // onFailure covers requests that got no HTTP response at all, so there is no body
                // to inspect.
                AppLogger.e(TAG, "onFailure - Erro de rede/conexão", t);
                runOnUiThread(() -> {
                    String msg = getString(R.string.login_erro_rede);
                    // Four exception types get fixed messages; any other Throwable keeps
                    // login_erro_rede. For example, an UnknownHostException shows the "Verifique
                    // sua conexão" text.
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
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                });
            }
        });
    }
}
