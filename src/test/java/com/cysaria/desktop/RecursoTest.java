/*
 * Checks the resource screen by filling its fields and clicking its buttons. adicionar sets name,
 * quantity, group and unit and clicks add; ProgramaTest also uses it. The test adds valid and
 * invalid resources, filters the table by group and removes resources, reading the project's list
 * and the table model directly after each step.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.fazer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;
import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.view.RecursoView;

import org.junit.jupiter.api.Test;

class RecursoTest extends ComServidor {

    static void adicionar(RecursoView v, String nome, String quantidade, String grupo, String unidade) {
        v.nome.setText(nome);
        v.quantidade.setText(quantidade);
        v.grupo.setSelectedItem(grupo);
        v.unidade.setSelectedItem(unidade);
        v.adicionar.doClick();
    }

    @Test
    void adicionarFiltrarERemoverRecursos() throws Exception {
        AppController app = Apoio.entrar(servidor);
        RecursoView v = app.recursoView;
        Projeto p = app.sessao.projeto;
        fazer(() -> {
            app.ir("recurso");
            // The quantity uses a decimal comma: "1,5" is accepted and shown back as "1,5 dias" in
            // the notice and the table.
            adicionar(v, "Trator", "1,5", "Máquinas", "dias");
            assertEquals("Recurso RC001 cadastrado: Trator (1,5 dias).", v.aviso.getText());
            adicionar(v, "Adubo", "3", "Insumos", "kg");
            // A zero quantity and a blank name are both rejected with a warning, so the project
            // keeps only Trator and Adubo.
            adicionar(v, "Sementes", "0", "Insumos", "kg");
            assertTrue(v.aviso.getText().contains("quantidade maior que zero"));
            adicionar(v, " ", "2", "Insumos", "kg");
            assertTrue(v.aviso.getText().contains("Escreva o recurso"));
            assertEquals(2, p.recursos.size());
            assertEquals("RC002 · Adubo (3 kg)", p.recursos.get(1).toString());

            v.filtro.setSelectedItem("Insumos");
            assertEquals(1, v.modelo.getRowCount());
            assertEquals("RC002", v.modelo.getValueAt(0, 0));
            // Index 0 of the filter brings back both rows, the RC002-only view above being the
            // Insumos filter.
            v.filtro.setSelectedIndex(0);
            assertEquals(2, v.modelo.getRowCount());
            assertEquals("1,5 dias", v.modelo.getValueAt(0, 3));

            // An activity that lists RC001 blocks its removal, and the warning names the resource.
            Projeto.Atividade a = new Projeto.Atividade();
            a.recursos.add("RC001");
            p.atividades.add(a);
            v.tabela.setRowSelectionInterval(0, 0);
            v.remover.doClick();
            assertEquals("O recurso RC001 está numa atividade do Programa: tire de lá antes.", v.aviso.getText());
            // With the filter on Insumos the only row is RC002, so this removal deletes Adubo.
            v.filtro.setSelectedItem("Insumos");
            v.tabela.setRowSelectionInterval(0, 0);
            v.remover.doClick();
            assertEquals(1, p.recursos.size());
            assertEquals("RC001", p.recursos.get(0).id);
            // The new resource gets RC002 again: the next id follows the highest one left, RC001,
            // not the number of resources ever created.
            adicionar(v, "Calcário", "2", "Insumos", "sacas");
            assertEquals("RC002", p.recursos.get(1).id);
        });
    }
}
