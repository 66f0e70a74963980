/*
 * Tests .mee project files, which are zip archives holding a projeto.json and a PDF plan, against
 * a fresh stub server. One test takes a project through Save, Save As and Open, then opens a file
 * that holds only a title. The other checks that a file that is not a project is refused, and that
 * New asks before it drops unsaved changes.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.fazer;
import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;
import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.model.dados.Json;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArquivoTest extends ComServidor {

    @TempDir
    Path pasta;

    /**
     * Names come back in stored order, so the assertion also checks that projeto.json comes first.
     */
    static List<String> entradas(Path mee) throws Exception {
        List<String> nomes = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(mee))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) nomes.add(e.getName());
        }
        return nomes;
    }

    @Test
    void salvarSalvarComoEAbrirDeVolta() throws Exception {
        AppController app = Apoio.entrar(servidor);
        // Saves go to the per-test temporary folder, so the test knows where to find the file.
        app.pastaAutomatica = pasta;
        ProgramaTest.prepararProjeto(app);
        String antes = Json.escrever(app.sessao.projeto.json());
        fazer(app.janela.salvar::doClick);
        Path mee = pasta.resolve("horta-de-verão.mee");
        assertEquals(List.of("projeto.json", "plano-projeto.pdf"), entradas(mee));
        // Saving clears the unsaved flag and records the path, which the window title then shows.
        assertTrue(!app.sessao.alterado && mee.equals(app.sessao.arquivo));
        assertEquals("Cysaria Desktop 1.6.0 — horta-de-verão.mee", naTela(app.janela::getTitle));

        fazer(() -> {
            app.programaView.tituloPrograma.setText("Horta & Pomar");
            app.janela.salvarComo.doClick();
        });
        // "Horta & Pomar" becomes horta--pomar: it is lower-cased, each space becomes a hyphen and
        // the ampersand is dropped, which leaves two hyphens in a row.
        assertEquals(pasta.resolve("horta--pomar.mee"), app.sessao.arquivo);

        // Comparing the serialized JSON catches any field lost or changed by the round trip;
        // opening also returns to Início.
        assertTrue(naTela(() -> app.abrir(mee)));
        assertEquals(antes, Json.escrever(app.sessao.projeto.json()));
        assertEquals("inicio", app.janela.atual());

        // Um arquivo sem a parte da conta mantém grupos, pessoas e feriados da sessão.
        Path sóTitulo = pasta.resolve("so-titulo.mee");
        // The archive holds only projeto.json with a title: no groups, people, holidays or
        // periods.
        try (OutputStream os = Files.newOutputStream(sóTitulo); ZipOutputStream zip = new ZipOutputStream(os)) {
            zip.putNextEntry(new ZipEntry("projeto.json"));
            zip.write("{\"formato\": 1, \"programa\": {\"titulo\": \"Só título\"}}".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(naTela(() -> app.abrir(sóTitulo)));
        Projeto p = app.sessao.projeto;
        assertEquals("Só título", p.titulo);
        // These counts are kept from the session, not read from the file, while periods do come
        // from the file and so are empty.
        assertEquals(3, p.grupos.size());
        assertEquals(3, p.pessoas.size());
        assertEquals(4, p.feriados.size());
        assertTrue(p.periodos.isEmpty());
    }

    @Test
    void arquivoQueNaoEProjetoDaErroENovoProjetoPerguntaEMantemAConta() throws Exception {
        AppController app = Apoio.entrar(servidor);
        ProgramaTest.prepararProjeto(app);
        Projeto aberto = app.sessao.projeto;
        Path texto = pasta.resolve("notas.mee");
        Files.writeString(texto, "não é um projeto");
        // The call uses invokeLater because the error dialog is modal and would block naTela until
        // it was answered.
        javax.swing.SwingUtilities.invokeLater(() -> app.abrir(texto));
        assertEquals("Não foi possível abrir: Este arquivo não é um projeto do Cysaria (falta o projeto.json).",
                Apoio.mensagem());
        Apoio.responder("OptionPane.okButtonText");
        assertSame(aberto, app.sessao.projeto);

        Apoio.clicarDepois(app.janela.novo);
        assertEquals("Há alterações não salvas no projeto. Salvar antes?", Apoio.mensagem());
        // Cancel aborts New and leaves the same project object in place.
        Apoio.responder("OptionPane.cancelButtonText");
        assertSame(aberto, app.sessao.projeto);

        Apoio.clicarDepois(app.janela.novo);
        // No discards the changes: the blank project reuses the very same group, people and invite
        // lists, has equal holidays, no file and no pending changes.
        Apoio.responder("OptionPane.noButtonText");
        Projeto novo = app.sessao.projeto;
        assertTrue(novo != aberto && novo.titulo.isEmpty() && novo.periodos.isEmpty() && novo.recursos.isEmpty()
                && novo.equipesAtivas.isEmpty());
        assertSame(aberto.grupos, novo.grupos);
        assertSame(aberto.pessoas, novo.pessoas);
        assertSame(aberto.convites, novo.convites);
        assertEquals(aberto.feriados, novo.feriados);
        assertNull(app.sessao.arquivo);
        assertTrue(!app.sessao.alterado);
    }
}
