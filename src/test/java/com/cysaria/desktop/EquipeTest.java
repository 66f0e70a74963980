/*
 * Tests the team screen with the stub server's data. Ticking groups in the table updates the
 * project's active teams, and the invite tab lists who joined. Asking for an invite sends a code
 * to the server and shows the new request at the top.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.esperar;
import static com.cysaria.desktop.Apoio.fazer;
import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;

import java.util.List;

import org.junit.jupiter.api.Test;

class EquipeTest extends ComServidor {

    @Test
    void ativarEquipesEVerQuemEntrouPeloConvite() throws Exception {
        AppController app = Apoio.entrar(servidor);
        fazer(() -> app.ir("equipe"));
        assertEquals(3, naTela(app.equipeView.grupos::getRowCount));
        assertEquals("Campinas/SP", naTela(() -> app.equipeView.grupos.getValueAt(0, 3)));

        // Ticking the second row and then the first stores the ids in ticking order, 12 then 11,
        // so equipesAtivas keeps insertion order; unticking removes only that id.
        fazer(() -> app.equipeView.grupos.setValueAt(true, 1, 0));
        fazer(() -> app.equipeView.grupos.setValueAt(true, 0, 0));
        assertEquals(List.of(12L, 11L), List.copyOf(app.sessao.projeto.equipesAtivas));
        assertTrue(app.sessao.alterado);
        fazer(() -> app.equipeView.grupos.setValueAt(false, 1, 0));
        assertEquals(List.of(11L), List.copyOf(app.sessao.projeto.equipesAtivas));

        // The tab title carries the count of people who joined through an invite.
        assertEquals("Inscritos pelo convite (3)", naTela(() -> app.equipeView.abas.getTitleAt(1)));
        assertEquals("Horta Comunitária, Pomar do Bairro", naTela(() -> app.equipeView.inscritos.getValueAt(1, 3)));
        // The joining date is shown in dd/MM/yyyy form.
        assertEquals("15/04/2026", naTela(() -> app.equipeView.inscritos.getValueAt(1, 4)));
        assertTrue(naTela(() -> app.equipeView.inscritos.getValueAt(2, 3).toString().startsWith("Nenhuma")));
    }

    @Test
    void pedirConviteEnviaEMostraNoTopoECodigoCurtoERecusado() throws Exception {
        AppController app = Apoio.entrar(servidor);
        fazer(() -> app.ir("equipe"));
        fazer(() -> {
            // The code is trimmed before the length check: " ab1 " leaves three characters, below
            // the minimum of four, so nothing reaches the server, which still holds its two
            // invites.
            app.equipeView.codigo.setText(" ab1 ");
            app.equipeView.pedir.doClick();
        });
        assertTrue(naTela(app.equipeView.avisoConvite::getText).contains("pelo menos 4"));
        assertEquals(2, servidor.convites.size());

        fazer(() -> {
            app.equipeView.codigo.setText("FAZENDA BOA VISTA");
            app.equipeView.pedir.doClick();
        });
        esperar("o pedido enviado", () -> app.equipeView.avisoConvite.getText().contains("Pedido enviado!"));
        assertEquals(3, servidor.convites.size());
        assertEquals(3, naTela(app.equipeView.convites::getRowCount));
        // The new request appears first, marked Pendente, and the code field is cleared once the
        // request is sent.
        assertEquals("FAZENDA BOA VISTA", naTela(() -> app.equipeView.convites.getValueAt(0, 0)));
        assertEquals("Pendente", naTela(() -> app.equipeView.convites.getValueAt(0, 1)));
        assertEquals("", naTela(app.equipeView.codigo::getText));
        assertFalse(naTela(app.equipeView.avisoConvite::getText).contains("color"));
    }
}
