/*
 * Checks start-up without a server. The window opens on the login screen with the View menu
 * disabled, and App.site takes the address from --site first, then from the cysaria.site property,
 * then from a default.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AppTest {

    @AfterEach
    void fechar() {
        // The property is global to the JVM, so clearing it keeps it out of the next test's
        // App.site call.
        System.clearProperty("cysaria.site");
        Apoio.fecharJanelas();
    }

    @Test
    void abreAJanelaNoLoginComOSiteNaBarraDeStatus() {
        AppController app = Apoio.abrir(App.site(new String[]{"--site", "http://servidor.exemplo:8000/"}));
        assertTrue(naTela(app.janela::isShowing));
        assertEquals("login", app.janela.atual());
        assertTrue(naTela(app.loginView::isShowing));
        assertFalse(naTela(app.janela.menuExibir::isEnabled));
        String status = Apoio.status(app);
        // The trailing slash given in the argument is gone from the status bar text.
        assertEquals("Cysaria Desktop " + App.VERSAO + " · http://servidor.exemplo:8000", status);
    }

    @Test
    void oSiteVemDoArgumentoDepoisDaPropriedadeDepoisDoPadrao() {
        System.setProperty("cysaria.site", "http://propriedade.exemplo");
        assertEquals("http://argumento.exemplo",
                App.site(new String[]{"--outro", "x", "--site", "http://argumento.exemplo"}));
        // A --site with no value after it falls through to the property.
        assertEquals("http://propriedade.exemplo", App.site(new String[]{"--site"}));
        System.setProperty("cysaria.site", "  ");
        // A blank property counts as unset, so the default wins.
        assertEquals("https://site.example", App.site(new String[0]));
    }
}
