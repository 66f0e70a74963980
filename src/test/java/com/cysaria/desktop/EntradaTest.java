/*
 * Tests login through the browser flow against the stub server. A successful authorization lands
 * on Início with the account's name. An expired code or an unreachable server returns to an
 * enabled Entrar button. A refused access token is renewed and the request is repeated.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.esperar;
import static com.cysaria.desktop.Apoio.fazer;
import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;

import org.junit.jupiter.api.Test;

class EntradaTest extends ComServidor {

    @Test
    void entrarPeloNavegadorTerminaNoInicioComOsDadosDaConta() throws Exception {
        AppController app = Apoio.entrar(servidor);
        assertEquals("Autorizado!", naTela(app.loginView.situacao::getText));
        assertEquals("Olá, Marina!", naTela(app.inicioView.ola::getText));
        assertTrue(naTela(app.janela.menuExibir::isEnabled));
        String status = Apoio.status(app);
        assertTrue(status.startsWith("marina@exemplo.org · projeto novo (não salvo)"), status);
    }

    @Test
    void codigoVencidoEServidorForaDoArVoltamAoEntrar() throws Exception {
        // A one-second validity lets the code expire before anyone authorizes it.
        servidor.validadeS = 1;
        AppController app = Apoio.abrir(servidor.endereco());
        fazer(app.loginView.entrar::doClick);
        esperar("o aviso de código vencido",
                () -> "O código venceu. Toque em Entrar de novo.".equals(app.loginView.situacao.getText()));
        assertTrue(naTela(app.loginView.entrar::isEnabled));

        // Stopping the stub makes the next Entrar fail to connect; the button must be enabled
        // again after each failure.
        servidor.parar();
        fazer(app.loginView.entrar::doClick);
        esperar("o aviso de sem conexão", () -> app.loginView.situacao.getText().startsWith("Sem conexão com o Cysaria"));
        assertTrue(naTela(app.loginView.entrar::isEnabled));
        assertEquals("login", app.janela.atual());
    }

    @Test
    void acessoRecusadoERenovadoComORefreshERepetido() throws Exception {
        AppController app = Apoio.entrar(servidor);
        // Emptying the stub's list of issued access tokens makes the current token unknown, so the
        // sync must renew it before the changed first name can appear.
        servidor.acessos.clear();
        servidor.conta.put("first_name", "Mariana");
        fazer(app.janela.sincronizar::doClick);
        esperar("o Início de novo", () -> "Olá, Mariana!".equals(app.inicioView.ola.getText()));
        // Só o access novo, emitido pela renovação, vale agora.
        assertEquals(1, servidor.acessos.size());
    }
}
