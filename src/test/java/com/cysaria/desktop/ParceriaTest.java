/*
 * Drives the partnership screen of a signed-in app through its Swing controls. The first test
 * checks the invitation text, its copy to the system clipboard and the group-search notice. The
 * second publishes a machine request and checks what reaches the server's list of helps. Each test
 * signs in with Apoio.entrar, acts on the controls inside fazer and reads them back with naTela;
 * it uses esperar where the result depends on the server's reply.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.esperar;
import static com.cysaria.desktop.Apoio.fazer;
import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;
import com.cysaria.desktop.model.dados.Json;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ParceriaTest extends ComServidor {

    @Test
    void conviteComOCodigoAprovadoCopiadoEProcurarGrupos() throws Exception {
        AppController app = Apoio.entrar(servidor);
        fazer(() -> {
            app.sessao.projeto.titulo = "Horta de verão";
            app.ir("parceria");
            // Copy is clicked right after the title is set, so the invitation checked below must
            // already carry the new programme title.
            app.parceriaView.copiar.doClick();
        });
        String convite = naTela(app.parceriaView.convite::getText);
        // The whole invitation is the failure message, so a mismatch shows the text that was
        // actually produced.
        assertTrue(convite.contains("do programa \"Horta de verão\"") && convite.contains("escreva: HORTA2026\n"), convite);
        // Reading the system clipboard needs a real AWT toolkit; in a headless JVM
        // getSystemClipboard throws HeadlessException.
        assertEquals(convite, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        assertTrue(naTela(app.parceriaView.avisoConvite::getText).startsWith("Mensagem copiada!"));

        // Sem navegador nesta máquina, Procurar grupos mostra o endereço.
        fazer(app.parceriaView.buscarGrupos::doClick);
        // The expected notice is built from the running server's base address, so it does not
        // depend on which port the server got.
        assertEquals("Abra no navegador: " + servidor.endereco() + "/buscar?tema=gente",
                naTela(app.parceriaView.avisoConvite::getText));
    }

    @Test
    void pedidoDeMaquinaPublicadoComACidadeDaConta() throws Exception {
        AppController app = Apoio.entrar(servidor);
        fazer(() -> {
            app.ir("parceria");
            // The first click has the machine field empty, so it only produces a warning.
            app.parceriaView.publicar.doClick();
        });
        assertTrue(naTela(app.parceriaView.avisoPedido::getText).contains("Escreva a máquina"));

        fazer(() -> {
            app.parceriaView.maquina.setText("Trator com grade");
            app.parceriaView.quando.setText("em maio");
            app.parceriaView.publicar.doClick();
        });
        // Polled rather than read at once, because the confirmation depends on the server's
        // answer.
        esperar("a confirmação", () -> app.parceriaView.avisoPedido.getText().contains("Pedido publicado"));
        assertTrue(naTela(app.parceriaView.avisoPedido::getText).contains("(Campinas/SP, por 30 dias)"));
        // The server stores each accepted help with id equal to the list size plus one, so this
        // first request gets id 1. City and state come from the account, not from the form.
        Map<String, Object> ajuda = servidor.ajudas.get(0);
        assertEquals(Json.mapa("kind", "request", "title", "Máquina emprestada: Trator com grade",
                "text", "Preciso de Trator com grade emprestado(a) em maio.\n\nPedido feito pelo Cysaria Desktop.",
                "keywords", List.of("maquinario"), "city", "Campinas", "state", "SP", "id", 1L), ajuda);
        // The controller keeps the id the server returned for the last request.
        assertEquals(1L, app.parceria.ultimoPedido);

        // Without the account's state the request is incomplete. The warning appears, and the
        // server's list still holds only the first request.
        app.sessao.usuario.remove("state");
        fazer(app.parceriaView.publicar::doClick);
        assertTrue(naTela(app.parceriaView.avisoPedido::getText).contains("Complete o município e a UF"));
        assertEquals(1, servidor.ajudas.size());
    }
}
