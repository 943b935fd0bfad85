/*
 * Declares the Retrofit endpoints for sign-up, login, session validation, profile update, plan
 * checks and logout, with their request and response bodies. Paths are relative to the base URL of
 * the Retrofit instance that creates the interface. The session token travels in the
 * X-Session-Token header on the calls that take one. Body fields are plain public fields in
 * snake_case with no naming annotations.
 */
package com.lanvadex.app.data;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AuthApi {

    class CadastroRequest {
        public String nome_completo;
        public String telefone;
        public String email;
        public String senha;
        public String confirmar_senha;
        public String device_id;
    }

    class LoginRequest {
        public String email;
        public String senha;
        public String device_id;

        /**
         * Maps the camelCase deviceId argument onto the device_id field.
         */
        public LoginRequest(String email, String senha, String deviceId) {
            this.email = email;
            this.senha = senha;
            this.device_id = deviceId;
        }
    }

    class AtualizarPerfilRequest {
        public String telefone;
        public String senha_atual;
        public String nova_senha;
        public String confirmar_senha;
    }

    /**
     * Each permission is an int flag that counts as granted only when it is exactly 1, so 0, 2 and
     * -1 all read as denied.
     */
    class Permissoes {
        public int pode_filmes;
        public int pode_series;
        public int pode_futebol;
        public int pode_ao_vivo;
        public int pode_config;

        public boolean canFilmes() { return pode_filmes == 1; }
        public boolean canSeries() { return pode_series == 1; }
        public boolean canFutebol() { return pode_futebol == 1; }
        public boolean canAoVivo() { return pode_ao_vivo == 1; }
        public boolean canConfig() { return pode_config == 1; }
    }

    /**
     * ok signals success and erro carries the failure text; object and string fields left unset
     * stay null, so token, usuario and permissoes need checks before use.
     */
    class LoginResponse {
        public boolean ok;
        public String erro;
        public String token;
        public String data_vencimento;
        public AuthManager.Usuario usuario;
        public Permissoes permissoes;
    }

    class ValidarSessaoResponse {
        public boolean ok;
        public String erro;
    }

    class AtualizarPerfilResponse {
        public boolean ok;
        public String erro;
        public String mensagem;
        public AuthManager.Usuario usuario;
    }

    class CadastroResponse {
        public boolean ok;
        public String erro;
        public String token;
        public String data_vencimento;
        public AuthManager.Usuario usuario;
        public Permissoes permissoes;
    }

    class LogoutResponse {
        public boolean ok;
        public String erro;
    }

    class ExpirarPlanoResponse {
        public boolean ok;
        public String erro;
    }

    class VerificarPlanoResponse {
        public boolean ok;
        /**
         * expirado is separate from ok, so a successful check can still report that the plan has
         * expired.
         */
        public boolean expirado;
        public String erro;
        public AuthManager.Usuario usuario;
        public Permissoes permissoes;
    }

    @POST("cadastro.php")
    Call<CadastroResponse> cadastro(@Body CadastroRequest body);

    @POST("login.php")
    Call<LoginResponse> login(@Body LoginRequest body);

    /**
     * validarSessao, logout and verificarPlano send the token as the X-Session-Token header;
     * Retrofit omits the header when the token is null.
     */
    @GET("validar_sessao.php")
    Call<ValidarSessaoResponse> validarSessao(@Header("X-Session-Token") String token);

    @POST("atualizar_perfil.php")
    Call<AtualizarPerfilResponse> atualizarPerfil(@Body AtualizarPerfilRequest body);

    @POST("expirar_plano.php")
    Call<ExpirarPlanoResponse> expirarPlano();

    @POST("logout.php")
    Call<LogoutResponse> logout(@Header("X-Session-Token") String token);

    @GET("verificar_plano.php")
    Call<VerificarPlanoResponse> verificarPlano(@Header("X-Session-Token") String token);
}
