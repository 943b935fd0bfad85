/*
 * Home screen with four content cards plus profile and settings icons. It shows or hides each card
 * according to the logged user's profile and permissions, and shows a summary of the plan's due
 * date. onCreate wires the views and focus styling, applies permissions once from what AuthManager
 * has stored locally, and fills the summary. On each onResume it checks local access and, unless
 * the user is Master, asks the API for fresh plan data. The reply is written back into
 * AuthManager, and both the summary and the card setup are then rebuilt from that shared state.
 * Card clicks go through abrirSePermitido, which checks access again at click time.
 */
package com.lanvadex.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvadex.app.R;
import com.lanvadex.app.data.ApiClient;
import com.lanvadex.app.data.AuthApi;
import com.lanvadex.app.data.AuthManager;
import com.google.android.material.card.MaterialCardView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends BaseActivity {

    /**
     * Holds the logged user, permissions, session token and local plan fields; every method below
     * reads through it, so it must be created before any of them runs.
     */
    private AuthManager authManager;
    /**
     * The three plan summary views; atualizarResumoPlano hides the container and returns if any of
     * them is null.
     */
    private LinearLayout trialContainer;
    private TextView trialVencimento;
    private TextView trialLabel;
    /** Evita múltiplas verificações de plano simultâneas */
    private boolean isCheckingPlan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before findViewById, or every lookup below returns null.
        setContentView(R.layout.activity_home);

        // Created before aplicarPermissoesHome and atualizarResumoPlano run, since both
        // dereference it without a null check.
        authManager = new AuthManager(this);

        View cardAoVivo = findViewById(R.id.card_ao_vivo);
        View cardFutebol = findViewById(R.id.card_futebol);
        View cardFilmes = findViewById(R.id.card_filmes);
        View cardSeries = findViewById(R.id.card_series);
        View iconConfig = findViewById(R.id.icon_config);
        View iconPerfil = findViewById(R.id.icon_perfil);

        // Resumo do plano
        trialContainer = findViewById(R.id.home_trial_container);
        trialVencimento = findViewById(R.id.home_trial_vencimento);
        trialLabel = findViewById(R.id.home_trial_label);

        // Foco estilo borda branca fina
        int strokeWidthPx = (int) (3 * getResources().getDisplayMetrics().density);
        // One listener is shared by the four cards: the stroke is 3 dp in pixels, for example
        // density 2.0 gives 6 px, white while focused and width 0 with a transparent color when
        // focus leaves; views that are not MaterialCardView are left alone.
        View.OnFocusChangeListener listener = (v, hasFocus) -> {
            if (v instanceof MaterialCardView) {
                MaterialCardView card = (MaterialCardView) v;
                card.setStrokeWidth(hasFocus ? strokeWidthPx : 0);
                card.setStrokeColor(hasFocus ? Color.WHITE : Color.TRANSPARENT);
            }
        };

        // Each view is null-checked because findViewById returns null when the inflated layout
        // lacks that id.
        if (cardAoVivo != null) cardAoVivo.setOnFocusChangeListener(listener);
        if (cardFutebol != null) cardFutebol.setOnFocusChangeListener(listener);
        if (cardFilmes != null) cardFilmes.setOnFocusChangeListener(listener);
        if (cardSeries != null) cardSeries.setOnFocusChangeListener(listener);

        // Ícones do topo: opacidade 0.75 → 1.0 e cor branco → azul ao receber foco
        if (iconPerfil != null) {
            // Starts at 0.75 to match the unfocused state that the listener restores.
            iconPerfil.setAlpha(0.75f);
            iconPerfil.setOnFocusChangeListener((v, hasFocus) -> {
                v.setAlpha(hasFocus ? 1.0f : 0.75f);
                // The tint switches between the blue and white color resources, so focus is
                // visible both through opacity and through color.
                if (v instanceof ImageView) {
                    ((ImageView) v).setColorFilter(ColorHelper.getColor(this, hasFocus ? R.color.agora_azul : R.color.agora_branco));
                }
            });
            // Profile opens directly, without the access check that the cards go through.
            iconPerfil.setOnClickListener(v -> {
                performFeedback(v);
                startActivity(new Intent(this, ProfileActivity.class));
            });
        }

        if (iconConfig != null) {
            iconConfig.setAlpha(0.75f);
            iconConfig.setOnFocusChangeListener((v, hasFocus) -> {
                v.setAlpha(hasFocus ? 1.0f : 0.75f);
                if (v instanceof ImageView) {
                    ((ImageView) v).setColorFilter(ColorHelper.getColor(this, hasFocus ? R.color.agora_azul : R.color.agora_branco));
                }
            });
            // aplicarPermissoesHome runs right after and replaces or clears this click listener in
            // every branch that has a logged user.
            iconConfig.setOnClickListener(v -> {
                performFeedback(v);
                startActivity(new Intent(this, ConfigActivity.class));
            });
        }

        // Aplicar permissões (Master sempre vê tudo)
        aplicarPermissoesHome(cardAoVivo, cardFutebol, cardFilmes, cardSeries, iconConfig);

        // Primeira atualização do resumo; a chamada à API ocorre em onResume.
        atualizarResumoPlano();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Garantir instância do authManager
        if (authManager == null) {
            authManager = new AuthManager(this);
        }

        // Se a sessão local já estiver marcada como expirada, encerrar imediatamente
        if (!authManager.isAccessAllowed()) {
            // Runs before any network call, so a session already flagged as not allowed ends
            // without contacting the API.
            encerrarSessaoPlanoExpirado();
            return;
        }

        // Sempre que a Home volta ao foco, consultar a API para manter plano/permissões atualizados
        verificarPlanoNaApi();
    }

    /**
     * Sets each card's visibility and click handler in three tiers: a Master user gets everything
     * visible, a missing permissions object keeps the current visibility and only wires clicks,
     * and otherwise each permission flag either shows and wires its view or hides it with a null
     * listener. Because this runs from onCreate and again after every plan check, each branch
     * resets what it controls.
     */
    private void aplicarPermissoesHome(View cardAoVivo, View cardFutebol, View cardFilmes, View cardSeries, View iconConfig) {
        // Se for Master, sempre mostra tudo
        AuthManager.Usuario usuario = authManager.getLoggedUser();
        // With no logged user nothing is changed, so the views keep whatever state the layout or a
        // previous call left.
        if (usuario == null) {
            return;
        }

        // Master is matched by perfil or by plano, ignoring case; a null perfil is compared as an
        // empty string, and a null plano simply fails equalsIgnoreCase.
        boolean isMaster = "Master".equalsIgnoreCase(usuario.perfil != null ? usuario.perfil : "")
                || "Master".equalsIgnoreCase(usuario.plano);

        if (isMaster) {
            // Visibility is forced to VISIBLE because an earlier call with restricted permissions
            // may have set it to GONE.
            if (cardAoVivo != null) {
                cardAoVivo.setVisibility(View.VISIBLE);
                cardAoVivo.setOnClickListener(v -> {
                    performFeedback(v);
                    abrirSePermitido(LiveActivity.class);
                });
            }
            if (cardFutebol != null) {
                cardFutebol.setVisibility(View.VISIBLE);
                cardFutebol.setOnClickListener(v -> {
                    performFeedback(v);
                    abrirSePermitido(FutebolActivity.class);
                });
            }
            if (cardFilmes != null) {
                cardFilmes.setVisibility(View.VISIBLE);
                cardFilmes.setOnClickListener(v -> {
                    performFeedback(v);
                    abrirSePermitido(FilmesActivity.class);
                });
            }
            if (cardSeries != null) {
                cardSeries.setVisibility(View.VISIBLE);
                cardSeries.setOnClickListener(v -> {
                    performFeedback(v);
                    abrirSePermitido(SeriesActivity.class);
                });
            }
            if (iconConfig != null) {
                iconConfig.setVisibility(View.VISIBLE);
                iconConfig.setOnClickListener(v -> {
                    performFeedback(v);
                    startActivity(new Intent(this, ConfigActivity.class));
                });
            }
            return;
        }

        // The permission flags used below come from the last stored Permissoes, which
        // verificarPlanoNaApi refreshes from the API.
        AuthManager.Permissoes perms = authManager.getPermissions();
        if (perms == null) {
            // Sem info de permissões: mantém a visibilidade atual e apenas define os cliques
            if (cardAoVivo != null) {
                // Even without permission data, card clicks still go through abrirSePermitido, so
                // an expired session is ended at click time instead of opening the screen.
                cardAoVivo.setOnClickListener(v -> {
                    performFeedback(v);
                    abrirSePermitido(LiveActivity.class);
                });
            }
            View.OnClickListener emBreveHome = v -> {
                performFeedback(v);
                abrirSePermitido(null);
                if (authManager.isAccessAllowed()) {
                    android.widget.Toast.makeText(this, R.string.em_breve, android.widget.Toast.LENGTH_SHORT).show();
                }
            };
            if (cardFutebol != null) {
                cardFutebol.setOnClickListener(v -> {
                    performFeedback(v);
                    abrirSePermitido(FutebolActivity.class);
                });
            }
            if (cardFilmes != null) {
                cardFilmes.setOnClickListener(v -> {
                    performFeedback(v);
                    abrirSePermitido(FilmesActivity.class);
                });
            }
            if (cardSeries != null) {
                cardSeries.setOnClickListener(v -> {
                    performFeedback(v);
                    abrirSePermitido(SeriesActivity.class);
                });
            }
            if (iconConfig != null) {
                iconConfig.setOnClickListener(v -> {
                    performFeedback(v);
                    startActivity(new Intent(this, ConfigActivity.class));
                });
            }
            return;
        }

        // Ícone de configurações do topo
        if (iconConfig != null) {
            // Settings is shown only when the config permission is granted.
            if (perms.canConfig()) {
                iconConfig.setVisibility(View.VISIBLE);
                iconConfig.setOnClickListener(v -> {
                    performFeedback(v);
                    startActivity(new Intent(this, ConfigActivity.class));
                });
            } else {
                iconConfig.setVisibility(View.GONE);
                // A hidden view also loses its listener, so a listener set by an earlier Master or
                // no-permissions pass stops navigating.
                iconConfig.setOnClickListener(null);
            }
        }

        // Card Ao Vivo
        if (cardAoVivo != null) {
            // Same pattern for the live card: a granted flag shows it and routes clicks through
            // the access check, and a denied flag hides it and removes its listener.
            if (perms.canAoVivo()) {
                cardAoVivo.setVisibility(View.VISIBLE);
                cardAoVivo.setOnClickListener(v -> {
                    performFeedback(v);
                    abrirSePermitido(LiveActivity.class);
                });
            } else {
                cardAoVivo.setVisibility(View.GONE);
                cardAoVivo.setOnClickListener(null);
            }
        }

        // Cards Futebol, Filmes, Séries
        View.OnClickListener emBreveListener = v -> {
            performFeedback(v);
            // Encerra a sessão se o acesso não estiver mais permitido
            abrirSePermitido(null);
            if (authManager.isAccessAllowed()) {
                android.widget.Toast.makeText(this,
                        R.string.em_breve,
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        };

        if (cardFutebol != null) {
            // Futebol, Filmes and Series each follow the same show-and-wire or hide-and-clear
            // rule, driven by their own permission flag.
            if (perms.canFutebol()) {
                cardFutebol.setVisibility(View.VISIBLE);
                cardFutebol.setOnClickListener(v -> { performFeedback(v); abrirSePermitido(FutebolActivity.class); });
            } else {
                cardFutebol.setVisibility(View.GONE);
                cardFutebol.setOnClickListener(null);
            }
        }
        if (cardFilmes != null) {
            if (perms.canFilmes()) {
                cardFilmes.setVisibility(View.VISIBLE);
                cardFilmes.setOnClickListener(v -> { performFeedback(v); abrirSePermitido(FilmesActivity.class); });
            } else {
                cardFilmes.setVisibility(View.GONE);
                cardFilmes.setOnClickListener(null);
            }
        }
        if (cardSeries != null) {
            if (perms.canSeries()) {
                cardSeries.setVisibility(View.VISIBLE);
                cardSeries.setOnClickListener(v -> { performFeedback(v); abrirSePermitido(SeriesActivity.class); });
            } else {
                cardSeries.setVisibility(View.GONE);
                cardSeries.setOnClickListener(null);
            }
        }
    }

    /**
     * Navega para a Activity alvo apenas se o acesso ainda estiver permitido.
     * Caso contrário, encerra a sessão imediatamente.
     */
    private void abrirSePermitido(Class<?> targetActivity) {
        if (!authManager.isAccessAllowed()) {
            encerrarSessaoPlanoExpirado();
            return;
        }
        // With a null target only the access check runs: the session ends if access is gone, and
        // otherwise nothing happens.
        if (targetActivity != null) {
            Intent intent = new Intent(this, targetActivity);
            startActivity(intent);
        }
    }

    /**
     * Consulta a API para garantir que a Home está sempre com o estado real
     * do plano e das permissões. Se o plano estiver vencido, encerra a sessão.
     */
    private void verificarPlanoNaApi() {
        // The flag is read and written only on the main thread, here and inside the runOnUiThread
        // blocks, so a resume during a pending request does not send a second one.
        if (isCheckingPlan) {
            return; // já existe uma verificação em andamento
        }

        // No logged user means no token to send and no state to refresh.
        AuthManager.Usuario usuario = authManager.getLoggedUser();
        if (usuario == null) {
            return;
        }

        // Master não depende de plano; evita chamadas desnecessárias
        if ("Master".equalsIgnoreCase(usuario.perfil) || "Master".equalsIgnoreCase(usuario.plano)) {
            // Mesmo assim garante que o container esteja oculto para esse perfil
            atualizarResumoPlano();
            // Master skips the network call but still rebuilds the summary, which hides itself for
            // Master, and the cards, so every resume shows the stored Master state.
            aplicarPermissoesHome(
                    findViewById(R.id.card_ao_vivo),
                    findViewById(R.id.card_futebol),
                    findViewById(R.id.card_filmes),
                    findViewById(R.id.card_series),
                    findViewById(R.id.icon_config)
            );
            return;
        }

        // Set only after the early returns, so those paths can never leave the flag stuck at true.
        isCheckingPlan = true;

        // The stored session token goes with the request; both callbacks wrap their work in
        // runOnUiThread so that view and flag updates happen on the main thread.
        ApiClient.getApi(this)
                .verificarPlano(authManager.getSessionToken())
                .enqueue(new Callback<AuthApi.VerificarPlanoResponse>() {
                    @Override
                    public void onResponse(Call<AuthApi.VerificarPlanoResponse> call, Response<AuthApi.VerificarPlanoResponse> response) {
                        runOnUiThread(() -> {
                            // Cleared first, so the early return in the expired case below also
                            // releases the guard.
                            isCheckingPlan = false;
                            AuthApi.VerificarPlanoResponse body = response.body();
                            // A non-2xx response or an empty body skips the updates and falls
                            // through to rebuild from the current local state.
                            if (response.isSuccessful() && body != null) {
                                // Caso especial: API informa que o plano está vencido (plano_vencido)
                                if (!body.ok && "plano_vencido".equalsIgnoreCase(body.erro)) {
                                    // Mostra aviso e encerra após 20 segundos
                                    android.widget.Toast.makeText(HomeActivity.this,
                                            R.string.plano_teste_expirado_msg,
                                            android.widget.Toast.LENGTH_LONG).show();

                                    // After a 20000 ms delay, which is 20 seconds, the
                                    // expirarPlano request is sent, and the session is ended
                                    // whether that request succeeds or fails.
                                    new android.os.Handler(getMainLooper()).postDelayed(() -> {
                                        // Informa a API que o plano expirou
                                        ApiClient.getApi(HomeActivity.this)
                                                .expirarPlano()
                                                .enqueue(new Callback<AuthApi.ExpirarPlanoResponse>() {
                                                    @Override
                                                    public void onResponse(Call<AuthApi.ExpirarPlanoResponse> call2,
                                                                          Response<AuthApi.ExpirarPlanoResponse> resp2) {
                                                        runOnUiThread(HomeActivity.this::encerrarSessaoPlanoExpirado);
                                                    }

                                                    @Override
                                                    public void onFailure(Call<AuthApi.ExpirarPlanoResponse> call2, Throwable t2) {
                                                        // Mesmo em caso de erro, força encerramento local
                                                        runOnUiThread(HomeActivity.this::encerrarSessaoPlanoExpirado);
                                                    }
                                                });
                                    }, 20000);
                                    // Returning here skips the summary and card refresh, so the
                                    // screen stays as it was while the delayed shutdown is
                                    // pending.
                                    return; // não continuar o fluxo normal de atualização
                                }

                                // Atualiza usuário/plano
                                if (body.usuario != null) {
                                    // The API's user object becomes the new logged user below,
                                    // after its due date and plan fields are copied into the
                                    // separate local fallbacks.
                                    AuthManager.Usuario api = body.usuario;

                                    // Guardar data de vencimento para o resumo na Home
                                    String dataVenc = api.data_vencimento;
                                    // A null or empty due date is not stored, so the previously
                                    // saved trial date stays as the fallback.
                                    if (dataVenc != null && !dataVenc.isEmpty()) {
                                        authManager.setTrialDataVencimento(dataVenc);
                                    }

                                    // Atualizar plano/status local
                                    if (api.plano != null && api.status != null) {
                                        // Plan and status are saved only as a pair; if either is
                                        // missing, both local values stay unchanged.
                                        authManager.setPlanoStatusLocal(api.plano, api.status);
                                    }

                                    // Replaces the whole stored user, so fields the API omits
                                    // become null here and atualizarResumoPlano then falls back to
                                    // the local values.
                                    authManager.setLoggedUser(api);
                                }
                                // Atualiza permissões
                                if (body.permissoes != null) {
                                    // The five flags are copied into a new Permissoes object so
                                    // that the stored permissions have the AuthManager type rather
                                    // than the response type.
                                    AuthManager.Permissoes perms = new AuthManager.Permissoes();
                                    perms.pode_config = body.permissoes.pode_config;
                                    perms.pode_ao_vivo = body.permissoes.pode_ao_vivo;
                                    perms.pode_futebol = body.permissoes.pode_futebol;
                                    perms.pode_filmes = body.permissoes.pode_filmes;
                                    perms.pode_series = body.permissoes.pode_series;
                                    authManager.setPermissions(perms);
                                }
                            }

                            // Reached on success, on an HTTP error and on an empty body, so the
                            // screen always reflects whatever state is now stored.
                            atualizarResumoPlano();

                            // Reaplica visibilidade dos cards com base no plano/permissões mais recentes
                            aplicarPermissoesHome(
                                    findViewById(R.id.card_ao_vivo),
                                    findViewById(R.id.card_futebol),
                                    findViewById(R.id.card_filmes),
                                    findViewById(R.id.card_series),
                                    findViewById(R.id.icon_config)
                            );
                        });
                    }

                    @Override
                    public void onFailure(Call<AuthApi.VerificarPlanoResponse> call, Throwable t) {
                        // On a network failure the session is kept: the guard is released and the
                        // screen is rebuilt from the stored data.
                        runOnUiThread(() -> {
                            isCheckingPlan = false;
                            // Falha de rede: não encerra a sessão, mas ainda assim
                            // revalida a visibilidade dos cards com base no estado atual.
                            atualizarResumoPlano();
                            aplicarPermissoesHome(
                                    findViewById(R.id.card_ao_vivo),
                                    findViewById(R.id.card_futebol),
                                    findViewById(R.id.card_filmes),
                                    findViewById(R.id.card_series),
                                    findViewById(R.id.icon_config)
                            );
                        });
                    }
                });
    }

    /**
     * Decides whether the plan summary is visible and fills it. It is hidden when there is no
     * user, the user is Master, the plan or status is expired, or the due date is unknown.
     * Otherwise it gets a label that depends on the profile and a formatted due date, shown in red
     * and bold when 0 to 12 days remain. Values on the user come first, and AuthManager's local
     * plan, status and trial date serve as fallbacks.
     */
    private void atualizarResumoPlano() {
        // Covers calls made before onCreate has looked up the views; the container is hidden
        // whenever it exists.
        if (trialContainer == null || trialVencimento == null || trialLabel == null) {
            // Views ainda não inicializadas (proteção para chamadas muito cedo)
            if (trialContainer != null) {
                trialContainer.setVisibility(View.GONE);
            }
            return;
        }

        AuthManager.Usuario usuario = authManager.getLoggedUser();
        if (usuario == null) {
            trialContainer.setVisibility(View.GONE);
            return;
        }

        // A null plano or status on the user falls back to the local copies saved by the last plan
        // check.
        String plano = usuario.plano != null ? usuario.plano : authManager.getPlanoLocal();
        String statusEfetivo = usuario.status != null
                ? usuario.status
                : authManager.getStatusLocal();

        // Perfil efetivo (padrão Cliente)
        String perfil = usuario.perfil != null ? usuario.perfil : "Cliente";
        // Same Master rule as the card logic, but a null perfil counts as Cliente here.
        boolean isMaster = "Master".equalsIgnoreCase(perfil) || "Master".equalsIgnoreCase(plano);

            // Master não vê o resumo do plano
            if (isMaster) {
                trialContainer.setVisibility(View.GONE);
                return;
            }

        // Se o plano estiver efetivamente expirado, não exibe o resumo
        if ("Expirado".equalsIgnoreCase(plano) || "Expirado".equalsIgnoreCase(statusEfetivo)) {
            trialContainer.setVisibility(View.GONE);
            return;
        }

        // An empty due date on the user counts as missing, just like null, before the stored trial
        // date is used.
        String dataVencimento = usuario.data_vencimento != null && !usuario.data_vencimento.isEmpty()
                ? usuario.data_vencimento
                : authManager.getTrialDataVencimento();

        if (dataVencimento == null || dataVencimento.isEmpty()) {
            // Sem data de vencimento conhecida, não mostramos o resumo
            trialContainer.setVisibility(View.GONE);
            return;
        }

        // Because a null perfil defaults to Cliente, a user without a profile gets the client
        // message with name and plan.
        boolean isCliente = "Cliente".equalsIgnoreCase(perfil);

        // Mensagem estática por perfil
        if (isCliente) {
            // A null full name is formatted as an empty string instead of the text "null".
            String nome = usuario.nome_completo != null ? usuario.nome_completo : "";
            trialLabel.setText(getString(R.string.home_resumo_cliente, nome, plano));
        } else if ("Familia".equalsIgnoreCase(perfil) || "Administrador".equalsIgnoreCase(perfil)) {
            trialLabel.setText(getString(R.string.home_resumo_outros, plano));
        } else {
            // Other profiles get an empty label but still see the due date line.
            trialLabel.setText("");
        }

        // Calcula o restante de dias até o vencimento para controlar cor/negrito
        try {
            // The date is parsed as yyyy-MM-dd with Locale.US, so digit parsing does not depend on
            // the device locale; the time of day is midnight.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date venc = sdf.parse(dataVencimento);
            // The parse result is null-checked here, with the raw text shown if it is null.
            if (venc != null) {
                Calendar hoje = Calendar.getInstance();
                Calendar vencCal = Calendar.getInstance();
                vencCal.setTime(venc);

                long diffMs = vencCal.getTimeInMillis() - hoje.getTimeInMillis();
                // Integer division truncates toward zero. A due date five days ahead, checked at
                // 14:00, gives 4 days 10 hours, so 4. A due date of today, checked at 14:00, gives
                // minus 14 hours, so 0. Yesterday gives -1.
                int diasRestantes = (int) (diffMs / (1000L * 60L * 60L * 24L));

                // Display uses dd/MM/yyyy in the device locale, independent of the parse pattern.
                SimpleDateFormat exibicao = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String dataFormatada = exibicao.format(venc);
                trialVencimento.setText(getString(R.string.vencimento_em, dataFormatada));

                // From 0 to 12 inclusive the date is red and bold, so today's due date from the
                // example above is highlighted and yesterday's is not.
                if (diasRestantes <= 12 && diasRestantes >= 0) {
                    trialVencimento.setTextColor(ColorHelper.getColor(this, R.color.agora_vermelho));
                    trialVencimento.setTypeface(trialVencimento.getTypeface(), Typeface.BOLD);
                } else {
                    trialVencimento.setTextColor(ColorHelper.getColor(this, R.color.agora_branco));
                    // Typeface.create builds a regular face from the current one, which removes
                    // the bold that the red case may have set on a previous call.
                    trialVencimento.setTypeface(Typeface.create(trialVencimento.getTypeface(), Typeface.NORMAL));
                }
            } else {
                // With no parsed date, the raw string is shown in white.
                trialVencimento.setText(getString(R.string.vencimento_em, dataVencimento));
                trialVencimento.setTextColor(ColorHelper.getColor(this, R.color.agora_branco));
                trialVencimento.setTypeface(trialVencimento.getTypeface(), Typeface.NORMAL);
            }
        } catch (ParseException e) {
            // Data em formato inesperado: mostra como veio, sem aviso visual
            trialVencimento.setText(getString(R.string.vencimento_em, dataVencimento));
            trialVencimento.setTextColor(ColorHelper.getColor(this, R.color.agora_branco));
            // An unparseable date is shown as received, in white with no warning styling.
            trialVencimento.setTypeface(trialVencimento.getTypeface(), Typeface.NORMAL);
        }

        // Reached only when a due date is known and both the label and date texts have just been
        // set.
        trialContainer.setVisibility(View.VISIBLE);
    }
}
