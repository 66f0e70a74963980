/*
 * Parses JSON text into LinkedHashMap, ArrayList, String, Long, Double, Boolean and null, and
 * writes those types back in compact or indented form. Parsing uses a one-shot instance whose
 * cursor i walks the string by recursive descent from valor, which picks a branch from the next
 * character. Writing is a static recursive walk shared by escrever and bonito. The tolerant
 * accessors read fields from parsed maps and return empty or zero values instead of throwing on
 * missing or mistyped data.
 */
package com.cysaria.desktop.model.dados;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Leitor e escritor JSON mínimos. Mapeia JSON em
 * Map/List/String/Long/Double/Boolean/null.
 */
public final class Json {

    // ---------- leitura ----------

    private final String s;
    /**
     * Every parsing method starts at i and leaves it just past what it consumed.
     */
    private int i;

    private Json(String texto) {
        this.s = texto;
    }

    public static Object ler(String texto) {
        Json p = new Json(texto);
        p.espacos();
        Object valor;
        try {
            valor = p.valor();
        } catch (IndexOutOfBoundsException fim) {
            // Text that ends inside an object, a list or a string reads past its end.
            throw new IllegalArgumentException("JSON incompleto");
        }
        p.espacos();
        // Trailing text such as "{} x" is rejected, reporting the position where the extra text
        // starts.
        if (p.i != p.s.length()) throw new IllegalArgumentException("JSON com sobra na posição " + p.i);
        return valor;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> objeto(String texto) {
        // A top-level value that is not an object fails here with ClassCastException rather than
        // IllegalArgumentException.
        return (Map<String, Object>) ler(texto);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> lista(String texto) {
        return (List<Object>) ler(texto);
    }

    private void espacos() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private Object valor() {
        if (i >= s.length()) throw new IllegalArgumentException("JSON incompleto");
        char c = s.charAt(i);
        // Anything that is not a structure, string or literal is tried as a number, so a stray
        // character fails in numero as an empty number.
        switch (c) {
            case '{':
                return objetoJson();
            case '[':
                return listaJson();
            case '"':
                return texto();
            case 't':
                return literal("true", Boolean.TRUE);
            case 'f':
                return literal("false", Boolean.FALSE);
            case 'n':
                return literal("null", null);
            default:
                return numero();
        }
    }

    private Object literal(String palavra, Object valor) {
        // Checks the whole word, so "tru" or "nul" fail even though the first letter matched.
        if (!s.startsWith(palavra, i)) throw new IllegalArgumentException("JSON inválido na posição " + i);
        i += palavra.length();
        return valor;
    }

    private Map<String, Object> objetoJson() {
        // LinkedHashMap keeps the input key order, which escrever reproduces; a repeated key keeps
        // its last value.
        Map<String, Object> mapa = new LinkedHashMap<>();
        i++;
        espacos();
        // Handles "{}" here because the loop below always expects a key.
        if (s.charAt(i) == '}') {
            i++;
            return mapa;
        }
        while (true) {
            espacos();
            String chave = texto();
            espacos();
            esperar(':');
            espacos();
            mapa.put(chave, valor());
            espacos();
            char c = s.charAt(i);
            // After each value only "," or the closing brace is accepted; a trailing comma before
            // "}" fails in texto because no opening quote follows.
            if (c == ',') {
                i++;
                continue;
            }
            esperar('}');
            return mapa;
        }
    }

    private List<Object> listaJson() {
        List<Object> lista = new ArrayList<>();
        i++;
        espacos();
        if (s.charAt(i) == ']') {
            i++;
            return lista;
        }
        while (true) {
            espacos();
            lista.add(valor());
            espacos();
            char c = s.charAt(i);
            if (c == ',') {
                i++;
                continue;
            }
            esperar(']');
            return lista;
        }
    }

    private void esperar(char c) {
        if (i >= s.length() || s.charAt(i) != c)
            throw new IllegalArgumentException("JSON: esperava '" + c + "' na posição " + i);
        i++;
    }

    private String texto() {
        // Reads up to the first unescaped quote, decoding backslash escapes along the way.
        esperar('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(i++);
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(i++);
            switch (e) {
                case 'n':
                    sb.append('\n');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'u':
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                    break;
                default:
                    sb.append(e); /* ", \ e / */
            }
        }
    }

    private Object numero() {
        int inicio = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String texto = s.substring(inicio, i);
        if (texto.isEmpty()) throw new IllegalArgumentException("JSON inválido na posição " + inicio);
        // Inteiros longos (ids) não cabem em Double e perderiam dígitos.
        if (!texto.contains(".") && !texto.contains("e") && !texto.contains("E"))
            return Long.parseLong(texto);
        // Any dot or exponent makes a Double, e.g. "4.2e1" gives 42.0, while "42" returns Long 42
        // above. An integer too large for long throws NumberFormatException, itself an
        // IllegalArgumentException.
        return Double.parseDouble(texto);
    }

    // ---------- escrita ----------

    public static String escrever(Object valor) {
        StringBuilder sb = new StringBuilder();
        // Compact form, with no spaces or newlines, e.g. {"a":1}.
        escrever(sb, valor, "", false);
        return sb.toString();
    }

    public static String bonito(Object valor) {
        StringBuilder sb = new StringBuilder();
        // Indented form, with two spaces per level, one entry per line and ": " after each key.
        escrever(sb, valor, "", true);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void escrever(StringBuilder sb, Object valor, String recuo, boolean bonito) {
        // In compact mode nl and r2 are empty, so one code path produces both layouts. r2 is the
        // children's indent, one level deeper than recuo.
        String nl = bonito ? "\n" : "";
        String r2 = bonito ? recuo + "  " : "";
        if (valor == null) {
            sb.append("null");
        } else if (valor instanceof String) {
            aspas(sb, (String) valor);
        } else if (valor instanceof Number) {
            // Double inteiro sai como 12 (não 12.0).
            Number n = (Number) valor;
            // For example, 12.0 prints as 12 and 12.5 stays 12.5. The 1e15 bound keeps the cast to
            // long exact; larger doubles print through their own toString.
            if (n instanceof Double && n.doubleValue() == Math.rint(n.doubleValue())
                    && !Double.isInfinite(n.doubleValue()) && Math.abs(n.doubleValue()) < 1e15) {
                sb.append((long) n.doubleValue());
            } else {
                sb.append(n);
            }
        } else if (valor instanceof Boolean) {
            sb.append(valor);
        } else if (valor instanceof Map) {
            Map<String, Object> mapa = (Map<String, Object>) valor;
            // Empty containers are written as {} or [] on one line, even in indented mode.
            if (mapa.isEmpty()) {
                sb.append("{}");
                return;
            }
            sb.append('{').append(nl);
            int n = 0;
            for (Map.Entry<String, Object> e : mapa.entrySet()) {
                sb.append(r2);
                aspas(sb, e.getKey());
                sb.append(bonito ? ": " : ":");
                escrever(sb, e.getValue(), r2, bonito);
                // Adds a comma after every entry but the last, counting with n because a map has
                // no index.
                if (++n < mapa.size()) sb.append(',');
                sb.append(nl);
            }
            // The closing brace is indented at the parent's level.
            sb.append(recuo).append('}');
        } else if (valor instanceof List) {
            List<Object> lista = (List<Object>) valor;
            if (lista.isEmpty()) {
                sb.append("[]");
                return;
            }
            sb.append('[').append(nl);
            for (int n = 0; n < lista.size(); n++) {
                sb.append(r2);
                escrever(sb, lista.get(n), r2, bonito);
                if (n < lista.size() - 1) sb.append(',');
                sb.append(nl);
            }
            sb.append(recuo).append(']');
        } else {
            // Any other type is written as its toString in quotes.
            aspas(sb, valor.toString());
        }
    }

    private static void aspas(StringBuilder sb, String texto) {
        sb.append('"');
        for (int k = 0; k < texto.length(); k++) {
            char c = texto.charAt(k);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---------- acesso tolerante ----------

    /** Lê um campo como texto; número inteiro vira "8", não "8.0". */
    public static String txt(Map<String, Object> mapa, String chave) {
        // A null map or a missing key gives "", never null.
        Object v = mapa == null ? null : mapa.get(chave);
        if (v == null) return "";
        // Whole Doubles drop the fraction, e.g. 8.0 gives "8"; Longs and strings use their
        // toString.
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v))
            return String.valueOf(((Double) v).longValue());
        return v.toString();
    }

    public static long num(Map<String, Object> mapa, String chave) {
        Object v = mapa == null ? null : mapa.get(chave);
        // Numbers are truncated toward zero, e.g. 3.7 gives 3. Text like "12" is parsed, while
        // null, non-numeric text or "3.5" all give 0.
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static double dec(Map<String, Object> mapa, String chave) {
        Object v = mapa == null ? null : mapa.get(chave);
        if (v instanceof Number) return ((Number) v).doubleValue();
        // Accepts a decimal comma, e.g. "3,5" gives 3.5. Null becomes "null" and, like any other
        // unparseable text, yields 0.0.
        String t = String.valueOf(v).replace(',', '.');
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Map<String, Object> mapa, String chave) {
        Object v = mapa == null ? null : mapa.get(chave);
        // Returns null, not an empty map, when the field is missing or is not an object.
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> objs(Object valor) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Non-list input gives an empty list and non-object elements are dropped, so callers can
        // always iterate over the result.
        if (valor instanceof List)
            for (Object o : (List<Object>) valor)
                if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> comoObjeto(Object valor) {
        // Returns a new empty map for anything that is not a map, so callers can read fields
        // without null checks.
        return valor instanceof Map ? (Map<String, Object>) valor : new LinkedHashMap<>();
    }

    /** Monta um objetozinho JSON às pressas: mapa("nome", x, "ativo", true). */
    public static Map<String, Object> mapa(Object... pares) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys and values alternate; an odd trailing key is ignored, and a non-String key throws
        // ClassCastException.
        for (int k = 0; k + 1 < pares.length; k += 2) m.put((String) pares[k], pares[k + 1]);
        return m;
    }
}
