/*
 * Downloads an M3U8 movie list over HTTP and keeps only .mp4 entries that are not detected as
 * series episodes, turning each into a Filme with a running id and a normalized category, then
 * serves the result through a 30-minute cache. Two paths exist: buscarFilmes and forcarAtualizacao
 * go through baixarDoGit and share one memory slot and one pair of SharedPreferences keys, while
 * buscarFilmesFromUrl goes through baixarDoUrl with memory and disk entries keyed by
 * cacheKeyForUrl. Lookups try memory first, then disk, then the network, and only a non-empty
 * download is stored. Each buscar or forcar method returns a fresh list from filtrarAdultos, with
 * adult items optionally removed.
 */
package com.lanvadex.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parser de M3U8 do GitHub Agora JÁ - Filmes
 * 
 * Baixa a lista de filmes do GitHub e extrai categorias e URLs
 * Categorias (group-title): FILMES-ACAO, FILMES-COMEDIA, FILMES-DRAMA, etc.
 */
public class M3U8FilmesParser {
    
    private static final String TAG = "M3U8FilmesParser";
    
    // URL da lista M3U8 de filmes, salvo a propriedade lanvadex.filmes.git.url (convertida para raw.githubusercontent.com em baixarDoGit)
    private static final String GITHUB_M3U8_URL =
        "https://github.com/example-user/filmes-lista/blob/master/lista.m3u8";

    
    // Padrão para extrair tvg-name, tvg-logo e group-title
    // Exemplo: #EXTINF:-1 tvg-name="Nome do Filme" tvg-logo="url" group-title="FILMES-ACAO",
    private static final Pattern EXTINF_PATTERN = 
        Pattern.compile("#EXTINF:-1\\s+tvg-name=\"([^\"]+)\"\\s+tvg-logo=\"([^\"]*)\"\\s+group-title=\"([^\"]+)\"");
    // Padrão simples para nomes de séries no formato Sxx ou Sxx-Exx (ex: S01, S01-E01)
    private static final Pattern SERIE_PATTERN = Pattern.compile("(?i)\\bS(\\d{1,2})(?:\\s*[\\-_. ]*E(\\d{1,3}))?\\b");
    
    // Cache de filmes (evita baixar toda vez) - tempo de cache de 30 minutos
    private static List<Filme> cacheMemoria = null;
    /**
     * Holds System.currentTimeMillis() from when cacheMemoria was filled; 0 marks no cache, and
     * against any real clock it is far older than the 30-minute window.
     */
    private static long cacheMemoriaTime = 0; // timestamp do cache em memória
    // Per-URL memory caches (keyed by a safe cache key derived from the requested URL)
    private static Map<String, List<Filme>> cacheMemoriaMap = new HashMap<>();
    /**
     * Paired entry by entry with cacheMemoriaMap under the same key; buscarFilmesFromUrl serves an
     * entry only when both maps have it, and neither map touches the single cacheMemoria slot used
     * by buscarFilmes.
     */
    private static Map<String, Long> cacheMemoriaTimeMap = new HashMap<>();
    
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; the memory checks accept an age strictly below it, while the
     * disk loaders reject only an age strictly above it.
     */
    private static final long CACHE_DURATION_MS = 30 * 60 * 1000; // 30 minutos
    
    // Chaves para armazenamento em SharedPreferences
    private static final String PREFS_NAME = "agora_ja_filmes_cache";
    /**
     * Used bare only for the list behind buscarFilmes; per-URL entries put the cacheKeyForUrl key
     * and an underscore in front, as in u_ plus hex plus _filmes_cache, so the two kinds never
     * share a preference key.
     */
    private static final String KEY_CACHE = "filmes_cache";
    private static final String KEY_CACHE_TIME = "filmes_cache_time";
    
