package com.cysaria.desktop.controller;

import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.model.Sessao;
import com.cysaria.desktop.view.CalendarioView;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

import javax.swing.JOptionPane;

/**
 * Calendário: marcação de dias e criação, ajuste, renomeação e exclusão de
 * períodos do projeto. O nomeador de períodos pode ser trocado.
 */
public final class CalendarioController implements Tela, CalendarioView.Ouvinte {

    private final Sessao sessao;
    private final CalendarioView view;
    /** Visão atual: "mes", "ano" ou "seis". */
    private String visao = "mes";
    /** Dias marcados aguardando virar período. */
    private final TreeSet<LocalDate> marcados = new TreeSet<>();
    /** Período cujos dias estão sendo ajustados (para trocar os dias dele). */
    private Projeto.Periodo editando;

    /**
     * Pede o nome de um período (null = cancelou). O padrão abre um diálogo;
     * pode ser trocado por {@link #nomeador(Function)}.
     */
    private Function<String, String> nomeador;

    /**
     * Conecta o calendário: liga o próprio controlador na view (cliques e
     * ações) e os botões de cada tarefa (criar/editar/excluir/renomear
     * período, mudar de visão/mês).
     *
     * @param sessao sessão do app (projeto e feriados vêm de lá)
     * @param view   tela do calendário a comandar
     */
    public CalendarioController(Sessao sessao, CalendarioView view) {
        this.sessao = sessao;
        this.view = view;
        // The cast is needed because showInputDialog returns Object. Cancel yields null, which
        // matches the nomeador contract.
        this.nomeador = nomeVelho -> (String) JOptionPane.showInputDialog(view,
                "Nome do período (ex.: SEMANA DE COLHEITA):", "Período",
                JOptionPane.PLAIN_MESSAGE, null, null, nomeVelho);
        view.ouvinte(this);
        view.visaoMes.addActionListener(e -> visao("mes"));
        view.visaoAno.addActionListener(e -> visao("ano"));
        view.visaoSeisAnos.addActionListener(e -> visao("seis"));
        view.anterior.addActionListener(e -> navegar(-1));
        view.proximo.addActionListener(e -> navegar(1));
        view.hoje.addActionListener(e -> irPara(LocalDate.now()));
        view.marcarTudo.addActionListener(e -> {
            // Only days visible in the current view are added. Marks elsewhere are kept.
            marcados.addAll(visiveis());
            atualizar();
        });
        view.desmarcarTudo.addActionListener(e -> {
            marcados.clear();
            // Clearing the marks also leaves adjust mode, so the next criarPeriodo creates a new
            // period.
            editando = null;
            atualizar();
        });
        view.criarPeriodo.addActionListener(e -> criarPeriodo());
        view.editarDias.addActionListener(e -> editarDias());
        view.excluir.addActionListener(e -> excluir());
        view.renomear.addActionListener(e -> renomear());
    }

    /**
     * Troca a função que pede nomes.
     *
     * @param nomeador função recebendo o nome sugerido e devolvendo o nome
     *                 novo, ou null para cancelar
     */
    public void nomeador(Function<String, String> nomeador) {
        this.nomeador = nomeador;
    }

    public void visao(String qual) {
        visao = qual;
        view.visaoMes.setSelected("mes".equals(qual));
        view.visaoAno.setSelected("ano".equals(qual));
        view.visaoSeisAnos.setSelected("seis".equals(qual));
        view.mostrar(qual);
        atualizar();
    }

    /**
     * Rola as visões de mês, ano e seis anos juntas para mostrar uma data.
     *
     * @param data a data que deve aparecer na tela
     */
    public void irPara(LocalDate data) {
        // All three views move together, whichever one is showing. mesAtual always holds the first
        // day of a month.
        view.mes.mesAtual = data.withDayOfMonth(1);
        view.ano.anoAtual = data.getYear();
        view.seisAnos.primeiroAno = data.getYear();
        atualizar();
    }

    /** Dias visíveis na visão atual. */
    private List<LocalDate> visiveis() {
        if ("mes".equals(visao)) {
            return view.mes.visiveis();
        }
        if ("ano".equals(visao)) {
            return view.ano.visiveis();
        }
        return view.seisAnos.visiveis();
    }

    private void navegar(int passos) {
        if ("mes".equals(visao)) {
            view.mes.mesAtual = view.mes.mesAtual.plusMonths(passos);
        } else if ("ano".equals(visao)) {
            view.ano.anoAtual += passos;
        } else {
            // The six-year view moves a whole page per step: primeiroAno changes by 6 (+6 forward,
            // −6 back).
            view.seisAnos.primeiroAno += passos * 6;
        }
        atualizar();
    }

