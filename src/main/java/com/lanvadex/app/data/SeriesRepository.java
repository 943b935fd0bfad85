/*
 * Loads series from an M3U-style playlist whose URL comes from Lista2026ConfigRepository, grouping
 * episode entries into Serie objects by the name left after removing its season/episode suffix.
 * buscarSeries2026 is the entry point. carregarBase tries a 30-minute in-memory cache first, then
 * a JSON cache in SharedPreferences, then a download, and each layer is tied to the source URL.
 * The result is then optionally filtered for adult content and sorted. All state is static, so the
 * caches and the last error message are shared by every caller, and limparCache resets both cache
 * layers.
 */
package com.lanvadex.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvadex.app.util.AppLogCollector;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesRepository {
    private static final String TAG = "SeriesRepository";
    private static final String PREFS_NAME = "agora_ja_series_cache";
    private static final String KEY_CACHE = "series_cache_json";
    private static final String KEY_TIME = "series_cache_time";
    /**
     * Thirty minutes, shared by the memory and disk caches; an older entry sends the lookup on to
     * the next layer or to a download.
     */
    private static final long CACHE_DURATION_MS = 30 * 60 * 1000;

    /**
     * Captures key="value" pairs from an #EXTINF line; for example, tvg-name="Show S01E02" gives
     * group 1 tvg-name and group 2 Show S01E02.
     */
    private static final Pattern ATTR_PATTERN = Pattern.compile("([a-zA-Z0-9\\-]+)=\"([^\"]*)\"");
    /**
     * Group 1 is a 1-2 digit season after S, and group 2 is an optional 1-3 digit episode after E
     * with optional separators; "Show S02 - E10" gives season 2 and episode 10, while "Show S3"
     * gives season 3 and no episode group.
     */
    private static final Pattern SERIE_PATTERN = Pattern.compile("(?i)\\bS(\\d{1,2})(?:\\s*[\\-_. ]*E(\\d{1,3}))?\\b");
    /**
     * Matches from the whitespace before the season marker to the end of the string, so "Show Name
     * S01E05 Dublado" is cut to "Show Name".
     */
    private static final Pattern CLEAN_SUFFIX_PATTERN = Pattern.compile("(?i)\\s+S\\d{1,2}(?:\\s*[\\-_. ]*E\\d{1,3})?.*$");

    /**
     * Memory cache: the list, the time it was stored and the URL that produced it; all three must
     * match before carregarBase reuses the list.
     */
    private static List<Serie> cacheMemoria = null;
    private static long cacheMemoriaTime = 0;
    private static String cacheMemoriaUrl = null;
    /**
     * Message from the last failure. Each buscarSeries2026 call resets it to null, and
     * carregarBase or baixarSeriesDaLista sets it.
     */
    private static String ultimoErroBusca = null;

    /**
     * filtrarAdultos always returns a new list, so the final sort reorders only that list, while
     * the episode lists inside each Serie are sorted in place.
     */
    public static List<Serie> buscarSeries2026(Context context, boolean ocultarAdultos) {
        ultimoErroBusca = null;
        List<Serie> series = carregarBase(context);
        series = filtrarAdultos(series, ocultarAdultos);
        ordenarSeriesEFilhos(series);
        return series;
    }

    /**
     * Resolves the URL first, then checks the memory cache, the disk cache and finally the
     * download, in that order; if the URL lookup fails, it returns an empty list without touching
     * any cache.
     */
    private static List<Serie> carregarBase(Context context) {
        Lista2026ConfigRepository.UrlResult urlResult = new Lista2026ConfigRepository(context).getSeries2026UrlResult();
        if (!urlResult.ok()) {
            ultimoErroBusca = urlResult.erro != null ? urlResult.erro : "URL informada no banco com erro.";
            AppLogCollector.get().w(TAG, "Falha ao obter URL de series 2026: " + ultimoErroBusca);
            return new ArrayList<>();
        }

        String url = urlResult.url;
        // An empty cached list never counts as valid, and the URL check discards entries built
        // from a different source.
        boolean cacheMemoriaValido = cacheMemoria != null
                && !cacheMemoria.isEmpty()
                && System.currentTimeMillis() - cacheMemoriaTime < CACHE_DURATION_MS
                && url.equals(cacheMemoriaUrl);
        if (cacheMemoriaValido) {
            AppLogCollector.get().d(TAG, "Usando cache de series em memoria: " + cacheMemoria.size());
            return cacheMemoria;
        }

        List<Serie> disco = carregarCacheDisco(context, url);
        if (disco != null && !disco.isEmpty()) {
            AppLogCollector.get().d(TAG, "Usando cache de series em disco: " + disco.size());
            // Promotes the disk entry to memory with a new timestamp, so the memory copy can last
            // up to another 30 minutes past the disk entry's save time.
            cacheMemoria = disco;
            cacheMemoriaTime = System.currentTimeMillis();
            cacheMemoriaUrl = url;
            return disco;
        }

        List<Serie> baixadas = baixarSeriesDaLista(url);

        // Only non-empty downloads are cached, so an empty or failed download is tried again on
        // the next call.
        if (!baixadas.isEmpty()) {
            AppLogCollector.get().d(TAG, "Series baixadas da fonte remota: " + baixadas.size());
            cacheMemoria = baixadas;
            cacheMemoriaTime = System.currentTimeMillis();
            cacheMemoriaUrl = url;
            salvarCacheDisco(context, baixadas, url);
        } else {
            AppLogCollector.get().w(TAG, "Download da lista de series retornou vazio");
        }
        return baixadas;
    }

    /**
     * Streams the playlist line by line. Each #EXTINF line sets the pending name, logo and
     * category, and the next http(s) line is taken as that entry's stream URL. Episodes are
     * grouped in a LinkedHashMap keyed by the lower-cased series name, with ids 1, 2, ... given in
     * the order series are first seen. A non-200 status or any exception returns an empty list and
     * records the error.
     */
    private static List<Serie> baixarSeriesDaLista(String urlText) {
        List<Serie> resultado = new ArrayList<>();
        HttpURLConnection connection = null;
        InputStream stream = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(urlText);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                AppLogCollector.get().e(TAG, "HTTP invalido ao baixar series: " + responseCode);
                ultimoErroBusca = "URL informada no banco com erro: " + urlText + " (HTTP " + responseCode + ")";
                return resultado;
            }

            stream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8192);

            Map<String, Serie> mapSeries = new LinkedHashMap<>();
            String linhaAtual = null;
            String nome = null;
            String logo = "";
            String categoria = "";
            int idGerado = 1;
            boolean encontrouListaValida = false;

            String linha;
            while ((linha = reader.readLine()) != null) {
                // Trimming lets lines with leading or trailing spaces still match the prefixes
                // below.
                linha = linha.trim();

                if (linha.startsWith("#EXTINF:")) {
                    Matcher matcher = ATTR_PATTERN.matcher(linha);
                    // Resets the pending fields for each entry, so attributes from an earlier
                    // #EXTINF never carry over, even when that entry had no URL line.
                    categoria = "";
                    logo = "";
                    nome = null;
                    while (matcher.find()) {
                        String chave = matcher.group(1);
                        String valor = matcher.group(2);
                        if ("tvg-name".equalsIgnoreCase(chave)) {
                            nome = valor;
                        } else if ("tvg-logo".equalsIgnoreCase(chave)) {
                            logo = valor;
                        } else if ("group-title".equalsIgnoreCase(chave)) {
                            categoria = valor;
                        }
                    }
                    // Sem tvg-name: usa o texto apos a ultima virgula
                    if (nome == null || nome.trim().isEmpty()) {
                        // For example, #EXTINF:-1 group-title="X",Show S01E01 yields the name Show
                        // S01E01.
                        int ultimaVirgula = linha.lastIndexOf(',');
                        if (ultimaVirgula >= 0 && ultimaVirgula + 1 < linha.length()) {
                            nome = linha.substring(ultimaVirgula + 1).trim();
                        }
                    }
                    linhaAtual = linha;
                    // Any #EXTINF line marks the input as a playlist, even if it contains no
                    // series; without one, an error is recorded after parsing.
                    encontrouListaValida = true;
                } else if (linha.startsWith("http://") || linha.startsWith("https://")) {
                    // A URL with no pending name is skipped, and its pending fields are left as
                    // they are.
                    if (nome != null) {
                        if (ehSerie(linhaAtual, nome)) {
                            ParsedSerieInfo parsed = extrairInfoSerie(nome);
                            if (parsed != null && !parsed.serieNome.isEmpty()) {
                                // The key ignores case, so "Show S01E01" and "SHOW S01E02" end up
                                // in one Serie whose name, logo and category come from the first
                                // entry seen.
                                String chave = parsed.serieNome.toLowerCase(Locale.ROOT).trim();
                                Serie serie = mapSeries.get(chave);
                                if (serie == null) {
                                    serie = new Serie(idGerado++, parsed.serieNome, logo, categoria);
                                    mapSeries.put(chave, serie);
                                }
                                serie.addEpisodio(new SerieEpisode(
                                        nome,
                                        linha,
                                        logo,
                                        categoria,
                                        parsed.temporada,
                                        parsed.episodio
                                ));
                            }
                        }

                        // Clears the pending entry so that a second URL after the same #EXTINF is
                        // not added as another episode.
                        categoria = "";
                        logo = "";
                        linhaAtual = null;
                        nome = null;
                    }
                }
            }

            reader.close();
            stream.close();
            resultado.addAll(mapSeries.values());
            // A reachable URL with no #EXTINF lines still returns an empty list, but it leaves a
            // message for getUltimoErroBusca.
            if (!encontrouListaValida) {
                ultimoErroBusca = "URL informada no banco com erro: " + urlText;
            }
        } catch (Exception e) {
            ultimoErroBusca = "URL informada no banco com erro: " + urlText;
            AppLogCollector.get().e(TAG, "Erro ao baixar/processar lista de series", e);
            return new ArrayList<>();
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignore) {
                }
            }
        }

        ordenarSeriesEFilhos(resultado);
        return resultado;
    }

    /**
     * Looks for the season marker first in the #EXTINF text from group-title onward (the whole
     * line if there is no group-title), then in the parsed name; a match in either makes the entry
     * an episode.
     */
    private static boolean ehSerie(String extinfLine, String nome) {
        if (extinfLine == null) return false;
        String lower = extinfLine.toLowerCase(Locale.ROOT);
        int groupIdx = lower.indexOf("group-title");
        String trecho = groupIdx >= 0 ? extinfLine.substring(groupIdx) : extinfLine;
        if (SERIE_PATTERN.matcher(trecho).find()) return true;
        return nome != null && SERIE_PATTERN.matcher(nome).find();
    }

    /**
     * Returns null when the name has no season marker. Otherwise it takes the season and episode
     * from the first match and strips the suffix; for example, "Show S01E02 Extra" gives Show, 1,
     * 2, and "Show S3" gives Show, 3, 0.
     */
    private static ParsedSerieInfo extrairInfoSerie(String nomeOriginal) {
        if (nomeOriginal == null) return null;
        String nome = nomeOriginal.trim();
        Matcher matcher = SERIE_PATTERN.matcher(nome);
        if (!matcher.find()) return null;

        int temporada = parseIntSafe(matcher.group(1));
        int episodio = parseIntSafe(matcher.group(2));
        String serieNome = CLEAN_SUFFIX_PATTERN.matcher(nome).replaceFirst("").trim();
        if (serieNome.isEmpty()) serieNome = nome;

        return new ParsedSerieInfo(serieNome, temporada, episodio);
    }

    /**
     * Returns 0 for a missing group, blank text or unparsable text, and callers read 0 as no
     * season or no episode.
     */
    private static int parseIntSafe(String value) {
        if (value == null || value.trim().isEmpty()) return 0;
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Clears the memory cache and, when a context is given, every key in the disk cache file,
     * including the stored source URL, so the next search downloads again.
     */
    public static void limparCache(Context context) {
        cacheMemoria = null;
        cacheMemoriaTime = 0;
        cacheMemoriaUrl = null;

        if (context != null) {
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
            } catch (Exception e) {
                AppLogCollector.get().e(TAG, "Erro ao limpar cache de series em disco", e);
            }
        }
        AppLogCollector.get().d(TAG, "Cache de series limpo");
    }

    /**
     * Always returns a new list, which is empty for null input. When hiding is on, it drops the
     * series that AdultContentDetector flags by name and category.
     */
    private static List<Serie> filtrarAdultos(List<Serie> origem, boolean ocultarAdultos) {
        if (!ocultarAdultos || origem == null) {
            return origem == null ? new ArrayList<>() : new ArrayList<>(origem);
        }

        List<Serie> filtrados = new ArrayList<>();
        for (Serie serie : origem) {
            if (!AdultContentDetector.isAdultContent(serie.getNome(), serie.getCategoria())) {
                filtrados.add(serie);
            }
        }
        return filtrados;
    }

    /**
     * Sorts each series' episodes by season, then episode number, then display name ignoring case,
     * so entries with no number (0) come first; then sorts the series by lower-cased name.
     */
    private static void ordenarSeriesEFilhos(List<Serie> series) {
        for (Serie serie : series) {
            Collections.sort(serie.getEpisodios(), (a, b) -> {
                int t = Integer.compare(a.getTemporada(), b.getTemporada());
                if (t != 0) return t;
                int e = Integer.compare(a.getEpisodio(), b.getEpisodio());
                if (e != 0) return e;
                return safe(a.getNomeExibicao()).compareToIgnoreCase(safe(b.getNomeExibicao()));
            });
        }

        Collections.sort(series, Comparator.comparing(s -> safe(s.getNome()).toLowerCase(Locale.ROOT)));
    }

    /**
     * Serialises every series and its episodes into one JSON array string, stored with the source
     * URL and the save time. Null fields are written as empty strings, so a reload never yields
     * null fields.
     */
    private static void salvarCacheDisco(Context context, List<Serie> series, String url) {
        if (context == null || series == null) return;

        try {
            JSONArray array = new JSONArray();
            for (Serie serie : series) {
                JSONObject serieJson = new JSONObject();
                serieJson.put("id", serie.getId());
                serieJson.put("nome", safe(serie.getNome()));
                serieJson.put("logoUrl", safe(serie.getLogoUrl()));
                serieJson.put("categoria", safe(serie.getCategoria()));

                JSONArray episodiosArray = new JSONArray();
                for (SerieEpisode episodio : serie.getEpisodios()) {
                    JSONObject episodioJson = new JSONObject();
                    episodioJson.put("nomeExibicao", safe(episodio.getNomeExibicao()));
                    episodioJson.put("url", safe(episodio.getUrl()));
                    episodioJson.put("logoUrl", safe(episodio.getLogoUrl()));
                    episodioJson.put("categoria", safe(episodio.getCategoria()));
                    episodioJson.put("temporada", episodio.getTemporada());
                    episodioJson.put("episodio", episodio.getEpisodio());
                    episodiosArray.put(episodioJson);
                }
                serieJson.put("episodios", episodiosArray);
                array.put(serieJson);
            }

            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_CACHE, array.toString())
                    .putString("series_cache_source_url", safe(url))
                    .putLong(KEY_TIME, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            AppLogCollector.get().e(TAG, "Erro ao salvar cache de series em disco", e);
        }
    }

    /**
     * Returns an empty list when there is no context, the entry was never saved or is older than
     * 30 minutes, the stored URL differs, or the JSON is missing or malformed; in each case
     * carregarBase moves on to a download.
     */
    private static List<Serie> carregarCacheDisco(Context context, String url) {
        List<Serie> resultado = new ArrayList<>();
        if (context == null) return resultado;

        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long timestamp = prefs.getLong(KEY_TIME, 0);
            if (timestamp <= 0 || System.currentTimeMillis() - timestamp > CACHE_DURATION_MS) return resultado;

            String cacheUrl = prefs.getString("series_cache_source_url", "");
            if (!safe(url).equals(safe(cacheUrl))) return resultado;

            String raw = prefs.getString(KEY_CACHE, null);
            if (raw == null || raw.isEmpty()) return resultado;

            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject serieJson = array.getJSONObject(i);
                // Missing fields fall back to defaults, and a missing id falls back to the array
                // position plus one.
                Serie serie = new Serie(
                        serieJson.optInt("id", i + 1),
                        serieJson.optString("nome", ""),
                        serieJson.optString("logoUrl", ""),
                        serieJson.optString("categoria", "")
                );

                JSONArray episodiosArray = serieJson.optJSONArray("episodios");
                if (episodiosArray != null) {
                    for (int j = 0; j < episodiosArray.length(); j++) {
                        JSONObject episodioJson = episodiosArray.getJSONObject(j);
                        serie.addEpisodio(new SerieEpisode(
                                episodioJson.optString("nomeExibicao", ""),
                                episodioJson.optString("url", ""),
                                episodioJson.optString("logoUrl", ""),
                                episodioJson.optString("categoria", ""),
                                episodioJson.optInt("temporada", 0),
                                episodioJson.optInt("episodio", 0)
                        ));
                    }
                }
                // Series whose episodes array is missing or empty are dropped.
                if (!serie.getEpisodios().isEmpty()) resultado.add(serie);
            }
            ordenarSeriesEFilhos(resultado);
        } catch (Exception e) {
            AppLogCollector.get().e(TAG, "Erro ao carregar cache de series em disco", e);
            return new ArrayList<>();
        }
        return resultado;
    }

    /**
     * Counts distinct positive season numbers, so episodes with no season marker (0) add nothing;
     * for example, seasons 1, 1, 2 and 0 give 2.
     */
    public static int contarTemporadas(Serie serie) {
        Set<Integer> temporadas = new HashSet<>();
        for (SerieEpisode episodio : serie.getEpisodios()) {
            if (episodio.getTemporada() > 0) {
                temporadas.add(episodio.getTemporada());
            }
        }
        return temporadas.size();
    }

    /**
     * Null when the most recent search recorded no error.
     */
    public static String getUltimoErroBusca() {
        return ultimoErroBusca;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Result of extrairInfoSerie: the series name without its marker, the season, and the episode
     * (0 when there is none).
     */
    private static class ParsedSerieInfo {
        final String serieNome;
        final int temporada;
        final int episodio;

        ParsedSerieInfo(String serieNome, int temporada, int episodio) {
            this.serieNome = serieNome;
            this.temporada = temporada;
            this.episodio = episodio;
        }
    }
}
