/*
 * Wraps HttpURLConnection in a small JSON client for one server. Every public call prefixes the
 * path with the base address plus "/api", and get, post, delete and multipart all pass through
 * enviar. enviar runs chamar, parses the body with Json and turns any status of 400 or above into
 * an Erro. The access and refresh tokens are shared mutable state, set through tokens and cleared
 * by sair. enviar sends the current access token, and on a 401 renovar swaps in a fresh one before
 * a single retry. Callers get parsed JSON values, a raw string, or null for an empty body.
 */
package com.cysaria.desktop.model.dados;

import com.cysaria.desktop.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cliente da API REST do Cysaria. Ao receber 401, renova o token e repete a
 * chamada uma vez.
 */
public final class Api {

    /** Erro de alto nível: já vem com uma mensagem que dá para mostrar ao usuário. */
    public static final class Erro extends Exception {
        public final int status; // 0 = falha de rede ou ao montar o corpo

        Erro(int status, String mensagem) {
            super(mensagem);
            this.status = status;
        }
    }

    /** Endereço base SEM barra final. */
    public final String site;

    /**
     * A null access token makes logado report false. enviar still sends requests in that state,
     * just without an Authorization header.
     */
    private String access;
    /**
     * Read only by enviar and renovar; when it is null, a 401 is never retried.
     */
    private String refresh;

    public Api(String site) {
        this.site = site.replaceAll("/+$", "");
    }

    public void tokens(String access, String refresh) {
        this.access = access;
        this.refresh = refresh;
    }

    public boolean logado() {
        return access != null;
    }

    public void sair() {
        access = null;
        refresh = null;
    }

