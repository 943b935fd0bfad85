/*
 * Stand-in for the two servers the app talks to, which can't be had here:
 *  - the app's PHP API (ApiClient, default https://api-host.example/api/), under /api/: accounts and
 *    sessions (cadastro, login, validar_sessao, verificar_plano, expirar_plano, atualizar_perfil,
 *    logout), canais.php, filmes.php, lista_config_2026.php and apk_update.php;
 *  - SportSRC (FutebolRepository, default https://api.sportsrc.org/), under /sportsrc/: matches?date,
 *    match?id and the embed pages its streams point at;
 * and what their answers point at: the 2026 M3U lists (/listas/), the streams (/stream/, each request
 * logged with its headers; /stream/offline/... answers 404), logos (/logos/*.png) and the APK (/apk/);
 * plus, for the GitHub film list M3U8FilmesParser reads, a list in that format (/listas/filmes_git.m3u8).
 * One JDK HttpServer on 127.0.0.1, data from stubs/data (or -Dlanvadex.stubs.data=DIR), state in memory.
 * In-process: ApiStandIn.start(0), then System properties lanvadex.api.url = baseUrl(),
 * lanvadex.sportsrc.url = sportsrcUrl() and lanvadex.filmes.git.url = filmesGitUrl();
 * standalone: main [port] (default 8089).
 */
package com.lanvadex.stubs;

import com.google.gson.*;
import com.lanvadex.app.data.AuthManager;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.Normalizer;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;
import java.util.zip.*;

public final class ApiStandIn {

