/*
 * Tests moving between screens and the summary of the open project. Every Início button and every
 * View menu item must show its screen. The Início summary, the status bar and the window title
 * must reflect the project's title, counts and saved state.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.fazer;
import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

class NavegacaoTest extends ComServidor {

    @Test
    void botoesDoInicioEMenuExibirMostramCadaTela() throws Exception {
        AppController app = Apoio.entrar(servidor);
        for (String tela : app.inicioView.botoes.keySet()) {
            // Each pass goes back to Início first, so every button is clicked from that screen.
            fazer(app.janela.exibir.get("inicio")::doClick);
            assertTrue(naTela(app.inicioView::isShowing));
            fazer(app.inicioView.botoes.get(tela)::doClick);
            assertEquals(tela, app.janela.atual());
            assertTrue(naTela(app.janela.tela(tela)::isShowing), tela);
        }
        // Accelerator keys follow the menu order starting at 1: inicio is 1, equipe is 2, and so
        // on up to parceria at 7.
        int tecla = KeyEvent.VK_1;
        for (String tela : List.of("inicio", "equipe", "calendario", "recurso", "programa", "resultados", "parceria")) {
            JMenuItem item = app.janela.exibir.get(tela);
            assertEquals(tecla++, item.getAccelerator().getKeyCode());
            fazer(item::doClick);
            assertTrue(naTela(app.janela.tela(tela)::isShowing), tela);
        }
    }

    @Test
    void resumoDoInicioBarraDeStatusETituloDaJanela() throws Exception {
        AppController app = Apoio.entrar(servidor);
        ProgramaTest.prepararProjeto(app);
        fazer(() -> {
            // The title contains <, > and &, so the HTML summary must escape them as entities.
            app.programaView.tituloPrograma.setText("Horta <verão> & pomar");
            app.janela.exibir.get("inicio").doClick();
        });
        assertEquals("<html><b>Horta &lt;verão&gt; &amp; pomar</b> · 1 equipe(s) ativa(s) · 1 período(s) · "
                + "1 recurso(s) · 0 atividade(s)</html>", naTela(app.inicioView.projeto::getText));
        String status = Apoio.status(app);
        // With no file, the status bar and the title say "projeto novo (não salvo)", and a pending
        // change adds "alterações não salvas".
        assertEquals("marina@exemplo.org · projeto novo (não salvo) · alterações não salvas · " + servidor.endereco(), status);
        assertEquals("Cysaria Desktop 1.6.0 — projeto novo (não salvo)", naTela(app.janela::getTitle));
    }
}
