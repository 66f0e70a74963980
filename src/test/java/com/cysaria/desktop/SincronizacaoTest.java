/*
 * Checks synchronization from the menu and from the Team screen. After each, the project holds the
 * server's changed groups or people, and the window returns to the screen it was on. The second
 * test stops the server and checks the warning dialog and the return to the Recurso screen. It
 * also checks that the project's group list is still the same object.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.esperar;
import static com.cysaria.desktop.Apoio.fazer;
import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;
import com.cysaria.desktop.model.dados.Json;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class SincronizacaoTest extends ComServidor {

    @Test
    void sincronizarDoMenuEDaEquipeTrazOsDadosEVoltaATela() throws Exception {
        AppController app = Apoio.entrar(servidor);
        assertEquals(3, app.sessao.projeto.grupos.size());
        assertEquals(2, app.sessao.projeto.convites.size());
        assertEquals("Natal", app.sessao.projeto.feriados.get(LocalDate.of(2026, 12, 25)));

        // A fourth group added on the server, so the wait below can tell that the data was
        // reloaded.
        servidor.grupos.add(Json.mapa("id", 14L, "name", "Sementeira", "members_count", 2L));
        fazer(() -> app.ir("calendario"));
        fazer(app.janela.sincronizar::doClick);
        esperar("a volta ao Calendário", () -> "calendario".equals(app.janela.atual())
                && app.sessao.projeto.grupos.size() == 4);

        // Removes the person at index 2 of the server's list, leaving two.
        servidor.pessoas.remove(2);
        fazer(() -> app.ir("equipe"));
        fazer(app.equipeView.atualizar::doClick);
        esperar("a volta à Equipe", () -> "equipe".equals(app.janela.atual())
                && app.sessao.projeto.pessoas.size() == 2);
        assertEquals(2, naTela(app.equipeView.inscritos::getRowCount));
    }

    @Test
    void servidorForaDoArAvisaEDeixaOProjetoComoEstava() throws Exception {
        AppController app = Apoio.entrar(servidor);
        // Keeps the list itself, so the identity check below shows a failed sync did not replace
        // it.
        var grupos = app.sessao.projeto.grupos;
        servidor.parar();
        fazer(() -> app.ir("recurso"));
        // Apoio.clicarDepois, mensagem and responder deal with the message dialog: the click, then
        // its text, then pressing the button named by the UIManager key OptionPane.okButtonText.
        Apoio.clicarDepois(app.janela.sincronizar);
        String aviso = Apoio.mensagem();
        assertTrue(aviso.startsWith("Não deu para sincronizar tudo: Sem conexão com o Cysaria"), aviso);
        Apoio.responder("OptionPane.okButtonText");
        esperar("a volta ao Recurso", () -> "recurso".equals(app.janela.atual()));
        assertTrue(grupos == app.sessao.projeto.grupos);
        assertEquals("Olá, Marina!", naTela(app.inicioView.ola::getText));
    }
}
