package com.lanvadex.app.data;

import com.lanvadex.app.util.AppLogCollector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Jogos de futebol da API SportSRC. Todas as chamadas são estáticas e bloqueantes (rodar fora da
 * main thread).
 *
 * <p>URL base: {@code https://api.sportsrc.org/}, ou o valor da propriedade de sistema da JVM
 * {@code lanvadex.sportsrc.url} quando definida (lida a cada chamada). Os caminhos abaixo são
 * relativos a ela.
 *
 * <p>Requisições e respostas (JSON UTF-8, HTTP 200; qualquer outro código conta como falha):
 * <pre>
 * GET matches?date=yyyy-MM-dd
 *   -> {"data": [ JOGO, ... ]}          jogos do dia, na ordem em que a API os manda
 *
 * GET match?id=ID
 *   -> {"data": JOGO}                   o mesmo jogo, com "streamUrl" preenchido
 *
 * JOGO = {
 *   "id": "123",                        texto (um número também é aceito)
 *   "title": "Flamengo x Palmeiras",    vazio/ausente: "homeName x awayName"
 *   "leagueName": "Brasileirão Série A", "leagueCountry": "Brasil", "round": "Rodada 12",
 *   "homeName": "...", "homeBadge": "https://...png",
 *   "awayName": "...", "awayBadge": "https://...png",
 *   "homeScore": 1, "awayScore": 0, "displayScore": "1 - 0",
 *   "status": "notstarted" | "inprogress" | "finished",
 *   "statusDetail": "2º tempo 67'",     texto livre mostrado no card
 *   "venueStadium": "Maracanã", "venueCity": "Rio de Janeiro",
 *   "streamUrl": "",                    na lista pode vir vazio ou ausente; em match?id é a URL
 *                                       de mídia direta (.m3u8/.mp4/.mpd) ou de uma página embed
 *   "timestamp": 1718049600000          início do jogo, epoch em milissegundos
 * }
 * </pre>
 * Campos ausentes ou null ficam null (textos) ou 0 (números).
 *
 * <p>Página embed: {@link #resolverStreamDireto} faz GET na própria URL embed (qualquer host),
 * com {@code Referer} igual à URL base, e procura no HTML uma URL .m3u8/.mp4/.mpd, por exemplo
 * {@code <source src="https://.../index.m3u8">}, {@code file: "https://.../index.m3u8"} ou um
 * caminho relativo à página nesses atributos.
 */
public final class FutebolRepository {

    private static final String TAG = "FutebolRepository";
    private static final String DEFAULT_BASE_URL = "https://api.sportsrc.org/";
    private static final String BASE_URL_PROPERTY = "lanvadex.sportsrc.url";
    private static final String STATUS_FINALIZADO = "finished";
    /**
     * Limite lido de uma página embed; o resto do HTML é ignorado.
     */
    private static final long MAX_EMBED_BYTES = 2L * 1024L * 1024L;
    private static final String USER_AGENT = "Mozilla/5.0";

    private static final Pattern DATA_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    /**
     * Atributo de player com a mídia: src="...", file: '...', source = "...", url: "...".
     * Aceita caminho relativo, resolvido contra a URL da página.
     */
    private static final Pattern ATRIBUTO_MIDIA_PATTERN = Pattern.compile(
            "(?i)\\b(?:src|file|source|url)\\s*[:=]\\s*[\"']([^\"'\\s<>]+?\\.(?:m3u8|mp4|mpd)(?![a-z0-9])[^\"'\\s<>]*)[\"']");
    /**
     * Qualquer URL absoluta de mídia solta no HTML ou em um script.
     */
    private static final Pattern URL_MIDIA_PATTERN = Pattern.compile(
            "(?i)(https?://[^\\s\"'<>\\\\()]+?\\.(?:m3u8|mp4|mpd)(?![a-z0-9])(?:\\?[^\\s\"'<>\\\\()]*)?)");

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    private FutebolRepository() {
    }

    /**
     * Jogos do dia {@code dataYmd} (yyyy-MM-dd). Sem {@code incluirFinalizados}, os jogos com
     * status "finished" ficam de fora. {@code forcarAtualizacao} pede ao servidor e a proxies uma
     * resposta sem cache. Nunca retorna null: qualquer falha dá lista vazia.
     */
    public static List<FutebolMatch> buscarJogosPorData(String dataYmd, boolean incluirFinalizados, boolean forcarAtualizacao) {
        List<FutebolMatch> jogos = new ArrayList<>();
        if (dataYmd == null || !DATA_PATTERN.matcher(dataYmd.trim()).matches()) {
            AppLogCollector.get().w(TAG, "Data invalida para buscar jogos: " + dataYmd);
            return jogos;
        }
        try {
            HttpUrl base = baseUrl();
            HttpUrl url = base.resolve("matches").newBuilder()
                    .addQueryParameter("date", dataYmd.trim())
                    .build();
            AppLogCollector.get().d(TAG, "GET " + url);

            JSONObject json = getJson(url, forcarAtualizacao);
            if (json == null) {
                return jogos;
            }
            JSONArray data = json.optJSONArray("data");
            if (data == null) {
                AppLogCollector.get().w(TAG, "Resposta de jogos sem lista \"data\"");
                return jogos;
            }

            int finalizadosIgnorados = 0;
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item == null) continue;
                FutebolMatch jogo = parseJogo(item);
                if (!incluirFinalizados && isFinalizado(jogo)) {
                    finalizadosIgnorados++;
                    continue;
                }
                jogos.add(jogo);
            }
            AppLogCollector.get().d(TAG, "Jogos recebidos: " + data.length()
                    + ", retornados: " + jogos.size()
                    + ", finalizados ignorados: " + finalizadosIgnorados);
        } catch (Exception e) {
            AppLogCollector.get().e(TAG, "Erro ao buscar jogos de " + dataYmd, e);
            return new ArrayList<>();
        }
        return jogos;
    }

    /**
     * Busca os detalhes do jogo e grava o stream encontrado no próprio objeto. Sem stream na
     * resposta, ou em qualquer falha, o jogo fica como estava. Nunca lança exceção.
     */
    public static void buscarDetalhesDoJogo(FutebolMatch jogo) {
        if (jogo == null || jogo.getId() == null || jogo.getId().trim().isEmpty()) {
            return;
        }
        try {
            HttpUrl url = baseUrl().resolve("match").newBuilder()
                    .addQueryParameter("id", jogo.getId().trim())
                    .build();
            AppLogCollector.get().d(TAG, "GET " + url);

            JSONObject json = getJson(url, false);
            if (json == null) {
                return;
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                AppLogCollector.get().w(TAG, "Detalhes sem objeto \"data\". id=" + jogo.getId());
                return;
            }
            String stream = texto(data, "streamUrl");
            if (stream == null || stream.trim().isEmpty()) {
                AppLogCollector.get().d(TAG, "Jogo sem stream. id=" + jogo.getId());
                return;
            }
            jogo.setStreamUrl(stream.trim());
            AppLogCollector.get().d(TAG, "Stream do jogo " + jogo.getId() + ": " + stream.trim());
        } catch (Exception e) {
            AppLogCollector.get().e(TAG, "Erro ao buscar detalhes do jogo " + jogo.getId(), e);
        }
    }

    /**
     * Baixa a página embed e devolve a primeira URL de mídia direta (.m3u8/.mp4/.mpd) achada no
     * HTML, já absoluta; null quando não há nenhuma ou em qualquer falha.
     */
    public static String resolverStreamDireto(String embedUrl) {
        if (embedUrl == null || embedUrl.trim().isEmpty()) {
            return null;
        }
        HttpUrl url = HttpUrl.parse(embedUrl.trim());
        if (url == null) {
            AppLogCollector.get().w(TAG, "URL embed invalida: " + embedUrl);
            return null;
        }
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "text/html,*/*")
                    .header("Referer", baseUrl().toString())
                    .build();
            AppLogCollector.get().d(TAG, "GET embed " + url);
            try (Response response = CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    AppLogCollector.get().w(TAG, "HTTP " + response.code() + " na pagina embed: " + url);
                    return null;
                }
                String html = response.peekBody(MAX_EMBED_BYTES).string();
                // A URL final (depois de redirecionamentos) é a base dos caminhos relativos.
                String direto = extrairUrlMidia(html, response.request().url());
                if (direto == null) {
                    AppLogCollector.get().d(TAG, "Nenhum stream direto na pagina embed: " + url);
                } else {
                    AppLogCollector.get().d(TAG, "Stream direto encontrado na pagina embed: " + direto);
                }
                return direto;
            }
        } catch (Exception e) {
            AppLogCollector.get().e(TAG, "Erro ao resolver stream da pagina embed " + url, e);
            return null;
        }
    }

    private static String extrairUrlMidia(String html, HttpUrl paginaUrl) {
        if (html == null || html.isEmpty()) {
            return null;
        }
        // Desfaz o escape de barras de JSON/JS ("https:\/\/...") e o &amp; de atributos HTML.
        String texto = html.replace("\\/", "/").replace("&amp;", "&");

        Matcher atributo = ATRIBUTO_MIDIA_PATTERN.matcher(texto);
        while (atributo.find()) {
            HttpUrl resolvida = paginaUrl.resolve(atributo.group(1));
            if (resolvida != null) {
                return resolvida.toString();
            }
        }
        Matcher solta = URL_MIDIA_PATTERN.matcher(texto);
        if (solta.find()) {
            HttpUrl resolvida = HttpUrl.parse(solta.group(1));
            if (resolvida != null) {
                return resolvida.toString();
            }
        }
        return null;
    }

    /**
     * GET com Accept JSON. Devolve null (e registra o motivo) para HTTP fora de 2xx ou corpo vazio.
     */
    private static JSONObject getJson(HttpUrl url, boolean semCache) throws Exception {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", USER_AGENT);
        if (semCache) {
            builder.header("Cache-Control", "no-cache");
        }
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            String texto = body != null ? body.string() : "";
            if (!response.isSuccessful()) {
                AppLogCollector.get().w(TAG, "HTTP " + response.code() + " em " + url);
                return null;
            }
            if (texto.trim().isEmpty()) {
                AppLogCollector.get().w(TAG, "Resposta vazia em " + url);
                return null;
            }
            return new JSONObject(texto);
        }
    }

    private static FutebolMatch parseJogo(JSONObject item) {
        FutebolMatch jogo = new FutebolMatch();
        jogo.setId(texto(item, "id"));
        jogo.setLeagueName(texto(item, "leagueName"));
        jogo.setLeagueCountry(texto(item, "leagueCountry"));
        jogo.setRound(texto(item, "round"));
        jogo.setHomeName(texto(item, "homeName"));
        jogo.setHomeBadge(texto(item, "homeBadge"));
        jogo.setAwayName(texto(item, "awayName"));
        jogo.setAwayBadge(texto(item, "awayBadge"));
        jogo.setHomeScore(item.optInt("homeScore", 0));
        jogo.setAwayScore(item.optInt("awayScore", 0));
        jogo.setDisplayScore(texto(item, "displayScore"));
        jogo.setStatus(texto(item, "status"));
        jogo.setStatusDetail(texto(item, "statusDetail"));
        jogo.setVenueStadium(texto(item, "venueStadium"));
        jogo.setVenueCity(texto(item, "venueCity"));
        jogo.setTimestamp(item.optLong("timestamp", 0L));

        String stream = texto(item, "streamUrl");
        jogo.setStreamUrl(stream != null && !stream.trim().isEmpty() ? stream.trim() : null);

        String titulo = texto(item, "title");
        if (titulo == null || titulo.trim().isEmpty()) {
            titulo = (nvl(jogo.getHomeName()) + " x " + nvl(jogo.getAwayName())).trim();
        }
        jogo.setTitle(titulo);
        return jogo;
    }

    private static boolean isFinalizado(FutebolMatch jogo) {
        return jogo.getStatus() != null
                && STATUS_FINALIZADO.equals(jogo.getStatus().trim().toLowerCase(Locale.ROOT));
    }

    /**
     * optString do org.json devolve "null" para JSON null; aqui ausente ou null vira null.
     */
    private static String texto(JSONObject obj, String chave) {
        if (!obj.has(chave) || obj.isNull(chave)) {
            return null;
        }
        return obj.optString(chave, null);
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }

    /**
     * A URL base sempre termina em "/", para que "matches" e "match" fiquem abaixo dela.
     */
    private static HttpUrl baseUrl() {
        String configurada = System.getProperty(BASE_URL_PROPERTY);
        String base = configurada != null && !configurada.trim().isEmpty() ? configurada.trim() : DEFAULT_BASE_URL;
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        HttpUrl url = HttpUrl.parse(base);
        if (url == null) {
            AppLogCollector.get().w(TAG, "URL base invalida em " + BASE_URL_PROPERTY + ": " + base + ". Usando a padrao.");
            url = HttpUrl.parse(DEFAULT_BASE_URL);
        }
        return url;
    }
}
