/*
 * STAND-IN for the Cysaria server, its browser sign-in and its AI assistant (XIA): none of them
 * can be reached from here. It is not the real server. It serves, under /api, only the paths that
 * Cysaria Desktop calls, from state kept in memory and loaded at start from a JSON data file
 * (stubs/dados.json by default), and listens on loopback only. The sign-in page is its own
 * /autorizar/ page: opening it authorizes the code, with no account check. XIA's reply is built
 * from the last question, with no assistant behind it.
 *
 *   mvn -q compile && java -cp target/classes stubs/ServidorCysaria.java 8000 [stubs/dados.json]
 *
 * The tests start the same class in their own JVM (pom.xml adds stubs/ to the test sources).
 */
package stubs;

import com.cysaria.desktop.model.dados.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServidorCysaria {

    /** Um pedido de entrada pelo navegador. */
    private static final class Pedido {
        final String codigo;
        final String segredo = UUID.randomUUID().toString();
        final long vence;
        boolean autorizado;

        Pedido(String codigo, long vence) {
            this.codigo = codigo;
            this.vence = vence;
        }
    }

    private record Resposta(int status, Object corpo) {
    }

    private static final String LETRAS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom SORTE = new SecureRandom();

    private final HttpServer http;

    // Estado em memória, carregado do arquivo de dados.
    public final Map<String, Object> conta;
    public final List<Map<String, Object>> grupos;
    public final List<Map<String, Object>> pessoas;
    public final List<Map<String, Object>> convites;
    public final List<Map<String, Object>> feriados;
    public final List<Map<String, Object>> atividades;
    public final List<Map<String, Object>> ajudas = new ArrayList<>();
    /** Foto de cada atividade recebida, pelo id. */
    public final Map<Long, byte[]> imagens = new ConcurrentHashMap<>();
    public volatile boolean xiaDisponivel;
    /** Tokens emitidos; um access que sai daqui deixa de valer (como um token vencido). */
    public final Set<String> acessos = ConcurrentHashMap.newKeySet();
    public final Set<String> renovacoes = ConcurrentHashMap.newKeySet();
    /** Validade, em segundos, de um código de entrada. */
    public volatile long validadeS = 600;

    private final Map<String, Pedido> pedidos = new ConcurrentHashMap<>();
    private long proximaAtividade;

    public ServidorCysaria(int porta, Path dados) throws IOException {
        Map<String, Object> d = Json.objeto(Files.readString(dados, StandardCharsets.UTF_8));
        conta = Json.comoObjeto(d.get("conta"));
        grupos = Json.objs(d.get("grupos"));
        pessoas = Json.objs(d.get("pessoas"));
        convites = Json.objs(d.get("convites"));
        // Mais novo primeiro, como a lista é servida.
        convites.sort((a, b) -> Json.txt(b, "created_at").compareTo(Json.txt(a, "created_at")));
        feriados = Json.objs(d.get("feriados"));
        atividades = Json.objs(d.get("atividades"));
        xiaDisponivel = !Boolean.FALSE.equals(d.get("xia_disponivel"));
        for (Map<String, Object> a : atividades) {
            proximaAtividade = Math.max(proximaAtividade, Json.num(a, "id"));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.createContext("/", this::atender);
    }

    public ServidorCysaria iniciar() {
        http.start();
        return this;
    }

    public void parar() {
        http.stop(0);
    }

    /** Endereço base, para o {@code --site} do programa. */
    public String endereco() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + http.getAddress().getPort();
    }

    /** A página que autoriza um código (o que o programa manda abrir no navegador). */
    public String enderecoAutorizacao(String base, String codigo) {
        return base + "/autorizar/?codigo=" + codigo;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("uso: java -cp target/classes stubs/ServidorCysaria.java <porta> [dados.json]");
            System.exit(2);
        }
        ServidorCysaria s = new ServidorCysaria(Integer.parseInt(args[0]),
                Path.of(args.length > 1 ? args[1] : "stubs/dados.json")).iniciar();
        System.out.println("Substituto do servidor Cysaria em " + s.endereco()
                + " (use --site " + s.endereco() + "; Ctrl+C para parar)");
    }

    // ---- HTTP --------------------------------------------------------------

    private synchronized void atender(HttpExchange t) throws IOException {
        Resposta r;
        try {
            r = rota(t);
        } catch (RuntimeException e) {
            r = new Resposta(500, Json.mapa("detail", "Erro no substituto: " + e));
        }
        byte[] corpo;
        if (r.corpo() instanceof String pagina) {
            t.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            corpo = pagina.getBytes(StandardCharsets.UTF_8);
        } else {
            t.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            corpo = Json.escrever(r.corpo()).getBytes(StandardCharsets.UTF_8);
        }
        t.sendResponseHeaders(r.status(), corpo.length);
        try (OutputStream out = t.getResponseBody()) {
            out.write(corpo);
        }
    }

    private Resposta rota(HttpExchange t) throws IOException {
        String metodo = t.getRequestMethod();
        String caminho = t.getRequestURI().getPath();
        Map<String, String> consulta = consulta(t.getRequestURI().getRawQuery());
        byte[] corpo = t.getRequestBody().readAllBytes();
        String host = t.getRequestHeaders().getFirst("Host");
        String base = host == null ? endereco() : "http://" + host;

        if ("GET".equals(metodo) && "/autorizar/".equals(caminho)) {
            return autorizar(consulta.getOrDefault("codigo", ""));
        }
        if (!caminho.startsWith("/api/")) {
            return new Resposta(404, Json.mapa("detail", "Não encontrado."));
        }
        String pedido = metodo + " " + caminho.substring(4);
        switch (pedido) {
            case "POST /desktop/login/":
                return novoPedido(base);
            case "POST /desktop/login/token/":
                return token(Json.txt(json(corpo), "segredo"));
            case "POST /users/token/refresh/":
                return renovar(Json.txt(json(corpo), "refresh"));
            default:
                break;
        }
        String autorizacao = t.getRequestHeaders().getFirst("Authorization");
        if (autorizacao == null || !autorizacao.startsWith("Bearer ")
                || !acessos.contains(autorizacao.substring(7))) {
            return new Resposta(401, Json.mapa("detail", "Token inválido ou vencido."));
        }
        switch (pedido) {
            case "GET /users/me/":
                return new Resposta(200, conta);
            case "GET /groups/":
                return new Resposta(200, pagina(grupos, consulta));
            case "GET /desktop/pessoas/":
                return new Resposta(200, pagina(pessoas, consulta));
            case "GET /desktop/convites/":
                return new Resposta(200, pagina(convites, consulta));
            case "POST /desktop/convites/":
                return pedirConvite(Json.txt(json(corpo), "codigo").trim());
            case "GET /desktop/atividades/":
                return new Resposta(200, pagina(atividadesDo(consulta.get("programa")), consulta));
            case "POST /desktop/atividades/":
                return novaAtividade(partes(corpo, t.getRequestHeaders().getFirst("Content-Type")));
            case "GET /desktop/feriados/":
                return new Resposta(200, feriados);
            case "POST /helps/":
                return novaAjuda(json(corpo));
            case "GET /ia/status/":
                return new Resposta(200, Json.mapa("disponivel", xiaDisponivel));
            case "POST /xia/":
                return xia(Json.objs(json(corpo).get("messages")));
            default:
                return new Resposta(404, Json.mapa("detail", "Não encontrado."));
        }
    }

    private static Map<String, Object> json(byte[] corpo) {
        return Json.comoObjeto(Json.ler(new String(corpo, StandardCharsets.UTF_8)));
    }

    private static Map<String, String> consulta(String bruta) {
        Map<String, String> pares = new LinkedHashMap<>();
        if (bruta == null || bruta.isEmpty()) return pares;
        for (String par : bruta.split("&")) {
            int igual = par.indexOf('=');
            String chave = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            pares.put(URLDecoder.decode(chave, StandardCharsets.UTF_8),
                    URLDecoder.decode(valor, StandardCharsets.UTF_8));
        }
        return pares;
    }

    /** Uma página da lista, como {@code page} (a partir de 1) e {@code page_size} pedem. */
    private static List<Map<String, Object>> pagina(List<Map<String, Object>> lista, Map<String, String> consulta) {
        int tamanho = Integer.parseInt(consulta.getOrDefault("page_size", String.valueOf(Math.max(1, lista.size()))));
        int numero = Integer.parseInt(consulta.getOrDefault("page", "1"));
        int de = Math.min(lista.size(), (numero - 1) * tamanho);
        return new ArrayList<>(lista.subList(de, Math.min(lista.size(), de + tamanho)));
    }

    private static Resposta obrigatorio(String campo) {
        return new Resposta(400, Json.mapa(campo, List.of("Este campo é obrigatório.")));
    }

    // ---- entrada pelo navegador -----------------------------------------------

    private Resposta novoPedido(String base) {
        StringBuilder codigo = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i == 3) codigo.append('-');
            codigo.append(LETRAS.charAt(SORTE.nextInt(LETRAS.length())));
        }
        Pedido p = new Pedido(codigo.toString(), System.currentTimeMillis() + validadeS * 1000);
        pedidos.put(p.segredo, p);
        String url = enderecoAutorizacao(base, p.codigo);
        System.out.println("Entrada pedida com o código " + p.codigo + ": para autorizar, abra " + url);
        return new Resposta(200, Json.mapa("codigo", p.codigo, "url", url, "segredo", p.segredo,
                "intervalo_s", 2L, "validade_s", validadeS));
    }

    private Resposta autorizar(String codigo) {
        for (Pedido p : pedidos.values()) {
            if (p.codigo.equals(codigo) && System.currentTimeMillis() <= p.vence) {
                p.autorizado = true;
                return new Resposta(200, "<html><body><h1>Cysaria Desktop autorizado</h1>"
                        + "<p>Código " + codigo + ". Pode voltar ao programa.</p></body></html>");
            }
        }
        return new Resposta(404, "<html><body><h1>Código desconhecido ou vencido</h1></body></html>");
    }

    private Resposta token(String segredo) {
        Pedido p = pedidos.get(segredo);
        if (p == null) {
            return new Resposta(400, Json.mapa("detail", "Pedido de entrada desconhecido."));
        }
        if (System.currentTimeMillis() > p.vence) {
            pedidos.remove(segredo);
            return new Resposta(400, Json.mapa("detail", "O código venceu. Peça outro."));
        }
        if (!p.autorizado) {
            return new Resposta(202, Json.mapa("detail", "Aguardando a autorização."));
        }
        pedidos.remove(segredo);
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        acessos.add(access);
        renovacoes.add(refresh);
        return new Resposta(200, Json.mapa("access", access, "refresh", refresh));
    }

    private Resposta renovar(String refresh) {
        if (!renovacoes.contains(refresh)) {
            return new Resposta(401, Json.mapa("detail", "Token de renovação inválido."));
        }
        String access = UUID.randomUUID().toString();
        acessos.add(access);
        return new Resposta(200, Json.mapa("access", access));
    }

    // ---- dados da conta -------------------------------------------------------

    private Resposta pedirConvite(String codigo) {
        if (codigo.isEmpty()) return obrigatorio("codigo");
        Map<String, Object> c = Json.mapa("codigo", codigo, "status", "pendente",
                "status_display", "Pendente", "created_at", Instant.now().toString());
        convites.add(0, c);
        return new Resposta(201, c);
    }

    private List<Map<String, Object>> atividadesDo(String programa) {
        List<Map<String, Object>> lista = new ArrayList<>();
        for (Map<String, Object> a : atividades) {
            if (programa == null || programa.equals(Json.txt(a, "programa"))) lista.add(a);
        }
        return lista;
    }

    private Resposta novaAtividade(Map<String, byte[]> partes) {
        Map<String, String> campos = new LinkedHashMap<>();
        for (String campo : new String[]{"pessoa", "grupo", "programa", "titulo", "descricao", "inicio", "fim", "local"}) {
            byte[] valor = partes.get(campo);
            if (valor == null || new String(valor, StandardCharsets.UTF_8).trim().isEmpty()) return obrigatorio(campo);
            campos.put(campo, new String(valor, StandardCharsets.UTF_8));
        }
        Map<String, Object> pessoa = null;
        for (Map<String, Object> p : pessoas) {
            if (String.valueOf(Json.num(p, "id")).equals(campos.get("pessoa"))) pessoa = p;
        }
        if (pessoa == null) {
            return new Resposta(400, Json.mapa("pessoa", List.of("Pessoa desconhecida.")));
        }
        long id = ++proximaAtividade;
        Map<String, Object> a = Json.mapa("id", id, "titulo", campos.get("titulo"),
                "pessoa", Json.num(pessoa, "id"), "pessoa_nome", Json.txt(pessoa, "nome"),
                "grupo", Long.parseLong(campos.get("grupo")), "programa", campos.get("programa"),
                "descricao", campos.get("descricao"), "inicio", campos.get("inicio"), "fim", campos.get("fim"),
                "local", Json.ler(campos.get("local")), "status", "planejamento",
                "status_display", "Planejamento", "resultado", "", "encerrada_em", "",
                "respondida_em", "", "ignorada", false);
        atividades.add(a);
        if (partes.get("imagem") != null) imagens.put(id, partes.get("imagem"));
        return new Resposta(201, a);
    }

    /** As partes de um multipart/form-data, pelo nome. */
    private static Map<String, byte[]> partes(byte[] corpo, String tipo) {
        Map<String, byte[]> partes = new LinkedHashMap<>();
        Matcher limite = Pattern.compile("boundary=\"?([^\";]+)").matcher(tipo == null ? "" : tipo);
        if (!limite.find()) return partes;
        // ISO-8859-1 guarda um byte por caractere, então a foto sai intacta.
        String texto = new String(corpo, StandardCharsets.ISO_8859_1);
        Pattern nome = Pattern.compile("name=\"([^\"]*)\"");
        for (String pedaco : texto.split(Pattern.quote("--" + limite.group(1)))) {
            int fimCabecalho = pedaco.indexOf("\r\n\r\n");
            if (fimCabecalho < 0) continue;
            Matcher m = nome.matcher(pedaco.substring(0, fimCabecalho));
            if (!m.find()) continue;
            String conteudo = pedaco.substring(fimCabecalho + 4, Math.max(fimCabecalho + 4, pedaco.length() - 2));
            partes.put(m.group(1), conteudo.getBytes(StandardCharsets.ISO_8859_1));
        }
        return partes;
    }

    private Resposta novaAjuda(Map<String, Object> ajuda) {
        for (String campo : new String[]{"title", "text", "city", "state"}) {
            if (Json.txt(ajuda, campo).trim().isEmpty()) return obrigatorio(campo);
        }
        Map<String, Object> publicada = new LinkedHashMap<>(ajuda);
        publicada.put("id", (long) ajudas.size() + 1);
        ajudas.add(publicada);
        return new Resposta(201, publicada);
    }

    private Resposta xia(List<Map<String, Object>> mensagens) {
        if (!xiaDisponivel) {
            return new Resposta(200, Json.mapa("reply", "", "indisponivel", true));
        }
        String pergunta = "";
        for (Map<String, Object> m : mensagens) {
            if ("user".equals(Json.txt(m, "role"))) pergunta = Json.txt(m, "text");
        }
        return new Resposta(200, Json.mapa("reply", "Você perguntou: \"" + pergunta + "\". Esta é a XIA do "
                + "servidor substituto, sem inteligência artificial: ela só repete a pergunta."));
    }
}
