/*
 * Models the program being edited: its periods, resources, activities and active teams, plus a
 * cached copy of API data (teams, people, invitations, holidays). json() builds the saved
 * document, and de() rebuilds it from the same keys, with each nested type handling its part
 * through its own json()/de() pair. New IDs are a prefix plus a three-digit counter, and periodo()
 * and recurso() resolve them back to objects. Name lookups fall back to placeholder text when the
 * cache has no matching entry.
 */
package com.cysaria.desktop.model;

import com.cysaria.desktop.App;
import com.cysaria.desktop.model.dados.Json;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * O programa em edição. A seção "api" guarda as respostas da consulta à API.
 */
public final class Projeto
{
    /**
     * Layout version, saved under "formato". de() does not read it back.
     */
    public static final int FORMATO = 1;

    /**
     * Fixed list of resource group labels. Recurso.grupo is free text and is not checked against
     * it here.
     */
    public static final String[] GRUPOS_RECURSO =
            { "Máquinas", "Insumos", "Energia", "Mão de obra", "Transporte", "Água", "Outros" };

    /** Um período: dias avulsos ou, sem eles, o intervalo de inicio a fim. */
    public static final class Periodo
    {
        public String id;
        public String nome;
        public LocalDate inicio;
        public LocalDate fim;
        /**
         * A sorted set, so first() and last() give the earliest and latest chosen day, and
         * duplicate days collapse.
         */
        public final TreeSet<LocalDate> dias = new TreeSet<>();

        public static Periodo de(String id, String nome, Collection<LocalDate> diasEscolhidos)
        {
            Periodo p = new Periodo();
            p.id = id;
            p.nome = nome;
            p.dias.addAll(diasEscolhidos);
            // first() throws on an empty set, so at least one day must be given.
            p.inicio = p.dias.first();
            p.fim = p.dias.last();
            return p;
        }

        public boolean contem(LocalDate dia)
        {
            // With explicit days, only those count, even when gaps lie between inicio and fim.
            // Otherwise the range is inclusive at both ends.
            if (!dias.isEmpty()) return dias.contains(dia);
            return !dia.isBefore(inicio) && !dia.isAfter(fim);
        }

        public int quantidadeDias()
        {
            if (!dias.isEmpty()) return dias.size();
            // Inclusive count: from the 1st to the 3rd of a month, the gap is 2, plus 1 gives 3
            // days.
            return (int) ChronoUnit.DAYS.between(inicio, fim) + 1;
        }

        Map<String, Object> json()
        {
            List<String> listaDias = new ArrayList<>();
            dias.forEach(dia -> listaDias.add(dia.toString()));
            // Dates are written as ISO year-month-day text, which de() parses back. inicio and fim
            // must be set, since toString() is called on both.
            return Json.mapa("id", id, "nome", nome, "inicio", inicio.toString(),
                    "fim", fim.toString(), "dias", listaDias);
        }

        static Periodo de(Map<String, Object> dados)
        {
            Periodo p = new Periodo();
            p.id = Json.txt(dados, "id");
            p.nome = Json.txt(dados, "nome");
            // Throws DateTimeParseException when the stored text is not an ISO date.
            p.inicio = LocalDate.parse(Json.txt(dados, "inicio"));
            p.fim = LocalDate.parse(Json.txt(dados, "fim"));
            // Only a JSON array is read as days. Any other value leaves dias empty, so the period
            // falls back to the inicio–fim range.
            if (dados.get("dias") instanceof List<?> lista)
            {
                for (Object dia : lista) p.dias.add(LocalDate.parse(dia.toString()));
            }
            return p;
        }

        @Override
        public String toString()
        {
            int total = quantidadeDias();
            // One day ends with "dia)", any other total with "dias)".
            return nome + " (" + Datas.curta(inicio) + " a " + Datas.curta(fim) + ", "
                    + total + (total == 1 ? " dia)" : " dias)");
        }
    }

    public static final class Recurso
    {
        public String id;
        public String nome;
        public String grupo;
        public double quantidade;
        public String unidade;

        Map<String, Object> json()
        {
            return Json.mapa("id", id, "nome", nome, "grupo", grupo,
                    "quantidade", quantidade, "unidade", unidade);
        }

        static Recurso de(Map<String, Object> d)
        {
            Recurso r = new Recurso();
            r.id = Json.txt(d, "id");
            r.nome = Json.txt(d, "nome");
            r.grupo = Json.txt(d, "grupo");
            r.quantidade = Json.dec(d, "quantidade");
            r.unidade = Json.txt(d, "unidade");
            return r;
        }

