package com.lanvadex.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * AuthManager - Sessao do usuario.
 *
 * Guarda o token de sessao, o usuario logado, a opcao "manter conectado", a data de vencimento,
 * o plano/status local e as permissoes num arquivo de SharedPreferences proprio, que a limpeza
 * de cache das listagens nao apaga. O device id fica no mesmo arquivo e sobrevive ao logout.
 */
public class AuthManager {

    /**
     * Private file of its own: AppListingsCacheCleaner never clears it, and PreferencesManager's
     * file holds no session data.
     */
    private static final String PREFS_NAME = "agora_ja_auth";

    private static final String KEY_SESSION_TOKEN = "session_token";
    private static final String KEY_LOGGED_USER = "logged_user_json";
    private static final String KEY_KEEP_LOGGED_IN = "keep_logged_in";
    private static final String KEY_TRIAL_DATA_VENCIMENTO = "trial_data_vencimento";
    private static final String KEY_PLANO_LOCAL = "plano_local";
    private static final String KEY_STATUS_LOCAL = "status_local";
    private static final String KEY_PERMISSOES = "permissoes_json";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * The real API credentials are not in this code. These named placeholders go in the
     * X-API-User / X-API-Pass headers, in the manner of ApiClient's placeholder base URL.
     */
    public static final String API_USER_PLACEHOLDER = "API_USER_PLACEHOLDER";
    public static final String API_PASS_PLACEHOLDER = "API_PASS_PLACEHOLDER";

    private static final String MASTER = "Master";
    private static final String EXPIRADO = "Expirado";

    private static final Gson GSON = new Gson();

    /**
     * Usuario como enviado pela API; os nomes dos campos sao as chaves do JSON.
     */
    public static class Usuario {
        public int id;
        public String nome_completo;
        public String email;
        public String telefone;
        /** Cliente / Familia / Administrador / Master. */
        public String perfil;
        /** Ativo / Expirado. */
        public String status;
        /** Teste / Expirado / ... */
        public String plano;
        /** yyyy-MM-dd */
        public String data_vencimento;
        /** yyyy-MM-dd, podendo trazer a hora. */
        public String data_cadastro;
    }

    /**
     * Permissoes por area guardadas localmente: as mesmas da resposta da API (1 = permitido).
     */
    public static class Permissoes extends AuthApi.Permissoes {
    }

    private final SharedPreferences prefs;

    /**
     * Android hands back the same preferences object for the same file name within the process, so
     * separate managers see each other's writes at once.
     */
    public AuthManager(Context context) {
        Context appContext = context.getApplicationContext();
        this.prefs = (appContext != null ? appContext : context)
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ===== Credenciais da API =====

    /** Nunca null. */
    public String getApiUser() {
        return API_USER_PLACEHOLDER;
    }

    /** Nunca null. */
    public String getApiPass() {
        return API_PASS_PLACEHOLDER;
    }

    // ===== Device id =====

    /**
     * Identificador deste aparelho: um UUID gerado na primeira chamada e guardado, o mesmo
     * durante toda a instalacao (o logout nao o apaga).
     */
    public String getDeviceId(Context context) {
        synchronized (AuthManager.class) {
            String deviceId = prefs.getString(KEY_DEVICE_ID, null);
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                // commit, so the id is on disk before it is sent to the server.
                prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
            }
            return deviceId;
        }
    }

    // ===== Token de sessao =====

    /** Null quando nao ha sessao. */
    public String getSessionToken() {
        return prefs.getString(KEY_SESSION_TOKEN, null);
    }

    /** Null apaga o token. */
    public void setSessionToken(String token) {
        if (token == null) {
            prefs.edit().remove(KEY_SESSION_TOKEN).apply();
        } else {
            prefs.edit().putString(KEY_SESSION_TOKEN, token).apply();
        }
    }

    // ===== Usuario logado =====