    /** The header values the app sends (AuthManager.getApiUser/getApiPass). */
    private static final String API_USER = AuthManager.API_USER_PLACEHOLDER;
    private static final String API_PASS = AuthManager.API_PASS_PLACEHOLDER;
    private static final int DIAS_TESTE = 3;
    private static final int FILMES_POR_PAGINA = 10;
    private static final long DURACAO_JOGO_MIN = 115;
    private static final String[] PERMISSOES = {"pode_config", "pode_ao_vivo", "pode_futebol", "pode_filmes", "pode_series"};
    /** Android's Patterns.EMAIL_ADDRESS, the check RegisterActivity makes. */
    private static final Pattern EMAIL = Pattern.compile("[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    private static final Pattern ADULTO = Pattern.compile("(?i)adulto|\\+18|18\\+|\\[18]|xxx|porno|sexo|sexual");
    /** Methods of the PHP endpoints; any other name answers 404. */
    private static final Map<String, String> METODOS = Map.ofEntries(
            Map.entry("cadastro.php", "POST"), Map.entry("login.php", "POST"), Map.entry("validar_sessao.php", "GET"),
            Map.entry("verificar_plano.php", "GET"), Map.entry("expirar_plano.php", "POST"),
            Map.entry("atualizar_perfil.php", "POST"), Map.entry("logout.php", "POST"), Map.entry("canais.php", "GET"),
            Map.entry("filmes.php", "GET"), Map.entry("lista_config_2026.php", "GET"), Map.entry("apk_update.php", "GET"));
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static final String APK_VERSAO = "2.0.0", APK_LETRA = "b", APK_NOME = "lanvadex-2.0.0-b.apk";
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final class Conta {
        int id;
        String nome, email, telefone, senha, perfil, plano, status, cadastro;
        LocalDate vencimento;
        final Map<String, Integer> permissoes = new LinkedHashMap<>();
    }

    private static final class Sessao {
        final Conta conta;
        final String device;
        /** null while the token is valid, else the erro its calls answer with 401. */
        volatile String fim;

        Sessao(Conta conta, String device) {
            this.conta = conta;
            this.device = device;
        }
    }

    /** Stands for "no token sent" where a token is optional. */
    private static final Sessao SEM_TOKEN = new Sessao(null, null);

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dados;
    private final ZonedDateTime inicio = ZonedDateTime.now();
    /** By lower-case e-mail; guarded by this. */
    private final Map<String, Conta> contas = new LinkedHashMap<>();
    private final Map<String, Sessao> sessoes = new ConcurrentHashMap<>();
    private final List<Map<String, String>> streamRequests = new CopyOnWriteArrayList<>();
    private final JsonArray canais, filmes, jogos;
    private final byte[] apk;
    private int proximoId = 1;

    private ApiStandIn(int port) throws IOException {
        dados = Paths.get(System.getProperty("lanvadex.stubs.data", "stubs/data"));
        if (!Files.isDirectory(dados)) {
            throw new IOException("Stand-in data not found at " + dados.toAbsolutePath() + " (set -Dlanvadex.stubs.data)");
        }
        for (JsonElement e : lerJson("accounts.json").getAsJsonArray("contas")) {
            JsonObject o = e.getAsJsonObject();
            Conta c = new Conta();
            c.id = o.get("id").getAsInt();
            c.nome = txt(o, "nome_completo"); c.email = txt(o, "email"); c.senha = txt(o, "senha");
            c.telefone = txt(o, "telefone"); c.perfil = txt(o, "perfil"); c.plano = txt(o, "plano"); c.status = txt(o, "status");
            c.vencimento = LocalDate.now().plusDays(o.get("vence_em_dias").getAsInt());
            c.cadastro = inicio.minusDays(o.get("cadastrado_ha_dias").getAsInt()).format(DATA_HORA);
            JsonObject p = o.getAsJsonObject("permissoes");
            for (String k : PERMISSOES) c.permissoes.put(k, p != null && p.has(k) ? p.get(k).getAsInt() : 0);
            contas.put(c.email.toLowerCase(Locale.ROOT), c);
            proximoId = Math.max(proximoId, c.id + 1);
        }
        canais = lerJson("channels.json").getAsJsonArray("canais");
        filmes = lerJson("films.json").getAsJsonArray("filmes");
        jogos = lerJson("football.json").getAsJsonArray("jogos");
        apk = gerarApk();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiStandIn");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::atender);
    }

    // ===== Public API =====

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port). */
    public static ApiStandIn start(int port) throws IOException {
        ApiStandIn s = new ApiStandIn(port);
        s.server.start();
        System.out.println("[ApiStandIn] listening on " + s.baseUrl() + " and " + s.sportsrcUrl());
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL of the PHP API, for -Dlanvadex.api.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    /** Base URL of SportSRC, for -Dlanvadex.sportsrc.url. */
    public String sportsrcUrl() {
        return "http://127.0.0.1:" + port() + "/sportsrc/";
    }

    /** The Git-format film list, for -Dlanvadex.filmes.git.url. */
    public String filmesGitUrl() {
        return "http://127.0.0.1:" + port() + "/listas/filmes_git.m3u8";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Stream and embed requests so far, oldest first: method, path (with query), status, then each header (lower-case name). */
    public List<Map<String, String>> streamRequests() {
        return new ArrayList<>(streamRequests);
    }

    public void clearStreamRequests() {
        streamRequests.clear();
    }

    /** Logs the account in from the given device as login.php does (ending its other tokens) and returns the new token. */
    public synchronized String abrirSessao(String email, String deviceId) {
        Conta c = contas.get(email.trim().toLowerCase(Locale.ROOT));
        if (c == null) throw new IllegalArgumentException("Conta desconhecida: " + email);
        return novaSessao(c, deviceId);
    }

    /** Moves the account's due date (e.g. to yesterday, to make verificar_plano answer plano_vencido). */
    public synchronized void definirVencimento(String email, LocalDate vencimento) {
        Conta c = contas.get(email.trim().toLowerCase(Locale.ROOT));
        if (c == null) throw new IllegalArgumentException("Conta desconhecida: " + email);
        c.vencimento = vencimento;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        new CountDownLatch(1).await();
    }

    // ===== Dispatch =====

    private void atender(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5));
            } else if (path.startsWith("/sportsrc/")) {
                sportsrc(ex, path.substring(10));
            } else if (path.startsWith("/stream/")) {
                stream(ex, path.substring(8));
            } else if (path.startsWith("/listas/")) {
                lista(ex, path.substring(8));
            } else if (path.startsWith("/logos/") && path.endsWith(".png")) {
                enviar(ex, 200, "image/png", PNG);
            } else if (path.equals("/apk/" + APK_NOME)) {
                enviar(ex, 200, "application/vnd.android.package-archive", apk);
            } else {
                enviar(ex, 404, "text/plain; charset=utf-8", ("Não encontrado: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json(ex, 500, erro("erro_interno: " + e));
            } catch (IOException ignored) {
                // The answer had already started.
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String nome) throws IOException {
        Headers h = ex.getRequestHeaders();
        String metodo = METODOS.get(nome);
        if (metodo == null) {
            json(ex, 404, erro("endpoint_desconhecido"));
        } else if (!API_USER.equals(h.getFirst("X-API-User")) || !API_PASS.equals(h.getFirst("X-API-Pass"))) {
            json(ex, 403, erro("credenciais_api_invalidas"));
        } else if (!metodo.equals(ex.getRequestMethod())) {
            json(ex, 405, erro("metodo_nao_permitido"));
        } else if (nome.equals("cadastro.php")) {
            cadastro(ex, corpo(ex));
        } else if (nome.equals("login.php")) {
            login(ex, corpo(ex));
        } else {
            // Account calls need a token; content calls take one when sent (an ended one answers 401).
            boolean conta = !nome.equals("canais.php") && !nome.equals("filmes.php")
                    && !nome.equals("lista_config_2026.php") && !nome.equals("apk_update.php");
            Sessao s = sessao(ex, conta);
            if (s == null) return;
            Map<String, String> q = query(ex);
            switch (nome) {
                case "validar_sessao.php" -> json(ex, 200, mapa("ok", true));
                case "verificar_plano.php" -> verificarPlano(ex, s.conta);
                case "expirar_plano.php" -> expirarPlano(ex, s);
                case "atualizar_perfil.php" -> atualizarPerfil(ex, s.conta, corpo(ex));
                case "logout.php" -> {
                    s.fim = "sessao_encerrada";
                    json(ex, 200, mapa("ok", true));
                }
                case "canais.php" -> canais(ex, q.get("tipo"));
                case "filmes.php" -> filmes(ex, q);
                case "lista_config_2026.php" -> listaConfig(ex);
                default -> apkUpdate(ex);
            }
        }
    }

    // ===== Accounts and sessions =====

    private void cadastro(HttpExchange ex, JsonObject b) throws IOException {
        String nome = txt(b, "nome_completo", "").trim(), email = txt(b, "email", "").trim();
        String telefone = txt(b, "telefone", "").trim(), senha = txt(b, "senha", "");
        String erro = nome.isEmpty() || nome.length() > 50 ? "Informe o nome (até 50 caracteres)"
                : email.isEmpty() || email.length() > 80 ? "Informe o e-mail (até 80 caracteres)"
                : !EMAIL.matcher(email).matches() ? "E-mail inválido"
                : telefone.length() > 30 ? "Telefone deve ter no máximo 30 caracteres"
                : senha.length() < 6 || senha.length() > 50 ? "A senha deve ter entre 6 e 50 caracteres"
                : !senha.equals(txt(b, "confirmar_senha", "")) ? "As senhas não conferem" : null;
        if (erro != null) {
            json(ex, 200, erro(erro));
            return;
        }
        Map<String, Object> resposta;
        synchronized (this) {
            if (contas.containsKey(email.toLowerCase(Locale.ROOT))) {
                json(ex, 200, erro("E-mail já cadastrado"));
                return;
            }
            Conta c = new Conta();
            c.id = proximoId++;
            c.nome = nome;
            c.email = email;
            c.telefone = telefone.isEmpty() ? null : telefone;
            c.senha = senha;
            c.perfil = "Cliente";
            c.plano = "Teste";
            c.status = "Ativo";
            c.vencimento = LocalDate.now().plusDays(DIAS_TESTE);
            c.cadastro = ZonedDateTime.now().format(DATA_HORA);
            for (String k : PERMISSOES) c.permissoes.put(k, 1);
            contas.put(email.toLowerCase(Locale.ROOT), c);
            resposta = respostaLogin(c, novaSessao(c, txt(b, "device_id", "")));
        }
        json(ex, 200, resposta);
    }

    private void login(HttpExchange ex, JsonObject b) throws IOException {
        String email = txt(b, "email", "").trim().toLowerCase(Locale.ROOT), senha = txt(b, "senha", "");
        if (email.isEmpty() || senha.isEmpty()) {
            json(ex, 200, erro("Preencha e-mail e senha"));
            return;
        }
        Map<String, Object> resposta;
        synchronized (this) {
            Conta c = contas.get(email);
            if (c == null || !c.senha.equals(senha)) {
                json(ex, 200, erro("E-mail ou senha inválidos"));
                return;
            }
            resposta = respostaLogin(c, novaSessao(c, txt(b, "device_id", "")));
        }
        json(ex, 200, resposta);
    }

    /** One session per account: a new token ends the older ones (outro_acesso when on another device). */
    private synchronized String novaSessao(Conta c, String device) {
        String dev = device == null ? "" : device;
        for (Sessao s : sessoes.values()) {
            if (s.conta == c && s.fim == null) s.fim = dev.equals(s.device) ? "sessao_encerrada" : "outro_acesso";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessoes.put(token, new Sessao(c, dev));
        return token;
    }

    /** The session of X-Session-Token; null once a 401 was sent. Without a token: 401 if required, else SEM_TOKEN. */
    private Sessao sessao(HttpExchange ex, boolean obrigatoria) throws IOException {
        String token = ex.getRequestHeaders().getFirst("X-Session-Token");
        if (token == null || token.isEmpty()) {
            if (!obrigatoria) return SEM_TOKEN;
            json(ex, 401, erro("token_ausente"));
            return null;
        }
        Sessao s = sessoes.get(token);
        String fim = s == null ? "sessao_invalida" : s.fim;
        if (fim == null) return s;
        json(ex, 401, fim.equals("outro_acesso")
                ? mapa("ok", false, "erro", fim, "mensagem", "Sua conta foi acessada em outro aparelho.") : erro(fim));
        return null;
    }

    private void verificarPlano(HttpExchange ex, Conta c) throws IOException {
        Map<String, Object> r;
        synchronized (this) {
            r = vencida(c) ? mapa("ok", false, "expirado", true, "erro", "plano_vencido")
                    : mapa("ok", true, "expirado", false, "usuario", usuario(c), "permissoes", new LinkedHashMap<>(c.permissoes));
        }
        json(ex, 200, r);
    }

    /** Marks a past-due account Expirado and ends this session; an account still in date is left as it is. */
    private void expirarPlano(HttpExchange ex, Sessao s) throws IOException {
        synchronized (this) {
            if (!vencida(s.conta)) {
                json(ex, 200, erro("plano_em_dia"));
                return;
            }
            s.conta.plano = "Expirado";
            s.conta.status = "Expirado";
            s.fim = "sessao_encerrada";
        }
        json(ex, 200, mapa("ok", true));
    }

    private void atualizarPerfil(HttpExchange ex, Conta c, JsonObject b) throws IOException {
        String telefone = txt(b, "telefone", "").trim(), nova = txt(b, "nova_senha", "");
        Map<String, Object> r;
        synchronized (this) {
            String erro = telefone.length() > 30 ? "Telefone deve ter no máximo 30 caracteres"
                    : nova.isEmpty() ? null
                    : !c.senha.equals(txt(b, "senha_atual", "")) ? "Senha atual incorreta"
                    : nova.length() < 6 || nova.length() > 50 ? "A nova senha deve ter entre 6 e 50 caracteres"
                    : !nova.equals(txt(b, "confirmar_senha", "")) ? "As senhas não conferem" : null;
            if (erro == null) {
                c.telefone = telefone.isEmpty() ? null : telefone;
                if (!nova.isEmpty()) c.senha = nova;
            }
            r = erro != null ? erro(erro)
                    : mapa("ok", true, "mensagem", nova.isEmpty() ? "Perfil atualizado" : "Perfil e senha atualizados", "usuario", usuario(c));
        }
        json(ex, 200, r);
    }

    private static boolean vencida(Conta c) {
        if ("Master".equalsIgnoreCase(c.perfil) || "Master".equalsIgnoreCase(c.plano)) return false;
        return "Expirado".equalsIgnoreCase(c.plano) || "Expirado".equalsIgnoreCase(c.status)
                || c.vencimento.isBefore(LocalDate.now());
    }

    private static Map<String, Object> usuario(Conta c) {
        return mapa("id", c.id, "nome_completo", c.nome, "email", c.email, "telefone", c.telefone, "perfil", c.perfil,
                "status", vencida(c) ? "Expirado" : c.status, "plano", c.plano,
                "data_vencimento", c.vencimento.toString(), "data_cadastro", c.cadastro);
    }

    private static Map<String, Object> respostaLogin(Conta c, String token) {
        return mapa("ok", true, "token", token, "data_vencimento", c.vencimento.toString(), "usuario", usuario(c),
                "permissoes", new LinkedHashMap<>(c.permissoes));
    }

    // ===== Content =====

    private void canais(HttpExchange ex, String tipo) throws IOException {
        String base = base(ex);
        List<Map<String, Object>> lista = new ArrayList<>();
        boolean tipoConhecido = tipo == null;
        for (int i = 0; i < canais.size(); i++) {
            JsonObject o = canais.get(i).getAsJsonObject();
            tipoConhecido |= txt(o, "tipo").equalsIgnoreCase(tipo == null ? "" : tipo);
            if (tipo != null && !txt(o, "tipo").equalsIgnoreCase(tipo)) continue;
            lista.add(item(i + 1, txt(o, "nome"), txt(o, "url").replace("{base}", base), base, txt(o, "categoria"), o.get("ordem").getAsInt()));
        }
        if (!tipoConhecido) {
            json(ex, 200, erro("Tipo inválido: " + tipo));
            return;
        }
        lista.sort(Comparator.comparingInt(m -> (Integer) m.get("ordem")));
        json(ex, 200, mapa("ok", true, "tipo", tipo, "total", lista.size(), "canais", lista));
    }

    /** Pages of FILMES_POR_PAGINA; searches (accent- and case-insensitive) apply from 3 characters. */
    private void filmes(HttpExchange ex, Map<String, String> q) throws IOException {
        String base = base(ex);
        String titulo = q.getOrDefault("busca_titulo", "").trim(), categoria = q.getOrDefault("busca_categoria", "").trim();
        boolean za = "ZA".equalsIgnoreCase(q.get("ordenacao"));
        boolean ocultar = "true".equalsIgnoreCase(q.get("ocultar_adultos")) || "1".equals(q.get("ocultar_adultos"));
        int pagina;
        try {
            pagina = Math.max(1, Integer.parseInt(q.getOrDefault("pagina", "1")));
        } catch (NumberFormatException e) {
            pagina = 1;
        }
        List<Map<String, Object>> achados = new ArrayList<>();
        TreeSet<String> categorias = new TreeSet<>();
        for (int i = 0; i < filmes.size(); i++) {
            JsonObject o = filmes.get(i).getAsJsonObject();
            String nome = txt(o, "nome"), cat = txt(o, "categoria");
            if (ocultar && (ADULTO.matcher(nome).find() || ADULTO.matcher(cat).find())) continue;
            categorias.add(cat);
            if (titulo.length() >= 3 && !simples(nome).contains(simples(titulo))) continue;
            if (categoria.length() >= 3 && !simples(cat).contains(simples(categoria))) continue;
            String url = o.has("url") ? txt(o, "url").replace("{base}", base) : base + "stream/filmes/" + slug(nome) + ".mp4";
            achados.add(item(i + 1, nome, url, base, cat, i + 1));
        }
        Comparator<Map<String, Object>> porNome = Comparator.comparing(m -> simples((String) m.get("nome")));
        achados.sort(za ? porNome.reversed() : porNome);
        int totalPaginas = (achados.size() + FILMES_POR_PAGINA - 1) / FILMES_POR_PAGINA;
        int de = Math.min(achados.size(), (pagina - 1) * FILMES_POR_PAGINA);
        Map<String, Object> filtros = mapa("busca_titulo", titulo, "busca_categoria", categoria,
                "ordenacao", za ? "ZA" : "AZ", "ocultar_adultos", ocultar);
        json(ex, 200, mapa("ok", true, "total", achados.size(), "pagina", pagina, "limite", FILMES_POR_PAGINA,
                "total_paginas", totalPaginas, "filtros", filtros, "categorias", categorias,
                "filmes", achados.subList(de, Math.min(achados.size(), de + FILMES_POR_PAGINA))));
    }

    private void listaConfig(HttpExchange ex) throws IOException {
        json(ex, 200, mapa("ok", true, "url_lista_de_filmes_2026_filmes", base(ex) + "listas/filmes_2026.m3u",
                "url_lista_de_filmes_2026_serie", base(ex) + "listas/series_2026.m3u", "updated_at", inicio.format(DATA_HORA)));
    }

    private void lista(HttpExchange ex, String nome) throws IOException {
        if (!nome.equals("filmes_2026.m3u") && !nome.equals("series_2026.m3u") && !nome.equals("filmes_git.m3u8")) {
            enviar(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String m3u = Files.readString(dados.resolve(nome), StandardCharsets.UTF_8).replace("{base}", base(ex));
        enviar(ex, 200, "audio/x-mpegurl; charset=utf-8", m3u.getBytes(StandardCharsets.UTF_8));
    }

    /** The APK is dated when the stand-in started: newer than any install made before, and not newer than itself once installed. */
    private void apkUpdate(HttpExchange ex) throws IOException {
        Map<String, Object> a = mapa("id", 1, "nome", "LanvaDex", "versao", APK_VERSAO, "letra", APK_LETRA,
                "data_versao", inicio.format(DATA_HORA),
                "data_versao_formatada", inicio.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")),
                "data_versao_ts", inicio.toEpochSecond(), "filename", APK_NOME, "download_url", base(ex) + "apk/" + APK_NOME,
                "tamanho", apk.length, "disponibilizar", "sim", "status", "ativo");
        json(ex, 200, mapa("ok", true, "tem_atualizacao", true, "apk", a));
    }

    /** A zip (what an APK is) with a manifest placeholder and 128 KB of incompressible data; not installable. */
    private static byte[] gerarApk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("stand-in APK " + APK_VERSAO + "-" + APK_LETRA).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] dex = new byte[128 * 1024];
            new Random(2026).nextBytes(dex);
            zip.write(dex);
        }
        return bytes.toByteArray();
    }

    // ===== Streams =====

    /** .m3u8: a live window of three .ts segments; .ts: MPEG-TS null packets; .mp4/.mkv: an ftyp box and filler; offline/...: 404. */
    private void stream(HttpExchange ex, String caminho) throws IOException {
        String nome = caminho.substring(caminho.lastIndexOf('/') + 1);
        int status = 200;
        String tipo;
        byte[] corpo;
        if (caminho.startsWith("offline/")) {
            status = 404;
            tipo = "text/plain";
            corpo = "Stream não encontrado".getBytes(StandardCharsets.UTF_8);
        } else if (nome.endsWith(".m3u8")) {
            String raiz = nome.substring(0, nome.length() - 5);
            long seq = Instant.now().getEpochSecond() / 4;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
            // The playlist window is computed from the wall clock and moves one segment every 4 s.
            // No segment is stored, so any name listed is answered by the .ts branch below.
            for (long i = seq; i < seq + 3; i++) sb.append("#EXTINF:4.0,\n").append(raiz).append('_').append(i).append(".ts\n");
            tipo = "application/vnd.apple.mpegurl";
            corpo = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else if (nome.endsWith(".ts")) {
            tipo = "video/mp2t";
            // Every .ts name, whatever its number, returns the same 20 null packets, so a player
            // gets valid TS framing but no audio or video, unlike a real live stream.
            corpo = new byte[188 * 20];
            for (int p = 0; p < corpo.length; p += 188) {
                Arrays.fill(corpo, p, p + 188, (byte) 0xFF);
                corpo[p] = 0x47;
                corpo[p + 1] = 0x1F;
                corpo[p + 3] = 0x10;
            }
        } else if (nome.endsWith(".mp4") || nome.endsWith(".mkv")) {
            tipo = nome.endsWith(".mp4") ? "video/mp4" : "video/x-matroska";
            // .mp4 and .mkv both get an MP4 header followed by zeros, so a .mkv answer is not
            // Matroska, and neither carries a playable track.
            corpo = new byte[4096];
            byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
                    0, 0, 16, (byte) 0xE8, 'f', 'r', 'e', 'e'};
            System.arraycopy(ftyp, 0, corpo, 0, ftyp.length);
        } else {
            status = 404;
            tipo = "text/plain";
            corpo = new byte[0];
        }
        registrar(ex, status);
        enviar(ex, status, tipo, corpo);
    }

    private void registrar(HttpExchange ex, int status) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("method", ex.getRequestMethod());
        r.put("path", ex.getRequestURI().toString());
        r.put("status", String.valueOf(status));
        ex.getRequestHeaders().forEach((k, v) -> r.put(k.toLowerCase(Locale.ROOT), String.join(", ", v)));
        streamRequests.add(r);
        System.out.println("[ApiStandIn] stream " + r);
    }

    // ===== SportSRC =====

    private void sportsrc(HttpExchange ex, String caminho) throws IOException {
        Map<String, String> q = query(ex);
        if (caminho.equals("matches")) {
            LocalDate dia;
            try {
                dia = LocalDate.parse(q.getOrDefault("date", ""));
            } catch (DateTimeParseException e) {
                json(ex, 400, Map.of("error", "date must be yyyy-MM-dd"));
                return;
            }
            List<Map<String, Object>> lista = new ArrayList<>();
            for (JsonElement e : jogos) lista.add(jogo(ex, e.getAsJsonObject(), dia, false));
            json(ex, 200, Map.of("data", lista));
            return;
        }
        // match?id=ID-yyyyMMdd, embed/ID-yyyyMMdd, player/ID-yyyyMMdd
        String id = caminho.equals("match") ? q.getOrDefault("id", "") : caminho.substring(caminho.indexOf('/') + 1);
        JsonObject dadosJogo = null;
        LocalDate dia = null;
        int traco = id.lastIndexOf('-');
        if (traco > 0) {
            try {
                dia = LocalDate.parse(id.substring(traco + 1), DateTimeFormatter.BASIC_ISO_DATE);
                for (JsonElement e : jogos) {
                    if (txt(e.getAsJsonObject(), "id").equals(id.substring(0, traco))) dadosJogo = e.getAsJsonObject();
                }
            } catch (DateTimeParseException ignored) {
                // Unknown id.
            }
        }
        String stream = dadosJogo == null ? "" : txt(dadosJogo, "stream", "");
        if (caminho.equals("match") && dadosJogo != null) {
            json(ex, 200, Map.of("data", jogo(ex, dadosJogo, dia, true)));
        } else if ((caminho.startsWith("embed/") && stream.startsWith("embed")) || (caminho.startsWith("player/") && stream.equals("embed"))) {
            String midia = "/stream/futebol/" + id + ".m3u8";
            String corpo = caminho.startsWith("embed/") && stream.equals("embed")
                    ? "<iframe src=\"/sportsrc/player/" + id + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>"
                    : "<video controls autoplay playsinline width=\"100%\"><source src=\"" + midia + "\" type=\"application/x-mpegURL\"></video>";
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + titulo(dadosJogo) + "</title>"
                    + "<style>html,body{margin:0;height:100%;background:#000}</style></head><body>" + corpo + "</body></html>";
            registrar(ex, 200);
            enviar(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            if (!caminho.equals("match")) registrar(ex, 404);
            json(ex, 404, Map.of("error", "not found"));
        }
    }

    /**
     * The match on the day asked: kick-off inicio_min minutes from now when today is asked (so today
     * always has finished, running and coming matches), else from noon of that day; status, minute and
     * score follow from the clock. Details carry the stream while the match isn't finished.
     */
    private Map<String, Object> jogo(HttpExchange ex, JsonObject o, LocalDate dia, boolean detalhes) {
        ZoneId zona = ZoneId.systemDefault();
        ZonedDateTime agora = ZonedDateTime.now(zona);
        ZonedDateTime ancora = dia.equals(agora.toLocalDate()) ? agora : dia.atTime(12, 0).atZone(zona);
        long inicioMs = ancora.plusMinutes(o.get("inicio_min").getAsLong()).toInstant().toEpochMilli();
        long minutos = (agora.toInstant().toEpochMilli() - inicioMs) / 60_000;
        String status = minutos < 0 ? "notstarted" : minutos < DURACAO_JOGO_MIN ? "inprogress" : "finished";
        JsonArray placar = o.getAsJsonArray("placar");
        // Scores are not live as on SportSRC. The fixed final placar is scaled by the share of 90
        // minutes played and truncated. For example, placar 2-1 at minute 70 gives jogados 55 and
        // 55/90 ≈ 0.61, so the score is 1 - 0; at minute 30 it is 0 - 0.
        long jogados = minutos < 45 ? minutos : minutos < 60 ? 45 : Math.min(90, minutos - 15);
        double jogado = status.equals("finished") ? 1 : Math.max(0, jogados) / 90.0;
        int casa = placar == null ? 0 : (int) (placar.get(0).getAsInt() * jogado);
        int fora = placar == null ? 0 : (int) (placar.get(1).getAsInt() * jogado);
        String id = txt(o, "id") + "-" + dia.format(DateTimeFormatter.BASIC_ISO_DATE);
        String detalhe = switch (status) {
            case "notstarted" -> "Não iniciado";
            case "finished" -> "Encerrado";
            default -> minutos < 45 ? "1º tempo " + minutos + "'" : minutos < 60 ? "Intervalo" : "2º tempo " + jogados + "'";
        };
        String stream = !detalhes ? null : switch (status.equals("finished") ? "" : txt(o, "stream", "")) {
            case "direto" -> base(ex) + "stream/futebol/" + id + ".m3u8";
            case "embed", "embed_video" -> base(ex) + "sportsrc/embed/" + id;
            default -> "";
        };
        return mapa("id", id, "title", titulo(o), "leagueName", txt(o, "leagueName"), "leagueCountry", txt(o, "leagueCountry"),
                "round", txt(o, "round"), "homeName", txt(o, "homeName"),
                "homeBadge", base(ex) + "logos/" + slug(txt(o, "homeName")) + ".png", "awayName", txt(o, "awayName"),
                "awayBadge", base(ex) + "logos/" + slug(txt(o, "awayName")) + ".png", "homeScore", casa, "awayScore", fora,
                "displayScore", status.equals("notstarted") ? "-" : casa + " - " + fora, "status", status,
                "statusDetail", detalhe, "venueStadium", txt(o, "venueStadium"), "venueCity", txt(o, "venueCity"),
                "streamUrl", stream, "timestamp", inicioMs);
    }

    private static String titulo(JsonObject o) {
        return txt(o, "homeName") + " x " + txt(o, "awayName");
    }

    // ===== Helpers =====

    private JsonObject lerJson(String nome) throws IOException {
        return JsonParser.parseString(Files.readString(dados.resolve(nome), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject corpo(HttpExchange ex) throws IOException {
        String texto = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement e = JsonParser.parseString(texto);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String par : raw.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                q.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** http://<Host header>/, so the URLs handed out reach this server the way the app reached it. */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host) + "/";
    }

    private static Map<String, Object> item(int id, String nome, String url, String base, String categoria, int ordem) {
        return mapa("id", id, "nome", nome, "url", url, "logo_url", base + "logos/" + slug(nome) + ".png",
                "categoria", categoria, "ordem", ordem);
    }

    private static String simples(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static String slug(String s) {
        return simples(s).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String txt(JsonObject o, String k) {
        return txt(o, k, null);
    }

    private static String txt(JsonObject o, String k, String padrao) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? padrao : e.getAsString();
    }

    /** An ordered JSON object from key, value pairs (null values are left out by Gson). */
    private static Map<String, Object> mapa(Object... chavesValores) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < chavesValores.length; i += 2) m.put((String) chavesValores[i], chavesValores[i + 1]);
        return m;
    }

    private static Map<String, Object> erro(String erro) {
        return mapa("ok", false, "erro", erro);
    }

    private static void json(HttpExchange ex, int status, Object corpo) throws IOException {
        enviar(ex, status, "application/json; charset=utf-8", GSON.toJson(corpo).getBytes(StandardCharsets.UTF_8));
    }

    private static void enviar(HttpExchange ex, int status, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : corpo.length == 0 ? -1 : corpo.length);
        if (!head && corpo.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(corpo);
            }
        }
        System.out.println("[ApiStandIn] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }
}
