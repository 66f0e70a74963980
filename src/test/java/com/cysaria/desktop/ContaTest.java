/*
 * Covers signing out and closing the window while the project has unsaved changes. Both actions
 * ask whether to save first, and Cancel leaves everything as it was. No on Sair da conta signs out
 * and resets the login screen.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.fazer;
import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;

import org.junit.jupiter.api.Test;

class ContaTest extends ComServidor {

    @Test
    void sairDaContaPerguntaEVoltaAoLoginZerado() throws Exception {
        AppController app = Apoio.entrar(servidor);
        fazer(() -> app.ir("recurso"));
        // mudou marks the project as changed, which is what makes both actions ask before going
        // on.
        app.sessao.mudou();
        Apoio.clicarDepois(app.janela.sairConta);
        assertEquals("Há alterações não salvas no projeto. Salvar antes?", Apoio.mensagem());
        Apoio.responder("OptionPane.cancelButtonText");
        assertEquals("recurso", app.janela.atual());

        Apoio.clicarDepois(app.janela.sairConta);
        Apoio.responder("OptionPane.noButtonText");
        assertEquals("login", app.janela.atual());
        assertTrue(naTela(app.loginView::isShowing));
        // The code and status labels reset to a single space, not to empty text.
        assertEquals(" ", naTela(app.loginView.codigo::getText));
        assertEquals(" ", naTela(app.loginView.situacao::getText));
        assertTrue(naTela(app.loginView.entrar::isEnabled));
        assertFalse(naTela(app.loginView.abrirDeNovo::isVisible));
        assertFalse(naTela(app.janela.menuExibir::isEnabled));
        // Signing out also clears the API login and the user, and the status bar must no longer
        // show the account's email.
        assertFalse(app.sessao.api.logado());
        assertTrue(app.sessao.usuario.isEmpty());
        String status = Apoio.status(app);
        assertFalse(status.contains("marina@exemplo.org"), status);
    }

    @Test
    void fecharComAlteracoesPergunta() throws Exception {
        AppController app = Apoio.entrar(servidor);
        app.sessao.mudou();
        Apoio.clicarDepois(app.janela.fechar);
        assertEquals("Há alterações não salvas no projeto. Salvar antes?", Apoio.mensagem());
        Apoio.responder("OptionPane.cancelButtonText");
        assertTrue(naTela(app.janela::isDisplayable));
    }
}