    /** Codifica um texto para uso em URL (formato application/x-www-form-urlencoded). */
    public static String q(String texto) {
        try {
            // Uses form encoding, so a space becomes "+" and "a&b" becomes "a%26b".
            return URLEncoder.encode(texto, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 sempre existe
        }
    }

    // ── Métodos HTTP ──────────────────────────────────────────────

    public Object get(String caminho) throws Erro {
        return enviar("GET", caminho, null, null);
    }

    public Object post(String caminho, Map<String, Object> corpo) throws Erro {
        // A null body is sent as "{}", so POST always carries a JSON object.
        return enviar("POST", caminho,
                Json.escrever(corpo == null ? new LinkedHashMap<>() : corpo)
                        .getBytes(StandardCharsets.UTF_8),
                "application/json");
    }

    public Object delete(String caminho) throws Erro {
        return enviar("DELETE", caminho, null, null);
    }

    /**
     * Percorre as páginas da lista (50 itens por página, no máximo 40 páginas)
     * até vir uma página incompleta.
     */
    public List<Map<String, Object>> todos(String caminho) throws Erro {
        List<Map<String, Object>> todos = new ArrayList<>();
        // Joins the paging parameters with "&" when the path already has a query string, otherwise
        // with "?".
        String sep = caminho.contains("?") ? "&" : "?";
        for (int pagina = 1; pagina <= 40; pagina++) {
            List<Map<String, Object>> lote =
                    Json.objs(get(caminho + sep + "page_size=50&page=" + pagina));
            todos.addAll(lote);
            // A short page, including an empty one, ends the loop. With 120 items the pages hold
            // 50, 50 and 20, and page 3 stops it; with exactly 100, a third request returns empty.
            // A non-list body gives an empty lote through Json.objs and also stops. The 40-page
            // cap limits the result to 2000 items.
            if (lote.size() < 50) break;
        }
        return todos;
    }

    /** Monta à mão e envia um multipart/form-data. */
    public Object multipart(String caminho, Map<String, String> campos,
                            String nomeArquivo, byte[] conteudo,
                            String nomeEnvio) throws Erro {
        // A random boundary is very unlikely to appear inside field values or file bytes. It must
        // match the one sent in the Content-Type header below.
        String limite = "----cysaria" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> e : campos.entrySet()) {
                corpo.write(("--" + limite + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n"
                        + "Content-Type: text/plain; charset=utf-8\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                corpo.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                corpo.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The file part is optional; without conteudo only the text fields are sent, and
            // nomeArquivo and nomeEnvio are unused.
            if (conteudo != null) {
                corpo.write(("--" + limite + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + nomeArquivo
                        + "\"; filename=\"" + nomeEnvio + "\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                corpo.write(conteudo);
                corpo.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing boundary with a trailing "--" marks the end of the last part.
            corpo.write(("--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // ByteArrayOutputStream.write(byte[]) inherits the IOException declaration from
            // OutputStream, so this maps it to status 0.
            throw new Erro(0, e.getMessage());
        }
        return enviar("POST", caminho, corpo.toByteArray(),
                "multipart/form-data; boundary=" + limite);
    }

    // ── Núcleo ────────────────────────────────────────────────────

    private static final class Resposta {
        final int status;
        final String corpo;

        Resposta(int status, String corpo) {
            this.status = status;
            this.corpo = corpo;
        }
    }

    /**
     * Both attempts reuse the same byte array, so the body can be sent again after a token
     * refresh. A blank body gives null, valid JSON gives the parsed value, and anything else is
     * returned as the raw string. A long overflow in Json.numero throws NumberFormatException,
     * which also lands in that fallback.
     */
    @SuppressWarnings("unchecked")
    private Object enviar(String metodo, String caminho, byte[] corpo, String ct)
            throws Erro {
        Resposta r = chamar(metodo, site + "/api" + caminho, corpo, ct, access);
        // Retries once only: a second 401 falls through to the error path. The null check on
        // refresh short-circuits before renovar runs.
        if (r.status == 401 && refresh != null && renovar()) {
            // Repete com o token novo (1 tentativa).
            r = chamar(metodo, site + "/api" + caminho, corpo, ct, access);
        }
        String texto = r.corpo == null ? "" : r.corpo;
        Object dados = null;
        if (!texto.trim().isEmpty()) {
            try {
                dados = Json.ler(texto);
            } catch (IllegalArgumentException e) {
                dados = texto; // corpo não-JSON (ex.: página HTML de erro)
            }
        }
        // The error is raised after parsing so mensagem can read fields from a JSON error body.
        if (r.status >= 400) {
            throw new Erro(r.status, mensagem(r.status, dados));
        }
        // Only map results get the status, stored under "_status" as a Long like other parsed
        // integers, so callers can tell 200 from 201.
        if (dados instanceof Map) {
            ((Map<String, Object>) dados).put("_status", (long) r.status);
        }
        return dados;
    }

    /** UMA chamada HTTP. Erros de rede viram Erro(0, "Sem conexão..."). */
    private Resposta chamar(String metodo, String url, byte[] corpo,
                            String ct, String token) throws Erro {
        // Each call opens a fresh connection and always disconnects it in finally. It allows 15 s
        // to connect and 60 s per read.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod(metodo);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "CysariaDesktop/" + App.VERSAO);
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (corpo != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", ct);
                // Fixed-length streaming sends Content-Length from corpo.length and streams the
                // bytes without buffering them again.
                conn.setFixedLengthStreamingMode(corpo.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(corpo);
                }
            }
            int status = conn.getResponseCode();
            // For status 400 and above the body is read from getErrorStream, which may be null;
            // getInputStream would throw and the error body would be lost.
            InputStream entrada = status >= 400
                    ? conn.getErrorStream() : conn.getInputStream();
            String texto = entrada == null ? "" : ler(entrada);
            return new Resposta(status, texto);
        } catch (IOException e) {
            // Any IOException, timeouts included, becomes status 0 with a message naming the base
            // address.
            throw new Erro(0, "Sem conexão com o Cysaria (" + site + "). "
                    + "Confira a internet e tente de novo.");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Closes the stream it is given. It collects 16 KB chunks and decodes the whole body as UTF-8
     * at once, so multibyte characters split across chunks still decode correctly.
     */
    static String ler(InputStream entrada) throws IOException {
        try (InputStream in = entrada) {
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) saida.write(buf, 0, n);
            return new String(saida.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Emite um access novo a partir do refresh. false = precisa logar de novo. */
    private boolean renovar() {
        // Posts {"refresh": ...} with a null token, so no expired Authorization header goes along.
        // A non-200 status, a network failure or an unparseable body returns false and leaves
        // access unchanged.
        try {
            Resposta r = chamar("POST", site + "/api/users/token/refresh/",
                    Json.escrever(Json.mapa("refresh", refresh))
                            .getBytes(StandardCharsets.UTF_8),
                    "application/json", null);
            if (r.status != 200) return false;
            Map<String, Object> dados = Json.objeto(r.corpo);
            access = Json.txt(dados, "access");
            // Replaces the refresh token only when the server sends a new one; otherwise the old
            // one is kept for the next renewal.
            if (dados.containsKey("refresh")) refresh = Json.txt(dados, "refresh");
            return true;
        } catch (Erro | IllegalArgumentException e) {
            return false;
        }
    }

    /** Converte o corpo de erro em texto amigável. */
    @SuppressWarnings("unchecked")
    private static String mensagem(int status, Object dados) {
        // Prefers a "detail" field; otherwise it reports the first entry, taking the first element
        // of a list value. For example, {"email": ["taken"]} gives "email: taken". An empty map, a
        // string or null falls through to the fixed per-status texts.
        if (dados instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) dados;
            if (m.get("detail") != null) return m.get("detail").toString();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                Object v = e.getValue();
                String texto = v instanceof List && !((List<?>) v).isEmpty()
                        ? ((List<?>) v).get(0).toString() : String.valueOf(v);
                return e.getKey() + ": " + texto;
            }
        }
        if (status == 401) return "Sessão expirada. Entre de novo.";
        if (status == 403) return "Sem permissão.";
        if (status == 404) return "Não encontrado.";
        return "Erro " + status + " no Cysaria.";
    }
}
