/*
 * Checks the Help menu in the real window: About must name the version and the server, and How to
 * use, with no browser available, shows the manual's address instead.
 */
package com.cysaria.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AjudaTest {

    @AfterEach
    void fechar() {
        Apoio.fecharJanelas();
    }

    @Test
    void sobreEComoUsar() {
        AppController app = Apoio.abrir("http://servidor.exemplo");
        // clicarDepois queues the click, because the modal dialog would block a synchronous click
        // until it was answered.
        Apoio.clicarDepois(app.janela.sobre);
        String sobre = Apoio.mensagem();
        assertTrue(sobre.contains("Versão 1.6.0") && sobre.contains("Servidor: http://servidor.exemplo"), sobre);
        Apoio.responder("OptionPane.okButtonText");

        // Sem navegador nesta máquina, Como usar mostra o endereço do manual.
        Apoio.clicarDepois(app.janela.manual);
        assertEquals("Abra no navegador: http://servidor.exemplo/como-funciona#desktop", Apoio.mensagem());
        Apoio.responder("OptionPane.okButtonText");
    }
}