    @Override
    public void aoMostrar() {
        atualizar();
    }

    private void atualizar() {
        Projeto p = sessao.projeto;
        // This sorts the project's own list in place before every redraw, so period order follows
        // start date.
        p.periodos.sort(Comparator.comparing(per -> per.inicio));
        view.dados(p.feriados, p.periodos, marcados);
        String aviso = p.feriados.isEmpty() ? "Feriados ainda não carregados (Exibir > Sincronizar). " : "";
        view.dica.setText(aviso + (marcados.isEmpty() ? "Nenhum dia marcado."
                : marcados.size() + (marcados.size() == 1 ? " dia marcado" : " dias marcados")
                + (editando != null ? " (ajustando " + editando.nome + ")" : "") + "."));
    }

    /**
     * Marca/desmarca um conjunto de dias.
     *
     * @param dias dias tocados; se todos já estavam marcados, é um
     *            "desmarcar", senão "marcar"
     */
    @Override
    public void alternar(Collection<LocalDate> dias) {
        // Example: with {1,2} marked, touching {2,3} adds both, giving {1,2,3}. Touching {1,2}
        // afterwards removes them. An empty collection changes nothing.
        if (marcados.containsAll(dias)) {
            marcados.removeAll(dias);
        } else {
            marcados.addAll(dias);
        }
        atualizar();
    }

    /** Dias aguardando virar período. */
    public int marcados() {
        return marcados.size();
    }

    /**
     * Transforma os dias marcados em um período novo (ou ajusta um existente
     * trocando os seus dias). O nome sugerido é o do período em ajuste ou
     * "PERÍODO n"; nome vazio ou cancelado não cria nada.
     */
    public void criarPeriodo() {
        if (marcados.isEmpty()) {
            view.dica.setText("Marque os dias do período primeiro (clique nos dias).");
            return;
        }
        Projeto p = sessao.projeto;
        // The suggested number is count + 1. With 3 periods it offers "PERÍODO 4", even if that
        // name already exists after a deletion.
        String padrao = editando != null ? editando.nome : "PERÍODO " + (p.periodos.size() + 1);
        String nome = nomeador.apply(padrao);
        if (nome == null || nome.trim().isEmpty()) {
            return;
        }
        Projeto.Periodo novo = Projeto.Periodo.de(
                editando != null ? editando.id : p.proximoPeriodo(), nome.trim(), marcados);
        if (editando != null) {
            // The period is replaced at its position so the list order is kept until the next
            // sort.
            p.periodos.set(p.periodos.indexOf(editando), novo);
        } else {
            p.periodos.add(novo);
        }
        // Marks and adjust mode are cleared only on success. A cancelled or blank name keeps both.
        editando = null;
        marcados.clear();
        sessao.mudou();
        atualizar();
    }

    /** Troca os dias de um período existente (período sem dias usa início a fim). */
    private void editarDias() {
        Projeto.Periodo per = view.listaPeriodos.getSelectedValue();
        if (per == null) {
            return;
        }
        editando = per;
        marcados.clear();
        if (per.dias.isEmpty()) {
            // A period with no explicit days is expanded from inicio to fim, both inclusive.
            for (LocalDate dia = per.inicio; !dia.isAfter(per.fim); dia = dia.plusDays(1)) {
                marcados.add(dia);
            }
        } else {
            marcados.addAll(per.dias);
        }
        irPara(per.inicio);
    }

    private void excluir() {
        Projeto.Periodo per = view.listaPeriodos.getSelectedValue();
        if (per == null) {
            return;
        }
        // Deletion is refused while any activity references this period's id.
        boolean usado = sessao.projeto.atividades.stream().anyMatch(a -> per.id.equals(a.periodo));
        if (usado) {
            JOptionPane.showMessageDialog(view,
                    "Este período tem atividades no Programa: troque o período delas antes.");
            return;
        }
        sessao.projeto.periodos.remove(per);
        // Dropping the reference matters: otherwise criarPeriodo would look up a period no longer
        // in the list and get index −1.
        if (per == editando) {
            editando = null;
        }
        sessao.mudou();
        atualizar();
    }

    private void renomear() {
        Projeto.Periodo per = view.listaPeriodos.getSelectedValue();
        if (per == null) {
            return;
        }
        String nome = nomeador.apply(per.nome);
        if (nome == null || nome.trim().isEmpty()) {
            return;
        }
        per.nome = nome.trim();
        sessao.mudou();
        atualizar();
    }
}
