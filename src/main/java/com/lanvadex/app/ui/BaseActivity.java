package com.lanvadex.app.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanvadex.app.R;
import com.lanvadex.app.data.ApiClient;
import com.lanvadex.app.data.AuthApi;
import com.lanvadex.app.data.AuthManager;
import com.lanvadex.app.data.PreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base para todas as Activities.
 * Monitora sessão única: o app fica nesta conta enquanto estiver aberto.
 * Se o login for realizado em outro aparelho, esta sessão é desconectada.
 */
public abstract class BaseActivity extends AppCompatActivity implements ApiClient.OnSessionInvalidListener {

    /**
     * At 30 000 ms this validates about twice a minute, and only while a protected screen is in
     * the foreground.
     */
    private static final long VALIDAR_SESSAO_INTERVALO_MS = 30_000; // Valida a cada 30s
    // Tempo que o usuário anterior continua conectado após outro acesso
    private static final long LOGOUT_APOS_OUTRO_ACESSO_MS = 15_000;

    private AuthManager authManager;
    private Handler handlerSessao;
    private Runnable runnableValidarSessao;
    private AlertDialog dialogOutroAcesso;

    /** Telas que não exigem validação de sessão (login/cadastro). */
    private boolean isPublicAuthScreen() {
        return this instanceof LoginActivity || this instanceof RegisterActivity;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (authManager == null) {
            authManager = new AuthManager(this);
        }
        // Registers this instance on every start, so the most recently started screen gets the
        // session-invalid callback. onDestroy (only while this screen holds it) and both logout paths clear it.
        ApiClient.setSessionInvalidListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mantém a tela sempre ligada enquanto o app estiver aberto
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (authManager == null) {
            authManager = new AuthManager(this);
        }
        // Validação de plano: se a conta não está mais liberada, encerra e volta ao login
        if (!isPublicAuthScreen() && authManager.getLoggedUser() != null && !authManager.isAccessAllowed()) {
            encerrarSessaoPlanoExpirado();
            return;
        }
        // Login and register screens never start periodic validation. They also skip the plan
        // check above.
        if (isPublicAuthScreen()) return;
        String token = authManager.getSessionToken();
        // Validation runs only with a non-empty token: once immediately, then every 30 s.
        if (token != null && !token.isEmpty()) {
            validarSessaoAgora();
            agendarProximaValidacao();
        }
    }

    /** Chamado quando o app detecta que o plano do usuário expirou. Encerra a conta e leva ao login. */
    protected void encerrarSessaoPlanoExpirado() {
        // The timer stops and the listener is cleared first. Otherwise a pending validation or
        // session-invalid callback could start the 15 s dialog flow during this logout.
        cancelarValidacaoPeriodica();
        ApiClient.setSessionInvalidListener(null);
        String token = authManager.getSessionToken();
        if (token != null && !token.isEmpty()) {
            // The token is read and the request enqueued before logout(). Its result is ignored,
            // and the local logout below does not wait for it.
            ApiClient.getApi(this).expirarPlano().enqueue(new Callback<AuthApi.ExpirarPlanoResponse>() {
                @Override public void onResponse(Call<AuthApi.ExpirarPlanoResponse> c, Response<AuthApi.ExpirarPlanoResponse> r) {}
                @Override public void onFailure(Call<AuthApi.ExpirarPlanoResponse> c, Throwable t) {}
            });
        }
        // The stored user and the local plan status are marked expired before logging out.
        AuthManager.Usuario usuario = authManager.getLoggedUser();
        if (usuario != null) {
            usuario.status = "Expirado";
            usuario.plano = "Expirado";
            authManager.setLoggedUser(usuario);
            authManager.setPlanoStatusLocal("Expirado", "Expirado");
        }
        authManager.logout();
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK makes login the only activity in a fresh task, so Back
        // cannot return to a protected screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Toast.makeText(this, R.string.plano_teste_expirado_msg, Toast.LENGTH_LONG).show();
        finishAffinity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops when the screen is not in the foreground. onResume restarts it.
        cancelarValidacaoPeriodica();
    }