    /**
     * Baixa a lista de filmes do GitHub e extrai os filmes
     * Usa cache de 30 minutos (memória + SharedPreferences)
     * @param context Context para acessar SharedPreferences
     * @param ocultarAdultos Se true, remove conteúdo adulto
     */
    public static List<Filme> buscarFilmes(Context context, boolean ocultarAdultos) {
        // 1. Tenta cache em memória
        if (cacheMemoria != null && !cacheMemoria.isEmpty()) {
            // Reached only for a non-empty list, so a cached empty result never short-circuits and
            // the call falls through to disk and network.
            long cacheAge = System.currentTimeMillis() - cacheMemoriaTime;
            if (cacheAge < CACHE_DURATION_MS) {
                Log.d(TAG, "Usando cache em memória (" + cacheMemoria.size() + " filmes, " 
                    + (cacheAge / 1000) + "s atrás)");
                return filtrarAdultos(cacheMemoria, ocultarAdultos);
            }
        }
        
        // 2. Tenta cache em disco (SharedPreferences)
        List<Filme> cacheDisco = carregarCacheDisco(context);
        if (cacheDisco != null && !cacheDisco.isEmpty()) {
            Log.d(TAG, "Usando cache em disco (" + cacheDisco.size() + " filmes)");
            // The disk copy is promoted with the current time, not its save time, so it gets a
            // full new memory window; a disk entry saved 25 minutes ago can be served from memory
            // for up to about 55 minutes after its save.
            cacheMemoria = cacheDisco;
            cacheMemoriaTime = System.currentTimeMillis();
            return filtrarAdultos(cacheDisco, ocultarAdultos);
        }
        
        // 3. Baixa do Git
        Log.d(TAG, "Sem cache válido, baixando do Git...");
        // baixarDoGit returns an empty list, never null, on any HTTP or parsing failure; an empty
        // result is not cached, so the next call retries the download.
        List<Filme> filmes = baixarDoGit();
        if (!filmes.isEmpty()) {
            cacheMemoria = filmes;
            cacheMemoriaTime = System.currentTimeMillis();
            salvarCacheDisco(context, filmes);
        }
        return filtrarAdultos(filmes, ocultarAdultos);
    }

    /**
     * Overload sem Context (não lê cache persistente)
     */
    public static List<Filme> buscarFilmes(boolean ocultarAdultos) {
        // Same memory check as above, but without a Context the disk cache is neither read nor
        // written, so once the static state is lost this overload always downloads.
        if (cacheMemoria != null && !cacheMemoria.isEmpty()) {
            long cacheAge = System.currentTimeMillis() - cacheMemoriaTime;
            if (cacheAge < CACHE_DURATION_MS) {
                Log.d(TAG, "Usando cache em memória (" + cacheMemoria.size() + " filmes)");
                return filtrarAdultos(cacheMemoria, ocultarAdultos);
            }
        }
        List<Filme> filmes = baixarDoGit();
        if (!filmes.isEmpty()) {
            cacheMemoria = filmes;
            cacheMemoriaTime = System.currentTimeMillis();
        }
        return filtrarAdultos(filmes, ocultarAdultos);
    }
    
    /**
     * Força atualização do cache (ignora o cache existente)
     */
    public static List<Filme> forcarAtualizacao(Context context, boolean ocultarAdultos) {
        Log.d(TAG, "Forçando atualização do cache...");
        // Memory is cleared before downloading, so a failed download leaves no memory cache, while
        // the disk copy stays and can still be served by a later buscarFilmes(Context, ...).
        cacheMemoria = null;
        cacheMemoriaTime = 0;
        List<Filme> filmes = baixarDoGit();
        if (!filmes.isEmpty()) {
            cacheMemoria = filmes;
            cacheMemoriaTime = System.currentTimeMillis();
            // A null context is accepted here: the new list then lives only in memory.
            if (context != null) {
                salvarCacheDisco(context, filmes);
            }
        }
        return filtrarAdultos(filmes, ocultarAdultos);
    }
    
