/*
 * Checks the XIA dialog with the server's assistant on and off. The start screen's button, the
 * dialog's send button and its unavailability notice all follow what the server reports.
 * quantidade gives the dialog's message count, which shows whether a question and its reply were
 * added.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.esperar;
import static com.cysaria.desktop.Apoio.fazer;
import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;

import org.junit.jupiter.api.Test;

class XiaTest extends ComServidor {

    @Test
    void perguntaERespostaPeloBotaoDoInicio() throws Exception {
        AppController app = Apoio.entrar(servidor);
        esperar("o botão da XIA ligado", app.inicioView.xia::isEnabled);
        fazer(app.inicioView.xia::doClick);
        assertTrue(naTela(() -> app.xia.dialogo().isShowing()));
        fazer(() -> {
            app.xia.view.pergunta.setText("Como crio um período?");
            app.xia.view.enviar.doClick();
        });
        // The server's reply quotes the last user question, so finding the question in
        // ultimaResposta shows the full round trip.
        esperar("a resposta", () -> app.xia.ultimaResposta.contains("Como crio um período?"));
        // Four messages after one question and its answer. With XIA off, the other test expects
        // two after perguntar, so that call adds nothing.
        assertEquals(4, naTela(app.xia.view::quantidade));
        assertTrue(naTela(app.xia.view.enviar::isEnabled));
    }

    @Test
    void xiaIndisponivelDesligaOBotaoEOEnvio() throws Exception {
        servidor.xiaDisponivel = false;
        AppController app = Apoio.entrar(servidor);
        esperar("o botão da XIA desligado", () -> !app.inicioView.xia.isEnabled());
        fazer(app.janela.xia::doClick);
        assertTrue(naTela(() -> app.xia.dialogo().isShowing()));
        assertFalse(naTela(app.xia.view.enviar::isEnabled));
        assertTrue(naTela(app.xia.view.indisponivel::getText).contains("indisponível"));
        fazer(() -> {
            app.xia.view.pergunta.setText("Oi?");
            // perguntar is called directly because the send button is disabled.
            app.xia.perguntar();
        });
        assertEquals(2, naTela(app.xia.view::quantidade));

        servidor.xiaDisponivel = true;
        // Returning to the start screen checks availability again, and both buttons come back on.
        fazer(() -> app.ir("inicio"));
        esperar("o botão da XIA ligado de novo", app.inicioView.xia::isEnabled);
        assertTrue(naTela(app.xia.view.enviar::isEnabled));
    }
}
