/*
 * Shows what came back for the activities that were sent out. atualizar fetches them from the
 * server in the background through Tarefa, copies their status into the local project with
 * aplicarResultados, and then preencher fills the table and the summary. When the fetch fails or
 * returns nothing, the rows are built from local activities that carry a server id. Selecting a
 * row makes detalhe list that row's columns as labelled lines.
 */
package com.cysaria.desktop.controller;

import com.cysaria.desktop.model.Datas;
import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.model.Sessao;
import com.cysaria.desktop.model.dados.Api;
import com.cysaria.desktop.model.dados.Json;
import com.cysaria.desktop.view.ResultadosView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Os resultados que quem executa devolveu. */
public final class ResultadosController implements Tela {

  private final Sessao sessao;
  private final ResultadosView view;
  /**
   * Holds the last list received from the server. preencher prefers it over local data, and an
   * error resets it to empty.
   */
  private List<Map<String, Object>> enviadas = new ArrayList<>();

  public ResultadosController(Sessao sessao, ResultadosView view) {
    this.sessao = sessao;
    this.view = view;
    view.atualizar.addActionListener(e -> atualizar(null));
    view.tabela.getSelectionModel().addListSelectionListener(e -> detalhe());
  }

  @Override
  public void aoMostrar() {
    atualizar(null);
  }

  /** Consulta o servidor; sem conexão, mostra o que estava no projeto. */
  public void atualizar(Runnable depois) {
    // The button stays disabled until one of the callbacks runs, so it cannot start a second fetch
    // while one is running.
    view.atualizar.setEnabled(false);
    // A blank project title sends no filter; otherwise the trimmed title goes into a programa
    // query parameter.
    String filtro =
        sessao.projeto.titulo.trim().isEmpty()
            ? ""
            : "?programa=" + Api.q(sessao.projeto.titulo.trim());
    Tarefa.rodar(
        () -> sessao.api.todos("/desktop/atividades/" + filtro),
        enviadas -> {
          this.enviadas = enviadas;
          SincronizacaoController.aplicarResultados(sessao.projeto, enviadas);
          preencher();
          view.atualizar.setEnabled(true);
          if (depois != null) {
            depois.run();
          }
        },
        erro -> {
          enviadas = new ArrayList<>();
          preencher();
          // preencher has just written the summary, so the offline notice and the error are put in
          // front of it instead of replacing it.
          view.resumo.setText(
              "Sem conexão: mostrando o que estava no projeto. " + erro + " "
                  + view.resumo.getText());
          view.atualizar.setEnabled(true);
          if (depois != null) {
            depois.run();
          }
        });
  }

  private void preencher() {
    Projeto projeto = sessao.projeto;
    view.modelo.setRowCount(0);
    int feitas = 0;
    int falhas = 0;
    int andamento = 0;

    // Copied so that local fallback rows are never added to the stored server list.
    List<Map<String, Object>> linhas = new ArrayList<>(enviadas);
    if (linhas.isEmpty()) {
      for (Projeto.Atividade a : projeto.atividades) {
        // An activity with server id 0 was never sent, so it has no result to show.
        if (a.servidor == 0) {
          continue;
        }
        Projeto.Periodo p = projeto.periodo(a.periodo);
        linhas.add(
            Json.mapa(
                "id", a.servidor,
                "titulo", a.titulo,
                "pessoa_nome", a.pessoaNome,
                "inicio", p == null ? "" : p.inicio.toString(),
                "fim", p == null ? "" : p.fim.toString(),
                "status", a.situacao,
                "status_display", Projeto.situacaoNome(a.situacao),
                "resultado", a.resultado,
                "encerrada_em", a.encerrada));
      }
    }

    for (Map<String, Object> a : linhas) {
      String atividade = "—";
      // Maps the server id back to the local activity id. With no match the cell stays a dash, and
      // if several activities match, the last one wins.
      for (Projeto.Atividade local : projeto.atividades) {
        if (local.servidor == Json.num(a, "id")) {
          atividade = local.id;
        }
      }
      String situacao = Json.txt(a, "status");
      // The closing time is shown first; without it, the time the activity was accepted is shown,
      // and otherwise the cell is empty.
      String quando =
          !Json.txt(a, "encerrada_em").isEmpty()
              ? Datas.iso(Json.txt(a, "encerrada_em"))
              : !Json.txt(a, "respondida_em").isEmpty()
                  ? "aceita em " + Datas.iso(Json.txt(a, "respondida_em"))
                  : "";
      String visivel =
          Json.txt(a, "status_display")
              + (Boolean.TRUE.equals(a.get("ignorada")) ? " (ignorada)" : "");
      view.modelo.addRow(
          new Object[] {
            atividade,
            Json.txt(a, "titulo"),
            Json.txt(a, "pessoa_nome"),
            Datas.iso(Json.txt(a, "inicio")) + " a " + Datas.iso(Json.txt(a, "fim")),
            visivel,
            quando,
            Json.txt(a, "resultado")
          });
      // Only "finalizada" and "cancelada" count as done or failed; any other status, an empty one
      // included, counts as in progress.
      if ("finalizada".equals(situacao)) {
        feitas++;
      } else if ("cancelada".equals(situacao)) {
        falhas++;
      } else {
        andamento++;
      }
    }
    view.resumo.setText(
        linhas.size()
            + " atividade(s): "
            + andamento
            + " em andamento, "
            + feitas
            + " finalizada(s) e "
            + falhas
            + " cancelada(s).");
    detalhe();
  }

  private void detalhe() {
    int linha = view.tabela.getSelectedRow();
    if (linha < 0) {
      view.detalhe.setText("Escolha uma atividade para ver o desfecho.");
      return;
    }
    StringBuilder texto = new StringBuilder();
    // These labels must stay in the same order as the seven columns added in preencher, because
    // label c is paired with column c.
    String[] rotulos = {
      "Atividade",
      "Título",
      "Quem executa",
      "Período",
      "Situação",
      "Quando",
      "O que registrou"
    };
    for (int c = 0; c < rotulos.length; c++) {
      Object valor = view.modelo.getValueAt(linha, c);
      texto
          .append(rotulos[c])
          .append(": ")
          .append(valor == null || valor.toString().isEmpty() ? "—" : valor)
          .append('\n');
    }
    view.detalhe.setText(texto.toString());
    // Scrolls the detail text back to its first line.
    view.detalhe.setCaretPosition(0);
  }
}
