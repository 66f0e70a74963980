/*
 * Refreshes the session from the server in one background pass. The worker fetches the account,
 * groups, people, invites, holidays when needed, and activity statuses in turn, and publishes each
 * step to the progress bar and step label. Everything fetched is written into the session and
 * project in a single block on the UI thread. The caller's callback then receives null on success
 * or an error text. aplicarResultados is also used by ResultadosController to copy statuses onto
 * local activities.
 */
package com.cysaria.desktop.controller;

import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.model.Sessao;
import com.cysaria.desktop.model.dados.Api;
import com.cysaria.desktop.model.dados.Json;
import com.cysaria.desktop.view.SincronizandoView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/** Atualiza, a pedido, o que a API sabe sobre o trabalho. */
public final class SincronizacaoController {

  private final Sessao sessao;
  private final SincronizandoView view;

  public SincronizacaoController(Sessao sessao, SincronizandoView view) {
    this.sessao = sessao;
    this.view = view;
  }

  /** Traz tudo do servidor e avisa quando acabar (texto = erro ou null). */
  public void sincronizar(Consumer<String> aoTerminar) {
    // The bar runs from 0 to 5, one value per step, and done always sets it to 5.
    view.barra.setValue(0);
    new SwingWorker<String, Object[]>() {
      @Override
      protected String doInBackground() {
        Api api = sessao.api;
        Projeto p = sessao.projeto;
        try {
          etapa(1, "Sua conta...");
          Map<String, Object> usuario = Json.comoObjeto(api.get("/users/me/"));
          etapa(2, "Grupos que você criou...");
          List<Map<String, Object>> grupos = api.todos("/groups/?mine=1");
          etapa(3, "Quem entrou pelo seu convite...");
          List<Map<String, Object>> pessoas = api.todos("/desktop/pessoas/");
          List<Map<String, Object>> convites = api.todos("/desktop/convites/");
          List<Map<String, Object>> feriados = null;
          // Holidays are fetched only while the project has none; otherwise step 4 is skipped and
          // the bar jumps from 3 to 5.
          if (p.feriados.isEmpty()) {
            etapa(4, "Feriados...");
            feriados = Json.objs(api.get("/desktop/feriados/"));
          }
          etapa(5, "Andamento das atividades...");
          List<Map<String, Object>> situacoes = api.todos("/desktop/atividades/");
          final List<Map<String, Object>> feriadosFinal = feriados;
          // The writes run on the UI thread and only after every request has succeeded, so a
          // failed request leaves the session and project as they were.
          SwingUtilities.invokeAndWait(
              () -> {
                sessao.usuario = usuario;
                p.grupos = grupos;
                p.pessoas = pessoas;
                p.convites = convites;
                if (feriadosFinal != null) {
                  feriadosFinal.forEach(
                      f -> p.feriados.put(
                          LocalDate.parse(Json.txt(f, "data")), Json.txt(f, "nome")));
                }
                aplicarResultados(p, situacoes);
                // Fractional seconds are dropped, so the stored timestamp ends at whole seconds.
                p.sincronizadoEm =
                    LocalDateTime.now().withNano(0).toString();
              });
          return null;
        } catch (Api.Erro e) {
          return e.getMessage();
        } catch (Exception e) {
          return "Erro ao sincronizar: " + e;
        }
      }

      private void etapa(int passo, String texto) {
        publish(new Object[] {passo, texto});
      }

      @Override
      protected void process(List<Object[]> partes) {
        // Published steps can arrive in batches; only the latest one matters for the display.
        Object[] ultimo = partes.get(partes.size() - 1);
        view.barra.setValue((int) ultimo[0]);
        view.etapa.setText((String) ultimo[1]);
      }

      @Override
      protected void done() {
        try {
          view.barra.setValue(5);
          // get() returns the text from doInBackground, which is null when everything went well.
          aoTerminar.accept(get());
        } catch (Exception e) {
          aoTerminar.accept(e.getMessage());
        }
      }
    }.execute();
  }

  /** Cola a situação que veio do servidor em cada atividade já enviada, pelo id. */
  public static void aplicarResultados(
      Projeto p, List<Map<String, Object>> situacoes) {
    for (Map<String, Object> r : situacoes) {
      long servidor = Json.num(r, "id");
      for (Projeto.Atividade a : p.atividades) {
        // Every local activity with this server id gets the status, result and closing time; local
        // activities with no match are left untouched.
        if (a.servidor == servidor) {
          a.situacao = Json.txt(r, "status");
          a.resultado = Json.txt(r, "resultado");
          a.encerrada = Json.txt(r, "encerrada_em");
        }
      }
    }
  }
}
