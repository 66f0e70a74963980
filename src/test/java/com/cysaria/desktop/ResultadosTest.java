/*
 * Checks the Results screen against the server's activities. Before signing in, the test adds a
 * copy of the first stored activity under another programme. Only one row may then match the
 * project's title. The test reads the table, the HTML summary and the detail of the selected row,
 * then stops the server to check that a refresh without a connection keeps what was shown.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.esperar;
import static com.cysaria.desktop.Apoio.fazer;
import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;
import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.model.dados.Json;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ResultadosTest extends ComServidor {

    @Test
    void situacoesDoServidorDoProgramaESemConexaoOQueOProjetoGuarda() throws Exception {
        // Copies the first activity and changes its id, programme and status. The single expected
        // row shows the copy is left out.
        Map<String, Object> outra = new LinkedHashMap<>(servidor.atividades.get(0));
        outra.putAll(Json.mapa("id", 2L, "programa", "Outro programa", "status", "executando"));
        servidor.atividades.add(outra);
        AppController app = Apoio.entrar(servidor);
        fazer(() -> {
            Projeto.Atividade a = new Projeto.Atividade();
            a.id = "AT001";
            a.titulo = "Preparar os canteiros";
            // servidor = 1 links this local activity to the server's activity with id 1, whose
            // status then reaches the project, as the check on situacao shows.
            a.servidor = 1;
            app.sessao.projeto.atividades.add(a);
            app.sessao.projeto.titulo = "Horta de verão";
            app.ir("resultados");
        });
        // Waits for the refresh button to be enabled again and for the single row, both of which
        // follow the server call.
        esperar("as atividades do programa", () -> app.resultadosView.atualizar.isEnabled()
                && app.resultadosView.modelo.getRowCount() == 1);
        assertEquals("AT001", naTela(() -> app.resultadosView.modelo.getValueAt(0, 0)));
        assertEquals("02/11/2026 a 06/11/2026", naTela(() -> app.resultadosView.modelo.getValueAt(0, 3)));
        assertEquals("1 atividade(s): 0 em andamento, 1 finalizada(s) e 0 cancelada(s).",
                naTela(() -> app.resultadosView.resumo.getText().replaceAll("</?html>", "")));
        fazer(() -> app.resultadosView.tabela.setRowSelectionInterval(0, 0));
        String detalhe = naTela(app.resultadosView.detalhe::getText);
        assertTrue(detalhe.contains("Situação: Finalizada\nQuando: 06/11/2026\nO que registrou: Doze canteiros prontos."), detalhe);
        assertEquals("finalizada", app.sessao.projeto.atividades.get(0).situacao);

        // With the server stopped, the refresh only shows "Sem conexão". The row, with status in
        // column 4 and result in column 6, stays as before.
        servidor.parar();
        fazer(app.resultadosView.atualizar::doClick);
        esperar("o aviso de sem conexão", () -> app.resultadosView.resumo.getText().contains("Sem conexão"));
        assertEquals(1, naTela(app.resultadosView.modelo::getRowCount));
        assertEquals("Finalizada", naTela(() -> app.resultadosView.modelo.getValueAt(0, 4)));
        assertEquals("Doze canteiros prontos.", naTela(() -> app.resultadosView.modelo.getValueAt(0, 6)));
    }
}