    /**
     * Each call returns a new object read from the stored JSON, so changes to it are kept only
     * after setLoggedUser. Null when nobody is logged in or the stored JSON is unreadable.
     */
    public Usuario getLoggedUser() {
        String json = prefs.getString(KEY_LOGGED_USER, null);
        if (json == null || json.isEmpty()) return null;
        try {
            return GSON.fromJson(json, Usuario.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Null apaga o usuario. */
    public void setLoggedUser(Usuario usuario) {
        if (usuario == null) {
            prefs.edit().remove(KEY_LOGGED_USER).apply();
        } else {
            prefs.edit().putString(KEY_LOGGED_USER, GSON.toJson(usuario)).apply();
        }
    }

    // ===== Manter conectado =====

    public boolean isKeepLoggedIn() {
        // Off until the user chooses it.
        return prefs.getBoolean(KEY_KEEP_LOGGED_IN, false);
    }

    public void setKeepLoggedIn(boolean keep) {
        prefs.edit().putBoolean(KEY_KEEP_LOGGED_IN, keep).apply();
    }

    // ===== Vencimento / plano local =====

    /** Data de vencimento guardada (yyyy-MM-dd), ou null. */
    public String getTrialDataVencimento() {
        return prefs.getString(KEY_TRIAL_DATA_VENCIMENTO, null);
    }

    public void setTrialDataVencimento(String dataVencimento) {
        if (dataVencimento == null) {
            prefs.edit().remove(KEY_TRIAL_DATA_VENCIMENTO).apply();
        } else {
            prefs.edit().putString(KEY_TRIAL_DATA_VENCIMENTO, dataVencimento).apply();
        }
    }

    /** Plano e status sao guardados juntos; null apaga o respectivo valor. */
    public void setPlanoStatusLocal(String plano, String status) {
        SharedPreferences.Editor editor = prefs.edit();
        if (plano == null) editor.remove(KEY_PLANO_LOCAL); else editor.putString(KEY_PLANO_LOCAL, plano);
        if (status == null) editor.remove(KEY_STATUS_LOCAL); else editor.putString(KEY_STATUS_LOCAL, status);
        editor.apply();
    }

    public String getPlanoLocal() {
        return prefs.getString(KEY_PLANO_LOCAL, null);
    }

    public String getStatusLocal() {
        return prefs.getString(KEY_STATUS_LOCAL, null);
    }

    // ===== Permissoes =====

    /** Null quando o servidor nao enviou permissoes. */
    public Permissoes getPermissions() {
        String json = prefs.getString(KEY_PERMISSOES, null);
        if (json == null || json.isEmpty()) return null;
        try {
            return GSON.fromJson(json, Permissoes.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Null apaga as permissoes guardadas. */
    public void setPermissions(Permissoes permissoes) {
        if (permissoes == null) {
            prefs.edit().remove(KEY_PERMISSOES).apply();
        } else {
            prefs.edit().putString(KEY_PERMISSOES, GSON.toJson(permissoes)).apply();
        }
    }

    // ===== Acesso =====

    /**
     * Verificacao do plano (teste/pago), sempre aplicada:
     * <ul>
     *   <li>sem usuario logado: false;</li>
     *   <li>perfil ou plano Master: true;</li>
     *   <li>plano ou status "Expirado": false;</li>
     *   <li>data de vencimento (yyyy-MM-dd; a do usuario, senao a guardada) anterior a hoje: false;</li>
     *   <li>caso contrario: true.</li>
     * </ul>
     * Plano and status are the user's, or the locally stored ones when the user lacks them, as in
     * HomeActivity's summary; comparisons ignore case. The due date is still valid on its own day.
     * A date that does not parse as yyyy-MM-dd is not a due date and blocks nothing.
     */
    public boolean isAccessAllowed() {
        Usuario usuario = getLoggedUser();
        if (usuario == null) return false;

        String plano = usuario.plano != null ? usuario.plano : getPlanoLocal();
        String status = usuario.status != null ? usuario.status : getStatusLocal();

        if (MASTER.equalsIgnoreCase(usuario.perfil) || MASTER.equalsIgnoreCase(plano)) return true;

        if (EXPIRADO.equalsIgnoreCase(plano) || EXPIRADO.equalsIgnoreCase(status)) return false;

        String dataVencimento = usuario.data_vencimento != null && !usuario.data_vencimento.trim().isEmpty()
                ? usuario.data_vencimento
                : getTrialDataVencimento();
        Date vencimento = parseData(dataVencimento);
        if (vencimento != null && vencimento.before(inicioDeHoje())) return false;

        return true;
    }

    /**
     * Only the leading yyyy-MM-dd is read, so a value carrying a time still parses.
     */
    private static Date parseData(String data) {
        if (data == null || data.trim().isEmpty()) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setLenient(false);
        try {
            return sdf.parse(data.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Meia-noite de hoje no fuso do aparelho (o mesmo do parse da data). */
    private static Date inicioDeHoje() {
        Calendar hoje = Calendar.getInstance();
        hoje.set(Calendar.HOUR_OF_DAY, 0);
        hoje.set(Calendar.MINUTE, 0);
        hoje.set(Calendar.SECOND, 0);
        hoje.set(Calendar.MILLISECOND, 0);
        return hoje.getTime();
    }

    // ===== Login master =====

    /**
     * As credenciais master nao estao neste codigo e nenhuma chave e criada para elas: nenhum
     * login e aceito aqui, e todo login passa pela API.
     */
    public boolean isMasterLogin(String login, String senha) {
        return false;
    }

    /**
     * Usuario Master local (perfil e plano Master, status Ativo, sem vencimento), como
     * HomeActivity e ProfileActivity o reconhecem.
     */
    public static Usuario getMasterUser() {
        Usuario usuario = new Usuario();
        usuario.nome_completo = MASTER;
        usuario.perfil = MASTER;
        usuario.plano = MASTER;
        usuario.status = "Ativo";
        return usuario;
    }

    // ===== Logout =====

    /**
     * Apaga o estado da sessao (token, usuario, manter conectado, vencimento, plano/status local e
     * permissoes). O device id e mantido.
     */
    public void logout() {
        prefs.edit()
                .remove(KEY_SESSION_TOKEN)
                .remove(KEY_LOGGED_USER)
                .remove(KEY_KEEP_LOGGED_IN)
                .remove(KEY_TRIAL_DATA_VENCIMENTO)
                .remove(KEY_PLANO_LOCAL)
                .remove(KEY_STATUS_LOCAL)
                .remove(KEY_PERMISSOES)
                .apply();
    }
}
