/*
 * Keeps the project's resource list and its table in step. The view's buttons and group filter
 * drive adding, removing and redrawing, and each change to the list is followed by sessao.mudou()
 * and a redraw through aoMostrar.
 */
package com.cysaria.desktop.controller;

import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.model.Sessao;
import com.cysaria.desktop.view.RecursoView;

/** Os recursos que as atividades consomem. */
public final class RecursoController implements Tela {

  private final Sessao sessao;
  private final RecursoView view;

  public RecursoController(Sessao sessao, RecursoView view) {
    this.sessao = sessao;
    this.view = view;
    view.adicionar.addActionListener(e -> adicionar());
    view.remover.addActionListener(e -> remover());
    // Changing the group filter only redraws the table; the list itself is untouched.
    view.filtro.addActionListener(e -> aoMostrar());
  }

  @Override
  public void aoMostrar() {
    // Index 0 of the filter, or no selection (-1), means every group is shown; any other choice
    // keeps only resources whose group equals it exactly.
    String grupo =
        view.filtro.getSelectedIndex() <= 0 ? null : (String) view.filtro.getSelectedItem();
    view.modelo.setRowCount(0);
    for (Projeto.Recurso r : sessao.projeto.recursos) {
      if (grupo == null || grupo.equals(r.grupo)) {
        view.modelo.addRow(new Object[] {r.id, r.nome, r.grupo, r.quantidadeTexto()});
      }
    }
  }

  /** Cadastra um recurso do grupo escolhido, com a quantidade informada. */
  public void adicionar() {
    String nome = view.nome.getText().trim();
    double quantidade;
    try {
      // A decimal comma is accepted: "2,5" becomes "2.5" and parses to 2.5.
      quantidade = Double.parseDouble(view.quantidade.getText().trim().replace(',', '.'));
    } catch (NumberFormatException e) {
      // Unreadable text becomes 0, so it gets the same warning as a zero or negative amount.
      quantidade = 0;
    }
    if (nome.isEmpty() || quantidade <= 0) {
      view.aviso.setText(
          "<html><span style='color:#b91c1c'>Escreva o recurso e uma quantidade maior que"
              + " zero (ex.: Trator, 5 dias).</span></html>");
      return;
    }

    Projeto.Recurso r = new Projeto.Recurso();
    r.id = sessao.projeto.proximoRecurso();
    r.nome = nome;
    r.grupo = (String) view.grupo.getSelectedItem();
    r.quantidade = quantidade;
    Object unidade = view.unidade.getSelectedItem();
    // When no unit is chosen, an empty string is stored instead of null.
    r.unidade = unidade == null ? "" : unidade.toString().trim();
    sessao.projeto.recursos.add(r);
    sessao.mudou();

    view.nome.setText("");
    view.quantidade.setText("");
    view.aviso.setText(
        "Recurso " + r.id + " cadastrado: " + r.nome + " (" + r.quantidadeTexto() + ").");
    aoMostrar();
  }

  private void remover() {
    int linha = view.tabela.getSelectedRow();
    if (linha < 0) {
      return;
    }
    String id = (String) view.modelo.getValueAt(linha, 0);
    // A resource referenced by any activity is kept, so no activity is left pointing at a missing
    // id.
    boolean usado =
        sessao.projeto.atividades.stream().anyMatch(a -> a.recursos.contains(id));
    if (usado) {
      view.aviso.setText(
          "O recurso " + id + " está numa atividade do Programa: tire de lá antes.");
      return;
    }
    sessao.projeto.recursos.removeIf(r -> r.id.equals(id));
    sessao.mudou();
    aoMostrar();
  }
}