        /** A quantidade com vírgula decimal e a unidade, como "3 h" ou "1,5 L/h". */
        public String quantidadeTexto()
        {
            // Whole numbers print without a decimal part, so 3.0 becomes "3". Other values keep
            // Java's decimal text with a comma, so 1.5 becomes "1,5".
            String numero = quantidade == Math.rint(quantidade)
                    ? String.valueOf((long) quantidade)
                    : String.valueOf(quantidade).replace('.', ',');
            return numero + " " + unidade;
        }

        @Override
        public String toString()
        {
            return id + " · " + nome + " (" + quantidadeTexto() + ")";
        }
    }

    public static final class Atividade
    {
        public String id;
        public String titulo;
        public String descricao;
        public String periodo;
        public long pessoa;
        public String pessoaNome;
        public long grupo;
        public List<String> recursos = new ArrayList<>();
        public Local local = new Local();
        public String imagem = "";
        // Estado vindo do servidor, gravado também no arquivo.
        public long servidor;
        public String situacao = "";
        public String resultado = "";
        public String encerrada = "";

        Map<String, Object> json()
        {
            return Json.mapa(
                    "id", id,
                    "titulo", titulo,
                    "descricao", descricao,
                    "periodo", periodo,
                    "pessoa", pessoa,
                    "pessoa_nome", pessoaNome,
                    "grupo", grupo,
                    "recursos", new ArrayList<>(recursos),
                    "local", local.json(),
                    "imagem", imagem,
                    "servidor", servidor,
                    "situacao", situacao,
                    "resultado", resultado,
                    "encerrada", encerrada);
        }

        static Atividade de(Map<String, Object> d)
        {
            Atividade a = new Atividade();
            a.id = Json.txt(d, "id");
            a.titulo = Json.txt(d, "titulo");
            a.descricao = Json.txt(d, "descricao");
            a.periodo = Json.txt(d, "periodo");
            a.pessoa = Json.num(d, "pessoa");
            a.pessoaNome = Json.txt(d, "pessoa_nome");
            a.grupo = Json.num(d, "grupo");
            if (d.get("recursos") instanceof List<?> lista)
            {
                for (Object recurso : lista) a.recursos.add(String.valueOf(recurso));
            }
            // Local.de turns a null map into an empty Local.
            a.local = Local.de(Json.obj(d, "local"));
            a.imagem = Json.txt(d, "imagem");
            a.servidor = Json.num(d, "servidor");
            a.situacao = Json.txt(d, "situacao");
            a.resultado = Json.txt(d, "resultado");
            a.encerrada = Json.txt(d, "encerrada");
            return a;
        }
    }

    public String titulo = "";
    public String descricao = "";

    /** Nome exibido para a situação de uma atividade no servidor. */
    public static String situacaoNome(String situacao)
    {
        // Null and any unknown value both map to the "Ainda não enviada" label.
        switch (situacao == null ? "" : situacao)
        {
            case "planejamento": return "Planejamento";
            case "executando": return "Executando";
            case "finalizada": return "Finalizada";
            case "cancelada": return "Cancelada";
            default: return "Ainda não enviada";
        }
    }

    /**
     * Insertion-ordered team IDs. pessoasElegiveis() filters people against this set.
     */
    public final Set<Long> equipesAtivas = new LinkedHashSet<>();
    public final List<Periodo> periodos = new ArrayList<>();
    public final List<Recurso> recursos = new ArrayList<>();
    public final List<Atividade> atividades = new ArrayList<>();

    // Cache da consulta à API.
    public List<Map<String, Object>> grupos = new ArrayList<>();
    public List<Map<String, Object>> pessoas = new ArrayList<>();
    public List<Map<String, Object>> convites = new ArrayList<>();
    /**
     * Holiday names by date, in insertion order. They are saved under "api" as a list of {data,
     * nome} objects.
     */
    public final Map<LocalDate, String> feriados = new LinkedHashMap<>();
    public String sincronizadoEm = "";

    public String proximoRecurso() { return proximo("RC", recursos.stream().map(r -> r.id).toList()); }
    public String proximoPeriodo() { return proximo("PD", periodos.stream().map(p -> p.id).toList()); }
    public String proximaAtividade() { return proximo("AT", atividades.stream().map(a -> a.id).toList()); }

    private static String proximo(String prefixo, List<String> ids)
    {
        int maior = 0;
        for (String id : ids)
        {
            // IDs with another prefix or a non-numeric suffix are skipped, so they never affect
            // the next number.
            if (id == null || !id.startsWith(prefixo)) continue;
            try { maior = Math.max(maior, Integer.parseInt(id.substring(prefixo.length()))); }
            catch (NumberFormatException ignorado) { }
        }
        // The next number is one above the highest, padded to three digits. From RC001 and RC007
        // the result is RC008, and with no IDs it is RC001. Gaps are not reused, and past 999 the
        // number grows to four digits.
        return String.format("%s%03d", prefixo, maior + 1);
    }