    @Override
    protected void onDestroy() {
        ApiClient.clearSessionInvalidListener(this);
        cancelarValidacaoPeriodica();
        if (dialogOutroAcesso != null && dialogOutroAcesso.isShowing()) {
            dialogOutroAcesso.dismiss();
        }
        super.onDestroy();
    }

    private void validarSessaoAgora() {
        String token = authManager != null ? authManager.getSessionToken() : null;
        if (token == null || token.isEmpty()) return;
        ApiClient.getApi(this).validarSessao(token).enqueue(new Callback<AuthApi.ValidarSessaoResponse>() {
            @Override
            public void onResponse(Call<AuthApi.ValidarSessaoResponse> call, Response<AuthApi.ValidarSessaoResponse> response) {}
            @Override
            public void onFailure(Call<AuthApi.ValidarSessaoResponse> call, Throwable t) {}
        });
    }

    /**
     * Any pending run is cancelled before posting, so each activity keeps at most one chain. Each
     * run re-posts itself 30 s later.
     */
    private void agendarProximaValidacao() {
        cancelarValidacaoPeriodica();
        if (handlerSessao == null) handlerSessao = new Handler(Looper.getMainLooper());
        runnableValidarSessao = () -> {
            validarSessaoAgora();
            agendarProximaValidacao();
        };
        handlerSessao.postDelayed(runnableValidarSessao, VALIDAR_SESSAO_INTERVALO_MS);
    }

    private void cancelarValidacaoPeriodica() {
        if (handlerSessao != null && runnableValidarSessao != null) {
            handlerSessao.removeCallbacks(runnableValidarSessao);
            // Clearing the runnable makes repeated cancels do nothing.
            runnableValidarSessao = null;
        }
    }

    /**
     * Chamado quando a sessão é invalidada (acesso em outro aparelho).
     * Mantém o usuário anterior "logado" por até 15 segundos antes de desconectar.
     */
    @Override
    public void onSessionInvalid() {
        // The dialog and navigation always run on the main thread, whichever thread invokes the
        // listener.
        runOnUiThread(() -> {
            // Se está na tela de login/cadastro, limpa a sessão local imediatamente (sem dialog)
            if (isPublicAuthScreen()) {
                if (authManager == null) {
                    authManager = new AuthManager(this);
                }
                authManager.logout();
                return;
            }

            // Em outras telas, mantém o usuário anterior "logado" por até 15 segundos
            cancelarValidacaoPeriodica();
            ApiClient.setSessionInvalidListener(null);

            // A repeated call while the dialog is showing is ignored, so only one 15 s logout gets
            // scheduled.
            if (dialogOutroAcesso != null && dialogOutroAcesso.isShowing()) return;

            dialogOutroAcesso = new AlertDialog.Builder(this)
                    .setTitle(R.string.sessao_outro_acesso_titulo)
                    .setMessage(R.string.sessao_outro_acesso_msg)
                    .setCancelable(false)
                    .create();
            dialogOutroAcesso.show();

            // Após 15 segundos, desconecta e redireciona para login
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Runs 15 000 ms after the dialog appears. The dialog is not cancelable, so the
                // user cannot dismiss it before then.
                if (dialogOutroAcesso != null && dialogOutroAcesso.isShowing()) {
                    dialogOutroAcesso.dismiss();
                }
                (new AuthManager(this)).logout();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finishAffinity();
            }, LOGOUT_APOS_OUTRO_ACESSO_MS);
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is re-applied on every focus gain, because dialogs or a swipe can bring
        // the system bars back.
        if (hasFocus) hideSystemUi();
    }

    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        android.view.View.SYSTEM_UI_FLAG_FULLSCREEN |
                        android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Executa feedback (vibração/som) baseado nas preferências do usuário.
     */
    protected void performFeedback(android.view.View view) {
        if (view == null) return;
        // Preferences are read on every click, so a changed vibration or sound setting applies to
        // the next click.
        PreferencesManager prefs = new PreferencesManager(view.getContext());
        if (prefs.isHapticEnabled()) {
            view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (prefs.isSoundEnabled()) {
            view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        }
    }
}
