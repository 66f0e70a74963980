/*
 * Exercises the Programa screen end to end. prepararProjeto uses the team, calendar and resource
 * screens to build a project with one active team, a three-day period named COLHEITA and one
 * resource; RelatorioTest reuses it. The tests then draw on the map with mouse events sent
 * straight to the component, attach a photo with foto and send the activity. The first test
 * follows a successful send into the server's received activities and images, and back into the
 * project, table and cleared form. The second covers a blank title, a refusal by the server and
 * the two clearing buttons.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.esperar;
import static com.cysaria.desktop.Apoio.fazer;
import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;
import com.cysaria.desktop.model.Local;
import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.model.dados.Json;
import com.cysaria.desktop.view.Mapa;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProgramaTest extends ComServidor {

    /** Um gesto do mouse sobre o mapa, como o usuário faz. */
    static void mouse(Mapa mapa, int tipo, int x, int y) {
        // dispatchEvent delivers the event to the map's listeners at once, on the calling thread.
        // Only drags carry BUTTON1_DOWN_MASK, the modifier a real left-button drag has; every
        // event reports BUTTON1 and one click.
        mapa.dispatchEvent(new MouseEvent(mapa, tipo, System.currentTimeMillis(),
                tipo == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** A foto da atividade, como depois de escolhida no seletor. */
    static void foto(AppController app, BufferedImage imagem) {
        try {
            // imagem declares IOException. This helper rethrows it unchecked, so callers such as
            // the lambdas passed to fazer need no try block.
            app.programa.imagem(imagem);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Equipe ativa, um período de 3 dias e um recurso, pelas telas. */
    static void prepararProjeto(AppController app) {
        fazer(() -> {
            app.ir("equipe");
            // Ticks the first cell of the first group row. This is the active team whose people
            // later fill the person list on the Programa screen.
            app.equipeView.grupos.setValueAt(true, 0, 0);
            app.ir("calendario");
            // The namer ignores the suggested name and answers COLHEITA, the name later expected
            // in the activity description and in the report.
            app.calendario.nomeador(sugerido -> "COLHEITA");
            // Choosing 21, 22 and 23 December 2026 gives the period whose bounds reach the server
            // as inicio 2026-12-21 and fim 2026-12-23.
            for (int dia : new int[]{21, 22, 23}) app.calendarioView.mes.clicar(LocalDate.of(2026, 12, dia));
            app.calendario.criarPeriodo();
            app.ir("recurso");
            // The project's first resource becomes RC001, a tractor with quantity 2 in days.
            RecursoTest.adicionar(app.recursoView, "Trator", "2", "Máquinas", "dias");
            app.ir("programa");
            app.programaView.tituloPrograma.setText("Horta de verão");
        });
    }

    @Test
    void novaAtividadeVaiAoServidorComFotoELocalEApareceNaTabela() throws Exception {
        AppController app = Apoio.entrar(servidor);
        prepararProjeto(app);
        Mapa mapa = app.programaView.mapa;
        fazer(() -> {
            assertEquals("Horta de verão", app.sessao.projeto.titulo);
            // The person list has two entries, and index 1 is chosen below; the assertions on
            // pessoa_nome and grupo show which entry that is.
            assertEquals(2, app.programaView.pessoa.getItemCount());
            app.programaView.pessoa.setSelectedIndex(1);
            app.programaView.listaRecursos.setSelectedIndex(0);
            app.programaView.titulo.setText("Colher tomates");
            app.programaView.descricao.setText("Colher os maduros.");
            // The callback answers "nota " plus the text it is given. A point therefore gets "nota
            // do ponto 1" and a circle "nota do círculo", as checked on the received location.
            mapa.anotacao(tipo -> "nota " + tipo);
            app.programaView.ponto.doClick();
            // Press and release at the same pixel, with no movement between them, place a point.
            mouse(mapa, MouseEvent.MOUSE_PRESSED, 100, 100);
            mouse(mapa, MouseEvent.MOUSE_RELEASED, 100, 100);
            app.programaView.circulo.doClick();
            // Pressing at (200,150) and dragging 30 pixels right draws the circle. Its third
            // value, checked below to exceed 1, comes from this drag.
            mouse(mapa, MouseEvent.MOUSE_PRESSED, 200, 150);
            mouse(mapa, MouseEvent.MOUSE_DRAGGED, 230, 150);
            mouse(mapa, MouseEvent.MOUSE_RELEASED, 230, 150);
        });
        fazer(() -> {
            // A 2000 by 1000 RGB image. The bytes the server stores begin with FF D8, the JPEG
            // start-of-image marker, so the photo is sent as JPEG.
            foto(app, new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB));
            app.programaView.enviar.doClick();
        });
        // The notice is awaited because it appears only after the server has answered the upload.
        esperar("a atividade enviada", () -> app.programaView.aviso.getText().contains("Atividade AT001 enviada!"));

        // The server appends each accepted activity, so the last entry is the one just posted.
        Map<String, Object> recebida = servidor.atividades.get(servidor.atividades.size() - 1);
        // The server's id is the largest id it loaded plus one for each activity it receives.
        long id = Json.num(recebida, "id");
        assertEquals("Colher tomates", recebida.get("titulo"));
        assertEquals("Horta de verão", recebida.get("programa"));
        assertEquals("Ana Souza", recebida.get("pessoa_nome"));
        assertEquals(11L, recebida.get("grupo"));
        assertEquals("2026-12-21", recebida.get("inicio"));
        assertEquals("2026-12-23", recebida.get("fim"));
        // The description sent is the user's text, then the period line with its dates and 3 days,
        // then the resource list with the resource's id, name and quantity.
        assertTrue(Json.txt(recebida, "descricao").startsWith("Colher os maduros.\n\nPeríodo: COLHEITA (21/12/2026 a 23/12/2026, 3 dias)\nRecursos:\n- RC001 · Trator (2 dias)"));
        Local local = Local.de(Json.obj(recebida, "local"));
        assertEquals("nota do ponto 1", local.nota(0));
        assertEquals("nota do círculo", local.notaCirculo);
        assertTrue(local.circulo[2] > 1);
        byte[] foto = servidor.imagens.get(id);
        // & 0xFF turns the signed byte into 0..255 before it is compared with the hex value.
        assertEquals(0xFF, foto[0] & 0xFF);
        assertEquals(0xD8, foto[1] & 0xFF);

        // After a success the project holds the activity with the server's id, planning status and
        // resource ids, and the title field and the map are emptied.
        Projeto.Atividade a = app.sessao.projeto.atividades.get(0);
        assertEquals(id, a.servidor);
        assertEquals("planejamento", a.situacao);
        assertEquals(java.util.List.of("RC001"), a.recursos);
        assertEquals("Planejamento", naTela(() -> app.programaView.modelo.getValueAt(0, 5)));
        assertEquals("", naTela(app.programaView.titulo::getText));
        assertTrue(naTela(() -> mapa.local().vazio()));
    }

    @Test
    void semTituloOuRecusadaNadaFicaENovaAtividadeLimpaOFormulario() throws Exception {
        AppController app = Apoio.entrar(servidor);
        prepararProjeto(app);
        Mapa mapa = app.programaView.mapa;
        // Counts the server's activities first, so the checks below can show that nothing new
        // arrived.
        int antes = servidor.atividades.size();
        fazer(() -> {
            mapa.anotacao(tipo -> "área " + tipo);
            app.programaView.quadrado.doClick();
            // The drag goes left in x and down on screen. The check on retangulo shows the stored
            // corners are ordered anyway, first value below its pair.
            mouse(mapa, MouseEvent.MOUSE_PRESSED, 120, 80);
            mouse(mapa, MouseEvent.MOUSE_DRAGGED, 60, 140);
            mouse(mapa, MouseEvent.MOUSE_RELEASED, 60, 140);
            Local local = mapa.local();
            assertEquals("área do quadrado", local.notaRetangulo);
            // Um clique sem arrastar não pede de novo a anotação do quadrado já desenhado.
            mapa.anotacao(tipo -> "outra");
            mouse(mapa, MouseEvent.MOUSE_PRESSED, 90, 90);
            mouse(mapa, MouseEvent.MOUSE_RELEASED, 90, 90);
            assertEquals("área do quadrado", mapa.local().notaRetangulo);
            assertTrue(local.retangulo[0] < local.retangulo[2] && local.retangulo[1] < local.retangulo[3]);
            // Longitude of the top-left pixel before zooming, kept to compare after the zoom.
            double[] canto = mapa.paraLatLng(0, 0);
            app.programaView.mais.doClick();
            // Um nível a mais de zoom deixa o canto mais perto do centro.
            assertTrue(Math.abs(mapa.paraLatLng(0, 0)[1] - mapa.paraLatLng(mapa.getWidth() / 2, 0)[1])
                    < Math.abs(canto[1] - mapa.paraLatLng(mapa.getWidth() / 2, 0)[1]));
            // A title made only of spaces counts as empty, so neither the server nor the project
            // gets an activity.
            app.programaView.titulo.setText("   ");
            app.programaView.enviar.doClick();
        });
        assertTrue(naTela(app.programaView.aviso::getText).contains("escreva o título da atividade"));
        assertEquals(antes, servidor.atividades.size());
        assertTrue(app.sessao.projeto.atividades.isEmpty());

        // O servidor recusa (a pessoa saiu): a mensagem dele aparece e o formulário fica.
        servidor.pessoas.clear();
        fazer(() -> {
            app.programaView.titulo.setText("Regar");
            app.programaView.enviar.doClick();
        });
        esperar("a recusa", () -> app.programaView.aviso.getText().contains("Não foi enviada: pessoa: Pessoa desconhecida."));
        assertTrue(app.sessao.projeto.atividades.isEmpty());
        assertEquals("Regar", naTela(app.programaView.titulo::getText));

        fazer(app.programaView.limparMapa::doClick);
        assertTrue(naTela(() -> mapa.local().vazio()));
        fazer(() -> {
            // A photo is set just before limpar, so the checks below show that clearing also drops
            // the preview, leaving the "Sem imagem" text and no icon.
            foto(app, new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB));
            app.programaView.limpar.doClick();
        });
        assertEquals("", naTela(app.programaView.titulo::getText));
        assertEquals("Sem imagem", naTela(app.programaView.previa::getText));
        assertNull(naTela(app.programaView.previa::getIcon));
    }
}