    /**
     * Limpa o cache (memória + disco)
     */
    public static void limparCache(Context context) {
        cacheMemoria = null;
        cacheMemoriaTime = 0;
        // The per-URL memory maps are dropped as well, and clearing the whole PREFS_NAME file
        // removes both the main list and every per-URL disk entry, since they all live in that one
        // file.
        cacheMemoriaMap.clear();
        cacheMemoriaTimeMap.clear();
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().clear().apply();
        }
        Log.d(TAG, "Cache limpo");
    }
    
    /**
     * Filtra conteúdo adulto se necessário
     */
    private static List<Filme> filtrarAdultos(List<Filme> filmes, boolean ocultarAdultos) {
        // Every path returns a new ArrayList, so callers can change the result without touching
        // the cached list, though the Filme objects are shared; a null input gives an empty list.
        if (!ocultarAdultos || filmes == null) {
            return filmes != null ? new ArrayList<>(filmes) : new ArrayList<>();
        }
        
        List<Filme> lista = new ArrayList<>();
        for (Filme filme : filmes) {
            // Only name and category are given to AdultContentDetector; the URL and logo play no
            // part in the decision.
            if (!AdultContentDetector.isAdultContent(filme.getNome(), filme.getCategoria())) {
                lista.add(filme);
            }
        }
        return lista;
    }
    
    /**
     * Carrega cache do disco (SharedPreferences)
     */
    private static List<Filme> carregarCacheDisco(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing timestamp reads as 0, which makes the age far above the limit, so a list
            // without a save time counts as expired.
            long cacheTime = prefs.getLong(KEY_CACHE_TIME, 0);
            long cacheAge = System.currentTimeMillis() - cacheTime;
            
            // Verifica se cache expirou
            if (cacheAge > CACHE_DURATION_MS) {
                Log.d(TAG, "Cache em disco expirado (" + (cacheAge / 1000 / 60) + " min)");
                return null;
            }
            
            String json = prefs.getString(KEY_CACHE, null);
            if (json == null || json.isEmpty()) {
                return null;
            }
            
            // Parse do JSON
            List<Filme> filmes = new ArrayList<>();
            // Malformed JSON, or any entry without id, nome or url, throws and the catch returns
            // null, so one bad entry discards the whole disk cache and the caller downloads again;
            // logoUrl, categoria and ordem default to empty text or 0.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Filme filme = new Filme(
                    obj.getInt("id"),
                    obj.getString("nome"),
                    obj.getString("url"),
                    obj.optString("logoUrl", ""),
                    obj.optString("categoria", ""),
                    obj.optInt("ordem", 0)
                );
                filmes.add(filme);
            }
            
            Log.d(TAG, "Cache em disco carregado: " + filmes.size() + " filmes");
            return filmes;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao carregar cache do disco", e);
            return null;
        }
    }
    
    /**
     * Salva cache no disco (SharedPreferences)
     */
    private static void salvarCacheDisco(Context context, List<Filme> filmes) {
        try {
            JSONArray array = new JSONArray();
            // Null logo and category are stored as empty strings, matching the defaults
            // carregarCacheDisco applies when reading.
            for (Filme filme : filmes) {
                JSONObject obj = new JSONObject();
                obj.put("id", filme.getId());
                obj.put("nome", filme.getNome());
                obj.put("url", filme.getUrl());
                obj.put("logoUrl", filme.getLogoUrl() != null ? filme.getLogoUrl() : "");
                obj.put("categoria", filme.getCategoria() != null ? filme.getCategoria() : "");
                obj.put("ordem", filme.getOrdem());
                array.put(obj);
            }
            
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The list and its timestamp go into a single edit, so they are committed together;
            // apply() writes in the background, and any failure before it is only logged while the
            // memory cache stays in place.
            prefs.edit()
                .putString(KEY_CACHE, array.toString())
                .putLong(KEY_CACHE_TIME, System.currentTimeMillis())
                .apply();
            
            Log.d(TAG, "Cache salvo em disco: " + filmes.size() + " filmes");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao salvar cache no disco", e);
        }
    }
    
    /**
     * Gera uma key segura para usar em SharedPreferences a partir de uma URL arbitrária.
     */
    public static String cacheKeyForUrl(String url) {
        // A null URL maps to the fixed key u_null instead of throwing.
        if (url == null) return "u_null";
        try {
            // A github.com page address with /blob/ is rewritten to raw.githubusercontent.com
            // first, the same rewrite baixarDoUrl applies, so both spellings of one file share a
            // cache entry.
            if (url.contains("github.com") && url.contains("/blob/")) {
                url = url.replace("github.com", "raw.githubusercontent.com").replace("/blob/", "/");
            }
        } catch (Exception ignored) {}
        // The key is u_ followed by the hex of String.hashCode(), a short string valid as a
        // SharedPreferences key whatever characters the URL contains.
        return "u_" + Integer.toHexString(url.hashCode());
    }

    /**
     * Carrega cache do disco para uma key específica
     */
    public static List<Filme> carregarCacheDiscoForKey(Context context, String key) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Same expiry and JSON rules as carregarCacheDisco, but under the key-prefixed names;
            // a null context throws inside the try and likewise yields null.
            long cacheTime = prefs.getLong(key + "_" + KEY_CACHE_TIME, 0);
            long cacheAge = System.currentTimeMillis() - cacheTime;
            if (cacheAge > CACHE_DURATION_MS) {
                Log.d(TAG, "Cache em disco expirado para key=" + key);
                return null;
            }
            String json = prefs.getString(key + "_" + KEY_CACHE, null);
            if (json == null || json.isEmpty()) return null;
            List<Filme> filmes = new ArrayList<>();
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Filme filme = new Filme(
                    obj.getInt("id"),
                    obj.getString("nome"),
                    obj.getString("url"),
                    obj.optString("logoUrl", ""),
                    obj.optString("categoria", ""),
                    obj.optInt("ordem", 0)
                );
                filmes.add(filme);
            }
            Log.d(TAG, "Cache em disco carregado: " + filmes.size() + " filmes (key=" + key + ")");
            return filmes;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao carregar cache do disco (key=" + key + ")", e);
            return null;
        }
    }

    /**
     * Salva cache no disco para uma key específica
     */
    public static void salvarCacheDiscoForKey(Context context, List<Filme> filmes, String key) {
        // Same encoding as salvarCacheDisco; a null list or context throws inside the try and is
        // only logged.
        try {
            JSONArray array = new JSONArray();
            for (Filme filme : filmes) {
                JSONObject obj = new JSONObject();
                obj.put("id", filme.getId());
                obj.put("nome", filme.getNome());
                obj.put("url", filme.getUrl());
                obj.put("logoUrl", filme.getLogoUrl() != null ? filme.getLogoUrl() : "");
                obj.put("categoria", filme.getCategoria() != null ? filme.getCategoria() : "");
                obj.put("ordem", filme.getOrdem());
                array.put(obj);
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                .putString(key + "_" + KEY_CACHE, array.toString())
                .putLong(key + "_" + KEY_CACHE_TIME, System.currentTimeMillis())
                .apply();
            Log.d(TAG, "Cache salvo em disco: " + filmes.size() + " filmes (key=" + key + ")");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao salvar cache no disco (key=" + key + ")", e);
        }
    }

    /**
     * Público: baixa e parsea a partir de uma URL M3U/raw do GitHub.
     * Usa cache com per-URL key (memória + disco)
     */
    public static List<Filme> buscarFilmesFromUrl(Context context, String url, boolean ocultarAdultos) {
        String key = cacheKeyForUrl(url);
        // 1. tenta cache em memória por URL
        List<Filme> cached = cacheMemoriaMap.get(key);
        Long cachedTime = cacheMemoriaTimeMap.get(key);
        // An empty list would count as a hit here, unlike in buscarFilmes, but only non-empty
        // lists are ever put into these maps.
        if (cached != null && cachedTime != null) {
            long cacheAge = System.currentTimeMillis() - cachedTime;
            if (cacheAge < CACHE_DURATION_MS) {
                Log.d(TAG, "Usando cache em memória (" + cached.size() + " filmes, " + (cacheAge/1000) + "s) para " + url);
                return filtrarAdultos(cached, ocultarAdultos);
            }
        }

        // 2. cache em disco por key
        if (context != null) {
            List<Filme> disco = carregarCacheDiscoForKey(context, key);
            if (disco != null && !disco.isEmpty()) {
                cacheMemoriaMap.put(key, disco);
                cacheMemoriaTimeMap.put(key, System.currentTimeMillis());
                return filtrarAdultos(disco, ocultarAdultos);
            }
        }

        // 3. baixa da URL
        List<Filme> filmes = baixarDoUrl(url);
        // baixarDoUrl always returns a list, so only the emptiness check matters; after a failed
        // download, expired entries stay in the maps but the age check keeps them from being
        // served.
        if (filmes != null && !filmes.isEmpty()) {
            cacheMemoriaMap.put(key, filmes);
            cacheMemoriaTimeMap.put(key, System.currentTimeMillis());
            if (context != null) salvarCacheDiscoForKey(context, filmes, key);
        }
        return filtrarAdultos(filmes, ocultarAdultos);
    }

    /**
     * Baixa M3U a partir de qualquer URL
     */
    private static List<Filme> baixarDoUrl(String rawUrl) {
        // Unlike baixarDoGit, this accepts any group-title, not only FILMES ones, and reads EXTINF
        // lines with fixed patterns, so attribute order matters.
        List<Filme> lista = new ArrayList<>();
        try {
            String url = rawUrl;
            // Only github.com URLs containing /blob/ are rewritten; others are fetched unchanged.
            // A null rawUrl throws here and ends in the catch with an empty list.
            if (url.contains("github.com") && url.contains("/blob/")) {
                url = url.replace("github.com", "raw.githubusercontent.com").replace("/blob/", "/");
            }
            Log.d(TAG, "Baixando M3U8 de: " + url);
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("GET");
            // Connecting and reading each have a 15-second limit; a timeout throws and gives an
            // empty list.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");

            int responseCode = conn.getResponseCode();
            // Any status other than 200 returns the empty list without reading the body.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Erro ao buscar M3U8: HTTP " + responseCode + " para " + url);
                return lista;
            }

            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);

            String linha;
            String ultimoExtinf = null;
            String ultimoNome = null;
            String ultimoGroup = null;
            String ultimoLogo = null;
            // Ids start at 1 and grow only for kept entries, so they are positions within this
            // download's result, not stable across downloads.
            int contador = 1;

            while ((linha = reader.readLine()) != null) {
                linha = linha.trim();
                if (linha.startsWith("#EXTINF:")) {
                    // EXTINF_PATTERN needs duration -1 and the attributes in the order tvg-name,
                    // tvg-logo, group-title, separated by whitespace; a line without tvg-logo is
                    // tried with the second pattern, and any other layout sets no name.
                    Matcher matcher = EXTINF_PATTERN.matcher(linha);
                    if (matcher.find()) {
                        ultimoNome = matcher.group(1);
                        ultimoLogo = matcher.group(2);
                        ultimoGroup = matcher.group(3);
                    } else {
                        // Accepts tvg-name directly followed by group-title and records an empty
                        // logo.
                        Pattern p2 = Pattern.compile("#EXTINF:-1\\s+tvg-name=\"([^\"]+)\"\\s+group-title=\"([^\"]+)\"");
                        Matcher m2 = p2.matcher(linha);
                        if (m2.find()) {
                            ultimoNome = m2.group(1);
                            ultimoGroup = m2.group(2);
                            ultimoLogo = "";
                        }
                    }
                    // The whole line is kept so ehSerie can search its group-title part and the
                    // title after the comma.
                    ultimoExtinf = linha;
                } else if (linha.startsWith("http") && ultimoNome != null) {
                    // The URL only has to contain .mp4 somewhere, ignoring case, so .MP4 or a
                    // query after the extension still passes; series entries are dropped but still
                    // clear the pending fields below.
                    if (linha.toLowerCase().contains(".mp4") && !ehSerie(ultimoExtinf, ultimoNome)) {
                        String categoria = ultimoGroup != null ? ultimoGroup : "OUTROS";
                        // The longest prefix is tried first: FILMES - AÇÃO gives substring(9) =
                        // AÇÃO, FILMES | AÇÃO gives AÇÃO after trim, and for FILMES-ACAO only
                        // whitespace is trimmed after substring(6), giving -ACAO.
                        if (categoria.toUpperCase().startsWith("FILMES - ")) {
                            categoria = categoria.substring(9);
                        } else if (categoria.toUpperCase().startsWith("FILMES |")) {
                            categoria = categoria.substring(8).trim();
                        } else if (categoria.toUpperCase().startsWith("FILMES")) {
                            categoria = categoria.substring(6).trim();
                        }
                        // A trailing bracketed number is removed, e.g. ACAO [2] becomes ACAO; a
                        // group that was just FILMES ends up empty and becomes OUTROS.
                        categoria = categoria.replaceAll("\\s*\\[\\d+\\]\\s*$", "").trim();
                        if (categoria.isEmpty()) categoria = "OUTROS";

                        String logo = ultimoLogo != null ? ultimoLogo : "";
                        Filme filme = new Filme(contador++, ultimoNome, linha, logo, categoria, 0);
                        lista.add(filme);
                    }
                    // Clearing after every URL line pairs each EXTINF with at most one URL; a
                    // second URL without its own EXTINF is ignored because ultimoNome is then
                    // null.
                    ultimoNome = null;
                    ultimoGroup = null;
                    ultimoLogo = null;
                    ultimoExtinf = null;
                }
            }
            reader.close();
            is.close();
            conn.disconnect();
            Log.d(TAG, "Total de filmes baixados: " + lista.size() + " de " + rawUrl);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao processar M3U8 (" + rawUrl + ")", e);
            // A list cut off midway is not cached as if it were whole.
            lista.clear();
        }
        return lista;
    }
    
    /**
     * Baixa o arquivo M3U8 do GitHub e extrai os filmes
     * Filtra apenas entradas com group-title iniciando "FILMES" (case-insensitive)
     */
    private static List<Filme> baixarDoGit() {
        // Returns an empty list, never null, on any failure, which is what the callers' emptiness
        // checks rely on.
        List<Filme> lista = new ArrayList<>();
        
        // The raw rewrite is applied without checking the host; replace() leaves addresses without
        // github.com or /blob/ unchanged.
        try {
            // Converte URL do GitHub para o formato raw
            String url = System.getProperty("lanvadex.filmes.git.url", GITHUB_M3U8_URL)
                .replace("github.com", "raw.githubusercontent.com")
                .replace("/blob/", "/");
            
            Log.d(TAG, "Buscando filmes de: " + url);
            
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Erro ao buscar M3U8: HTTP " + responseCode);
                return lista;
            }
            
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
            
            String linha;
            String ultimoExtinf = null;
            String ultimoNome = null;
            String ultimoGroup = null;
            String ultimoLogo = null;
            int contador = 1;

            while ((linha = reader.readLine()) != null) {
                linha = linha.trim();

                if (linha.startsWith("#EXTINF:")) {
                    // Extrair atributos de forma robusta: tvg-name, tvg-logo, group-title
                    Pattern p = Pattern.compile("([a-zA-Z0-9\\-]+)=\"([^\"]*)\"");
                    // Every name="value" pair is picked up in any order; names are compared
                    // ignoring case, and a repeated attribute keeps its last value.
                    Matcher m = p.matcher(linha);
                    // Resetting before the scan keeps an EXTINF that lacks an attribute from
                    // inheriting the value of the previous entry.
                    ultimoNome = null;
                    ultimoGroup = null;
                    ultimoLogo = "";
                    while (m.find()) {
                        String attr = m.group(1);
                        String val = m.group(2);
                        if ("tvg-name".equalsIgnoreCase(attr)) {
                            ultimoNome = val;
                        } else if ("tvg-logo".equalsIgnoreCase(attr)) {
                            ultimoLogo = val;
                        } else if ("group-title".equalsIgnoreCase(attr)) {
                            ultimoGroup = val;
                        }
                    }

                    // Se não encontrou tvg-name, tenta usar o texto após a última vírgula
                    if (ultimoNome == null || ultimoNome.trim().isEmpty()) {
                        // Without a usable tvg-name the title after the last comma is taken, e.g.
                        // group-title="FILMES-ACAO",Meu Filme gives Meu Filme; with no comma or
                        // nothing after it, a missing tvg-name leaves the name null and the URL is
                        // skipped.
                        int comma = linha.lastIndexOf(',');
                        if (comma >= 0 && comma + 1 < linha.length()) {
                            ultimoNome = linha.substring(comma + 1).trim();
                        }
                    }

                    ultimoExtinf = linha;
                } else if (linha.startsWith("http") && ultimoNome != null) {
                    // Locale.ROOT keeps the FILMES prefix test independent of the device language;
                    // an entry without group-title gets an empty group and fails that test.
                    String grupoUpper = ultimoGroup != null ? ultimoGroup.toUpperCase(Locale.ROOT) : "";
                    if (ultimoGroup == null) ultimoGroup = "";

                    // Aceita entradas .mp4 cujo group-title comece por FILMES (ex: FILMES-ACAO, FILMES - AÇÃO, FILMES | AÇÃO, FILMES [2])
                    if (linha.endsWith(".mp4") && grupoUpper.startsWith("FILMES")) {
                        // Detecta se é série pelo parâmetro group-title ou nome/linha EXTINF
                        if (ehSerie(ultimoExtinf, ultimoNome)) {
                            // continue skips the reset at the bottom of the loop, so the pending
                            // fields are cleared here too.
                            ultimoNome = null;
                            ultimoGroup = null;
                            ultimoExtinf = null;
                            ultimoLogo = null;
                            continue;
                        }
                        // Normaliza categoria: remove prefixo FILMES e separadores, mantendo apenas o nome do grupo
                        String categoria = ultimoGroup;
                        // Same prefix order as in baixarDoUrl: "FILMES | DRAMA" gives
                        // substring(8).trim() = "DRAMA", and "FILMES ACAO" or "FILMES-ACAO" gives "ACAO".
                        if (categoria.toUpperCase().startsWith("FILMES - ")) {
                            categoria = categoria.substring(9);
                        } else if (categoria.toUpperCase().startsWith("FILMES |")) {
                            categoria = categoria.substring(8).trim();
                        } else if (categoria.toUpperCase().startsWith("FILMES")) {
                            // Leading spaces and dashes are also stripped here, so FILMES -- ACAO
                            // gives substring(6) = " -- ACAO" and then ACAO.
                            categoria = categoria.substring(6).replaceFirst("^[\\s-]+", "").trim();
                        }

                        // Remove sufixos entre colchetes como [2] ou [1]
                        categoria = categoria.replaceAll("\\s*\\[\\d+\\]\\s*$", "").trim();

                        // Se ficar vazio, usa OUTROS
                        if (categoria.isEmpty()) categoria = "OUTROS";

                        String logoUrl = ultimoLogo != null ? ultimoLogo : "";
                        // Unlike the check in baixarDoUrl, the URL must end exactly in lowercase
                        // .mp4, so a query after the extension drops the entry; ordem is always 0
                        // for downloaded items.
                        Filme filme = new Filme(contador++, ultimoNome, linha, logoUrl, categoria, 0);
                        lista.add(filme);
                    }

                    // Reached for every URL line, including ones dropped for a non-FILMES group or
                    // a missing .mp4 ending, so each EXTINF is consumed by one URL.
                    ultimoNome = null;
                    ultimoGroup = null;
                    ultimoExtinf = null;
                    ultimoLogo = null;
                }
            }
            
            reader.close();
            is.close();
            conn.disconnect();
            
            Log.d(TAG, "Total de filmes baixados: " + lista.size());
            
        } catch (Exception e) {
            Log.e(TAG, "Erro ao processar M3U8", e);
            // A list cut off midway is not cached as if it were whole.
            lista.clear();
        }
        
        return lista;
    }

    /**
     * Detecta se é série baseado na linha #EXTINF (parâmetros) ou no nome do item.
     */
    private static boolean ehSerie(String ultimoExtinf, String nome) {
        // Without an EXTINF line the entry is never treated as a series, even if its name would
        // match.
        if (ultimoExtinf == null) return false;
        String low = ultimoExtinf.toLowerCase(Locale.ROOT);
        // Se tiver group-title, analisa somente esta parte para evitar falso positivo
        int gi = low.indexOf("group-title");
        // Cutting at group-title keeps tvg-name, tvg-logo and earlier attributes out of this first
        // check but keeps the group value and the title after the comma, e.g.
        // group-title="FILMES",Show S01 E03 matches on S01 E03; the name is tested next anyway, so
        // the cut mainly keeps logo paths out. Matching ignores case, and S2020 does not match
        // because the digits must end after one or two.
        String candidate = gi >= 0 ? ultimoExtinf.substring(gi) : ultimoExtinf;
        if (SERIE_PATTERN.matcher(candidate).find()) return true;
        // Também verifica no nome (fallback)
        if (nome != null && SERIE_PATTERN.matcher(nome).find()) return true;
        return false;
    }
}
