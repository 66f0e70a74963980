/*
 * Tests the calendar screen. One test marks days by clicking dates, week arrows, weekday headers,
 * titles and months in the month, year and six-year views. The other creates, adjusts, renames and
 * deletes a period. Click points are worked out from the panel sizes, and nomeador supplies the
 * period names.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.fazer;
import static com.cysaria.desktop.Apoio.naTela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;
import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.view.CalendarioView;
import com.cysaria.desktop.view.Estilo;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class CalendarioTest extends ComServidor {

    /** Desenha o painel (é o desenho que registra as áreas clicáveis) e clica no ponto. */
    static BufferedImage clicar(JPanel painel, int x, int y) {
        // The image is sized from the panel, so the panel must already be laid out: BufferedImage
        // rejects a zero width or height.
        BufferedImage imagem = new BufferedImage(painel.getWidth(), painel.getHeight(), BufferedImage.TYPE_INT_RGB);
        painel.paint(imagem.getGraphics());
        // A negative x only paints, so the caller can read a pixel color from the drawn image.
        if (x >= 0) {
            painel.dispatchEvent(new MouseEvent(painel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    x, y, 1, false, MouseEvent.BUTTON1));
        }
        return imagem;
    }

    @Test
    void marcarDiasSemanasCabecalhosEMesesNasTresVisoes() throws Exception {
        AppController app = Apoio.entrar(servidor);
        CalendarioView v = app.calendarioView;
        fazer(() -> {
            app.ir("calendario");
            app.calendario.irPara(LocalDate.of(2026, 12, 16));
            v.mes.clicar(LocalDate.of(2026, 12, 21));
            assertEquals(1, app.calendario.marcados());
            v.mes.clicar(LocalDate.of(2026, 12, 21));
            assertEquals(0, app.calendario.marcados());

            // Cell size is taken from the panel size: with a width of 744, dw = (744 − 44) / 7 =
            // 100, and the height is split into six week rows the same way.
            int w = v.mes.getWidth(), dw = (w - 44) / 7, dh = (v.mes.getHeight() - 98) / 6;
            clicar(v.mes, 10, 88 + 3 * dh + dh / 2);     // ▸ da 4ª semana: 20 a 26
            assertEquals(7, app.calendario.marcados());
            // The Monday header marks the Mondays still unmarked, 7, 14 and 28; the 21st is
            // already marked, so the count goes from 7 to 10.
            clicar(v.mes, 34 + dw + dw / 2, 70);          // Seg: 7, 14, 21 e 28
            assertEquals(10, app.calendario.marcados());
            // The title marks the whole month, 31 days, while some are unmarked; a second click
            // clears them all.
            clicar(v.mes, w / 2, 30);                     // o título: o mês todo
            assertEquals(31, app.calendario.marcados());
            clicar(v.mes, w / 2, 30);
            assertEquals(0, app.calendario.marcados());

            v.visaoAno.doClick();
            int mw = (v.ano.getWidth() - 20) / 4;
            // In the year view, with four months to a row, February adds its 28 days.
            clicar(v.ano, 10 + mw + 8, 50);               // Fevereiro
            assertEquals(28, app.calendario.marcados());
            clicar(v.ano, 16 + (mw - 12) / 14, 68);       // domingos de janeiro: 4, 11, 18 e 25
            assertEquals(32, app.calendario.marcados());

            v.visaoSeisAnos.doClick();
            // The fourth week cell runs to the month's end, so March 2027 adds days 22 to 31: 32 +
            // 10 = 42.
            v.seisAnos.clicar(2027, 3, 4);                // 22 a 31 de março
            assertEquals(42, app.calendario.marcados());
            int mw6 = (v.seisAnos.getWidth() - 84) / 12;
            // April 2027 adds its 30 days: 42 + 30 = 72.
            clicar(v.seisAnos, 64 + 3 * mw6 + 5, 44 + 92 + 8);   // abril de 2027
            assertEquals(72, app.calendario.marcados());

            v.desmarcarTudo.doClick();
            assertEquals(0, app.calendario.marcados());
            v.anterior.doClick();
            assertEquals(2020, v.seisAnos.primeiroAno);
            v.visaoMes.doClick();
            // Next acts on the month view now selected, moving from December 2026 to January 2027;
            // Marcar tudo then marks that month's 31 days.
            v.proximo.doClick();
            assertEquals(LocalDate.of(2027, 1, 1), v.mes.mesAtual);
            v.marcarTudo.doClick();
            assertEquals(31, app.calendario.marcados());
            v.hoje.doClick();
            assertEquals(LocalDate.now().withDayOfMonth(1), v.mes.mesAtual);
        });
    }

    @Test
    void criarAjustarRenomearEExcluirPeriodo() throws Exception {
        AppController app = Apoio.entrar(servidor);
        CalendarioView v = app.calendarioView;
        Projeto p = app.sessao.projeto;
        fazer(() -> {
            app.ir("calendario");
            app.calendario.irPara(LocalDate.of(2026, 12, 1));
            // O Natal aparece em amarelo (célula da 4ª linha, 6ª coluna).
            int dw = (v.mes.getWidth() - 44) / 7, dh = (v.mes.getHeight() - 98) / 6;
            // Christmas falls on a Friday in the fourth row; the point sampled is 12 px inside
            // that cell's lower-right corner.
            assertEquals(Estilo.AMARELO.getRGB(), clicar(v.mes, -1, -1)
                    .getRGB(34 + 5 * dw + dw - 12, 88 + 3 * dh + dh - 12));

            v.criarPeriodo.doClick();
            assertEquals("Marque os dias do período primeiro (clique nos dias).", v.dica.getText());
            // The namer receives the suggested name; returning "colheita " with a trailing space
            // shows that the stored name is trimmed, as the toString below confirms.
            app.calendario.nomeador(sugerido -> sugerido.equals("PERÍODO 1") ? "colheita " : sugerido);
            // Marked days need not be contiguous: two days in December and one in January make a
            // three-day period, reported by its first and last date.
            for (LocalDate d : List.of(LocalDate.of(2026, 12, 21), LocalDate.of(2026, 12, 22), LocalDate.of(2027, 1, 8))) {
                v.mes.clicar(d);
            }
            v.criarPeriodo.doClick();
            assertEquals(1, p.periodos.size());
            assertEquals("colheita (21/12/2026 a 08/01/2027, 3 dias)", p.periodos.get(0).toString());

            v.listaPeriodos.setSelectedIndex(0);
            // Editar dias loads the period's days as the marking, so one more click and Criar
            // período update that same period, keeping its id PD001, instead of adding another.
            v.editarDias.doClick();
            assertTrue(v.dica.getText().endsWith("3 dias marcados (ajustando colheita)."), v.dica.getText());
            v.mes.clicar(LocalDate.of(2026, 12, 23));
            v.criarPeriodo.doClick();
            assertEquals(1, p.periodos.size());
            assertEquals("PD001", p.periodos.get(0).id);
            assertEquals(new TreeSet<>(List.of(LocalDate.of(2026, 12, 21), LocalDate.of(2026, 12, 22),
                    LocalDate.of(2026, 12, 23), LocalDate.of(2027, 1, 8))), p.periodos.get(0).dias);

            app.calendario.nomeador(sugerido -> "Semana de colheita");
            v.listaPeriodos.setSelectedIndex(0);
            v.renomear.doClick();
            assertEquals("Semana de colheita", p.periodos.get(0).nome);

            Projeto.Atividade a = new Projeto.Atividade();
            a.periodo = "PD001";
            p.atividades.add(a);
            v.listaPeriodos.setSelectedIndex(0);
        });
        Apoio.clicarDepois(v.excluir);
        assertEquals("Este período tem atividades no Programa: troque o período delas antes.", Apoio.mensagem());
        Apoio.responder("OptionPane.okButtonText");
        assertEquals(1, p.periodos.size());
        fazer(() -> {
            p.atividades.clear();
            v.excluir.doClick();
        });
        assertTrue(p.periodos.isEmpty());
        assertEquals(0, naTela(v.periodos::getSize));
    }
}