    public Periodo periodo(String id)
    {
        // Every stored period needs a non-null id, since equals is called on each one. Returns
        // null when nothing matches.
        return periodos.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    public Recurso recurso(String id)
    {
        return recursos.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null);
    }

    /** Nome da equipe pelo id; cai para o número se o cache não a conhecer. */
    public String grupoNome(long id)
    {
        for (Map<String, Object> grupo : grupos)
        {
            // Team entries are read by the key "name", while people use "nome".
            if (Json.num(grupo, "id") == id) return Json.txt(grupo, "name");
        }
        return "Grupo " + id;
    }

    /** Pares {pessoa, equipe} elegíveis: o vínculo precisa ser de uma equipe do programa. */
    public List<long[]> pessoasElegiveis()
    {
        List<long[]> pares = new ArrayList<>();
        for (Map<String, Object> pessoa : pessoas)
        {
            // People without a "grupos" list are skipped.
            if (!(pessoa.get("grupos") instanceof List<?> equipes)) continue;
            for (Object equipe : equipes)
            {
                // Each team entry must be a JSON number, or the cast throws ClassCastException.
                long id = ((Number) equipe).longValue();
                if (equipesAtivas.contains(id))
                {
                    // A person in two active teams yields two pairs, one per team.
                    pares.add(new long[] { Json.num(pessoa, "id"), id });
                }
            }
        }
        return pares;
    }

    public String pessoaNome(long id)
    {
        for (Map<String, Object> pessoa : pessoas)
        {
            if (Json.num(pessoa, "id") == id) return Json.txt(pessoa, "nome");
        }
        return "Pessoa " + id;
    }

    public Map<String, Object> json()
    {
        List<Map<String, Object>> feriadosJson = new ArrayList<>();
        feriados.forEach((dia, nome) ->
                feriadosJson.add(Json.mapa("data", dia.toString(), "nome", nome)));

        // The API cache is saved alongside the program, so de() can restore it from the same file.
        return Json.mapa(
                "formato", (long) FORMATO,
                "app", "Cysaria Desktop " + App.VERSAO,
                "programa", Json.mapa("titulo", titulo, "descricao", descricao),
                "equipes_ativas", new ArrayList<>(equipesAtivas),
                "periodos", periodos.stream().map(Periodo::json).collect(Collectors.toList()),
                "recursos", recursos.stream().map(Recurso::json).collect(Collectors.toList()),
                "atividades", atividades.stream().map(Atividade::json).collect(Collectors.toList()),
                "api", Json.mapa("grupos", grupos, "pessoas", pessoas, "convites", convites,
                        "feriados", feriadosJson, "sincronizado_em", sincronizadoEm));
    }

    /** Reconstrói o programa a partir do JSON. */
    public static Projeto de(Map<String, Object> dados)
    {
        Projeto projeto = new Projeto();
        // dados must not be null, since dados.get is called on it below.
        Map<String, Object> programa = Json.obj(dados, "programa");
        projeto.titulo = Json.txt(programa, "titulo");
        projeto.descricao = Json.txt(programa, "descricao");

        if (dados.get("equipes_ativas") instanceof List<?> equipes)
        {
            // Team IDs must be JSON numbers. Each is widened to long to match equipesAtivas.
            for (Object equipe : equipes) projeto.equipesAtivas.add(((Number) equipe).longValue());
        }
        Json.objs(dados.get("periodos")).forEach(p -> projeto.periodos.add(Periodo.de(p)));
        Json.objs(dados.get("recursos")).forEach(r -> projeto.recursos.add(Recurso.de(r)));
        Json.objs(dados.get("atividades")).forEach(a -> projeto.atividades.add(Atividade.de(a)));

        Map<String, Object> api = Json.obj(dados, "api");
        // Without an "api" section, the cache keeps its empty defaults.
        if (api != null)
        {
            projeto.grupos = Json.objs(api.get("grupos"));
            projeto.pessoas = Json.objs(api.get("pessoas"));
            projeto.convites = Json.objs(api.get("convites"));
            Json.objs(api.get("feriados")).forEach(feriado ->
                    projeto.feriados.put(LocalDate.parse(Json.txt(feriado, "data")),
                            Json.txt(feriado, "nome")));
            projeto.sincronizadoEm = Json.txt(api, "sincronizado_em");
        }
        return projeto;
    }
}
