/*
 * Builds and caches one Retrofit service for each backend interface, all from the base URL and
 * from the API user and password that AuthManager supplies on every getter call. A getter rebuilds
 * its service when the cached one is null or when the URL or credentials differ from the last
 * recorded set, and such a change first drops every cached service. Each client's interceptor adds
 * the credential headers and a session token read per request. Four of the five clients also watch
 * for a 401 whose body contains outro_acesso and post the registered listener to the main thread.
 */
package com.lanvadex.app.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static final String TAG = "ApiClient";
    /**
     * Cached service per interface; null means the next getter call builds it.
     */
    private static AuthApi api = null;
    private static ChannelsApi channelsApi = null;
    private static FilmesApi filmesApi = null;
    private static AppConfigApi appConfigApi = null;
    private static ApkUpdateApi apkUpdateApi = null;
    /**
     * Written only in the rebuild branches, right after the drop check has compared the incoming
     * values against them.
     */
    private static String lastBaseUrl = null;
    private static String lastApiUser = null;
    private static String lastApiPass = null;
    
    /**
     * Interface para notificar invalidação de sessão
     */
    public interface OnSessionInvalidListener {
        /**
         * Invoked on the main thread through a posted Handler, from four of the clients, when a
         * 401 body contains outro_acesso.
         */
        void onSessionInvalid();
    }
    
    /**
     * volatile so the posted runnable sees the latest assignment made on any thread.
     */
    private static volatile OnSessionInvalidListener sessionInvalidListener = null;
    
    public static void setSessionInvalidListener(OnSessionInvalidListener listener) {
        // Only one listener is held; setting a new one replaces the previous one.
        sessionInvalidListener = listener;
    }

    /** Clears the listener only while it is still the given one. */
    public static void clearSessionInvalidListener(OnSessionInvalidListener listener) {
        // Compared by reference, so a component tearing down after a newer one registered leaves
        // the newer listener in place.
        if (sessionInvalidListener == listener) sessionInvalidListener = null;
    }
    
    /**
     * The last* values are shared by every getter: when they differ from the given ones, every
     * cached service is dropped, so none keeps the old URL or credentials after another getter
     * has recorded the new ones.
     */
    private static void descartarServicosSeMudou(String baseUrl, String apiUser, String apiPass) {
        // Example: getChannelsApi builds with user A, then a later getApi sees user B and records
        // it. Without this drop, the next getChannelsApi would find channelsApi set and B equal to
        // the recorded values, and it would return the client still sending A's headers.
        if (!baseUrl.equals(lastBaseUrl) || !apiUser.equals(lastApiUser) || !apiPass.equals(lastApiPass)) {
            api = null;
            channelsApi = null;
            filmesApi = null;
            appConfigApi = null;
            apkUpdateApi = null;
        }
    }

    /**
     * The JVM system property lanvadex.api.url when set (e.g. the stand-in's URL), else the given
     * URL; read on every call. The context is not used. Retrofit requires the base URL to end with
     * "/", and service paths without a leading slash resolve under it.
     */
    public static String getBaseUrl(Context context) {
        return System.getProperty("lanvadex.api.url", "https://api-host.example/api/");
    }
    
    /**
     * The auth client differs from the others: 30-second connect, read and write timeouts, and
     * full request and response logging through AppLogger.
     */
    public static AuthApi getApi(Context context) {
        AuthManager authManager = new AuthManager(context);
        String baseUrl = getBaseUrl(context);
        String apiUser = authManager.getApiUser();
        String apiPass = authManager.getApiPass();
        
        AppLogger.d(TAG, "getApi() - baseUrl: " + baseUrl);
        AppLogger.d(TAG, "getApi() - apiUser: " + apiUser);
        AppLogger.d(TAG, "getApi() - apiPass length: " + (apiPass != null ? apiPass.length() : 0));
        
        // Recriar API se a baseUrl, apiUser ou apiPass mudaram
        if (api == null || !baseUrl.equals(lastBaseUrl) 
                || !apiUser.equals(lastApiUser) 
                || !apiPass.equals(lastApiPass)) {
            AppLogger.i(TAG, "Criando nova instância da API");
            // Must run before the last* fields are overwritten; after that it would compare the
            // new values with themselves and drop nothing.
            descartarServicosSeMudou(baseUrl, apiUser, apiPass);
            lastBaseUrl = baseUrl;
            lastApiUser = apiUser;
            lastApiPass = apiPass;

            // Usar ApplicationContext no interceptor
            final Context appContext = context.getApplicationContext();

            // Added after the header interceptor, so it logs each request with headers and token
            // already attached, masking the two headers named below, and it logs the 401 body
            // before that body is replaced.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> {
                AppLogger.d("OkHttp", message);
            });
            // BODY level logs the headers and full bodies of every auth request and response.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY); // Log completo do body
            logging.redactHeader("X-API-Pass");
            logging.redactHeader("X-Session-Token");
            
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        AppLogger.i(TAG, ">>> REQUEST: " + original.method() + " " + original.url());
                        // The lambda captures this build's apiUser and apiPass, so the client
                        // keeps sending them until a getter rebuilds it; addHeader appends, so a
                        // header already present on the request is sent twice.
                        Request.Builder builder = original.newBuilder()
                                .addHeader("X-API-User", apiUser)
                                .addHeader("X-API-Pass", apiPass)
                                .addHeader("Content-Type", "application/json");
                        
                        // Adicionar X-Session-Token se disponível (usar ApplicationContext)
                        String sessionToken = new AuthManager(appContext).getSessionToken();
                        // The token is read on each request rather than at build time, so a login
                        // or logout needs no rebuild; a null or empty token adds no header.
                        if (sessionToken != null && !sessionToken.isEmpty()) {
                            builder.addHeader("X-Session-Token", sessionToken);
                        }
                        
                        Request request = builder.build();
                        AppLogger.d(TAG, "Headers: X-API-User=" + apiUser + ", Content-Type=application/json");
                        Response response = chain.proceed(request);
                        // Logged before the 401 check, so the status appears even when the body is
                        // replaced.
                        AppLogger.i(TAG, "<<< RESPONSE: " + response.code() + " " + response.message());
                        
                        // Interceptar resposta 401 para detectar sessão encerrada por outro acesso
                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED && response.body() != null) {
                            // The body can be read only once, so it is buffered into a string,
                            // checked, and then replaced by a new body with the same content type
                            // so that Retrofit can still parse the error.
                            try {
                                ResponseBody originalBody = response.body();
                                MediaType contentType = originalBody.contentType();
                                // string() reads the whole body into memory and closes it,
                                // decoding with the content type's charset, or UTF-8 when none is
                                // given.
                                String bodyString = originalBody.string();
                                AppLogger.w(TAG, "Response 401 body: " + bodyString);
                                
                                // Se for erro de sessão invalidada, notificar
                                if (bodyString != null && bodyString.contains("outro_acesso")) {
                                    // The post moves the call off the OkHttp thread; the listener
                                    // is read when the runnable runs, so one cleared in between is
                                    // skipped.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        if (sessionInvalidListener != null) {
                                            sessionInvalidListener.onSessionInvalid();
                                        }
                                    });
                                }

                                // Without this copy the caller would receive a body already
                                // consumed by string().
                                response = response.newBuilder()
                                        .body(ResponseBody.create(contentType, bodyString == null ? "" : bodyString))
                                        .build();
                            } catch (Exception e) {
                                // Errors other than I/O are logged, and the response is returned
                                // as it stands.
                                AppLogger.e(TAG, "Erro ao processar response 401", e);
                                // The body is already spent: an I/O error goes on to the caller.
                                if (e instanceof IOException) throw (IOException) e;
                            }
                        }
                        // Also the path for every non-401 response, which passes through unread.
                        return response;
                    })
                    .addInterceptor(logging)
                    .build();
            
            // Gson maps the JSON onto the response classes by field name; the client built above
            // supplies every header and timeout.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            
            // A new proxy over the new client; an old proxy still works for anyone holding it but
            // is no longer returned.
            api = retrofit.create(AuthApi.class);
        }
        
        return api;
    }
    
    /**
     * Same rebuild rule and headers as getApi, but with 15-second connect and 20-second read
     * timeouts, the write timeout left at OkHttp's default, and no logging.
     */
    public static ChannelsApi getChannelsApi(Context context) {
        AuthManager authManager = new AuthManager(context);
        String baseUrl = getBaseUrl(context);
        String apiUser = authManager.getApiUser();
        String apiPass = authManager.getApiPass();
        
        // Recriar API se a baseUrl, apiUser ou apiPass mudaram
        if (channelsApi == null || !baseUrl.equals(lastBaseUrl) 
                || !apiUser.equals(lastApiUser) 
                || !apiPass.equals(lastApiPass)) {
            // Runs before last* is updated, for the same reason as in getApi.
            descartarServicosSeMudou(baseUrl, apiUser, apiPass);
            lastBaseUrl = baseUrl;
            lastApiUser = apiUser;
            lastApiPass = apiPass;

            // Usar ApplicationContext no interceptor
            final Context appContext = context.getApplicationContext();

            // Each service gets its own OkHttpClient, so connection pools and timeouts are not
            // shared between services.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        Request.Builder builder = original.newBuilder()
                                .addHeader("X-API-User", apiUser)
                                .addHeader("X-API-Pass", apiPass)
                                .addHeader("Content-Type", "application/json");
                        
                        // Adicionar X-Session-Token se disponível (usar ApplicationContext)
                        String sessionToken = new AuthManager(appContext).getSessionToken();
                        if (sessionToken != null && !sessionToken.isEmpty()) {
                            builder.addHeader("X-Session-Token", sessionToken);
                        }
                        
                        Request request = builder.build();
                        // Interceptor code before proceed shapes the request, and code after it
                        // inspects the response.
                        Response response = chain.proceed(request);
                        
                        // Interceptar resposta 401 para detectar sessão encerrada por outro acesso
                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED && response.body() != null) {
                            // The body is read once, checked for the session marker and replaced,
                            // the same way as in getApi. Errors other than I/O are swallowed here without
                            // logging.
                            try {
                                ResponseBody originalBody = response.body();
                                MediaType contentType = originalBody.contentType();
                                String bodyString = originalBody.string();
                                // Matching is a plain substring test, so the marker counts
                                // wherever it appears in the body.
                                if (bodyString != null && bodyString.contains("outro_acesso")) {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        if (sessionInvalidListener != null) {
                                            sessionInvalidListener.onSessionInvalid();
                                        }
                                    });
                                }

                                response = response.newBuilder()
                                        .body(ResponseBody.create(contentType, bodyString == null ? "" : bodyString))
                                        .build();
                            } catch (Exception e) {
                                // Continuar se houver erro; de E/S não, que o corpo já foi gasto
                                if (e instanceof IOException) throw (IOException) e;
                            }
                        }
                        return response;
                    })
                    .build();
            
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            
            // Stored only after the build succeeds; if building throws, the field stays null, so
            // the next call rebuilds.
            channelsApi = retrofit.create(ChannelsApi.class);
        }
        
        return channelsApi;
    }
    
    /**
     * Same client setup as getChannelsApi, for FilmesApi.
     */
    public static FilmesApi getFilmesApi(Context context) {
        AuthManager authManager = new AuthManager(context);
        String baseUrl = getBaseUrl(context);
        String apiUser = authManager.getApiUser();
        String apiPass = authManager.getApiPass();
        
        // Recriar API se a baseUrl, apiUser ou apiPass mudaram
        if (filmesApi == null || !baseUrl.equals(lastBaseUrl) 
                || !apiUser.equals(lastApiUser) 
                || !apiPass.equals(lastApiPass)) {
            // The drop check keeps this client from outliving a credential change that another
            // getter has seen.
            descartarServicosSeMudou(baseUrl, apiUser, apiPass);
            lastBaseUrl = baseUrl;
            lastApiUser = apiUser;
            lastApiPass = apiPass;

            // Usar ApplicationContext no interceptor
            final Context appContext = context.getApplicationContext();

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        Request.Builder builder = original.newBuilder()
                                .addHeader("X-API-User", apiUser)
                                .addHeader("X-API-Pass", apiPass)
                                .addHeader("Content-Type", "application/json");
                        
                        // Adicionar X-Session-Token se disponível (usar ApplicationContext)
                        String sessionToken = new AuthManager(appContext).getSessionToken();
                        if (sessionToken != null && !sessionToken.isEmpty()) {
                            builder.addHeader("X-Session-Token", sessionToken);
                        }
                        
                        Request request = builder.build();
                        Response response = chain.proceed(request);
                        
                        // Interceptar resposta 401 para detectar sessão encerrada por outro acesso
                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED && response.body() != null) {
                            try {
                                ResponseBody originalBody = response.body();
                                MediaType contentType = originalBody.contentType();
                                String bodyString = originalBody.string();
                                if (bodyString != null && bodyString.contains("outro_acesso")) {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        if (sessionInvalidListener != null) {
                                            sessionInvalidListener.onSessionInvalid();
                                        }
                                    });
                                }

                                response = response.newBuilder()
                                        .body(ResponseBody.create(contentType, bodyString == null ? "" : bodyString))
                                        .build();
                            } catch (Exception e) {
                                // Continuar se houver erro; de E/S não, que o corpo já foi gasto
                                if (e instanceof IOException) throw (IOException) e;
                            }
                        }
                        return response;
                    })
                    .build();
            
            // Built over this getter's client, so FilmesApi calls use its timeouts and headers.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            
            // The created proxy is shared by every caller until the next drop or rebuild.
            filmesApi = retrofit.create(FilmesApi.class);
        }
        
        return filmesApi;
    }
    
    /**
     * Builds the AppConfigApi client with the same timeouts, headers and 401 handling as
     * getChannelsApi.
     */
    public static AppConfigApi getConfigApi(Context context) {
        AuthManager authManager = new AuthManager(context);
        String baseUrl = getBaseUrl(context);
        String apiUser = authManager.getApiUser();
        String apiPass = authManager.getApiPass();
        
        if (appConfigApi == null || !baseUrl.equals(lastBaseUrl) 
                || !apiUser.equals(lastApiUser) 
                || !apiPass.equals(lastApiPass)) {
            descartarServicosSeMudou(baseUrl, apiUser, apiPass);
            lastBaseUrl = baseUrl;
            lastApiUser = apiUser;
            lastApiPass = apiPass;

            // Usar ApplicationContext no interceptor
            final Context appContext = context.getApplicationContext();

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        Request.Builder builder = original.newBuilder()
                                .addHeader("X-API-User", apiUser)
                                .addHeader("X-API-Pass", apiPass)
                                .addHeader("Content-Type", "application/json");
                        
                        // Adicionar X-Session-Token se disponível (usar ApplicationContext)
                        String sessionToken = new AuthManager(appContext).getSessionToken();
                        if (sessionToken != null && !sessionToken.isEmpty()) {
                            builder.addHeader("X-Session-Token", sessionToken);
                        }
                        
                        Request request = builder.build();
                        Response response = chain.proceed(request);
                        
                        // Interceptar resposta 401 para detectar sessão encerrada por outro acesso
                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED && response.body() != null) {
                            try {
                                ResponseBody originalBody = response.body();
                                MediaType contentType = originalBody.contentType();
                                String bodyString = originalBody.string();
                                if (bodyString != null && bodyString.contains("outro_acesso")) {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        if (sessionInvalidListener != null) {
                                            sessionInvalidListener.onSessionInvalid();
                                        }
                                    });
                                }

                                response = response.newBuilder()
                                        .body(ResponseBody.create(contentType, bodyString == null ? "" : bodyString))
                                        .build();
                            } catch (Exception e) {
                                // Continuar se houver erro; de E/S não, que o corpo já foi gasto
                                if (e instanceof IOException) throw (IOException) e;
                            }
                        }
                        return response;
                    })
                    .build();
            
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            
            // Cached like the others; a credential change seen by any getter clears it.
            appConfigApi = retrofit.create(AppConfigApi.class);
        }
        
        return appConfigApi;
    }

    /**
     * The update client has longer timeouts, 20-second connect and 60-second read, and no 401
     * inspection, so a session ended elsewhere is not reported from this endpoint.
     */
    public static ApkUpdateApi getApkUpdateApi(Context context) {
        AuthManager authManager = new AuthManager(context);
        String baseUrl = getBaseUrl(context);
        String apiUser = authManager.getApiUser();
        String apiPass = authManager.getApiPass();

        if (apkUpdateApi == null || !baseUrl.equals(lastBaseUrl)
                || !apiUser.equals(lastApiUser)
                || !apiPass.equals(lastApiPass)) {
            descartarServicosSeMudou(baseUrl, apiUser, apiPass);
            // Updated in the same order as in the other getters, after the drop check.
            lastBaseUrl = baseUrl;
            lastApiUser = apiUser;
            lastApiPass = apiPass;

            final Context appContext = context.getApplicationContext();

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        Request.Builder builder = original.newBuilder()
                                .addHeader("X-API-User", apiUser)
                                .addHeader("X-API-Pass", apiPass)
                                .addHeader("Content-Type", "application/json");

                        // Same per-request token read as in the other clients.
                        String sessionToken = new AuthManager(appContext).getSessionToken();
                        if (sessionToken != null && !sessionToken.isEmpty()) {
                            builder.addHeader("X-Session-Token", sessionToken);
                        }

                        // The response goes back untouched, with its body unread.
                        return chain.proceed(builder.build());
                    })
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            apkUpdateApi = retrofit.create(ApkUpdateApi.class);
        }

        // Returns the cached proxy while the URL and credentials match the recorded set.
        return apkUpdateApi;
    }
}
