/*
 * Builds a project through the screens, adds one finished activity by hand and prints the report
 * twice. The first report comes from the main window's menu, the second from the Programa screen,
 * and both are written as plano-projeto.pdf into the temporary folder set in pastaAutomatica. The
 * file is decoded as windows-1252 text, textos collects every string drawn with the Tj operator in
 * order, and contem checks that given strings appear next to each other.
 */
package com.cysaria.desktop;

import static com.cysaria.desktop.Apoio.fazer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.controller.AppController;
import com.cysaria.desktop.model.Projeto;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelatorioTest extends ComServidor {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards.
     */
    @TempDir
    Path pasta;

    /** Os textos que o PDF escreve, na ordem (os operadores Tj dos conteúdos das páginas). */
    static List<String> textos(String pdf) {
        List<String> textos = new ArrayList<>();
        // Matches a parenthesized PDF string followed by " Tj". Runs of characters other than
        // backslash and ")" alternate with backslash escapes, and possessive quantifiers stop
        // backtracking. Each captured string then has its escaping backslashes removed.
        Matcher m = Pattern.compile("\\(([^\\\\)]*+(?:\\\\.[^\\\\)]*+)*+)\\) Tj").matcher(pdf);
        while (m.find()) textos.add(m.group(1).replaceAll("\\\\(.)", "$1"));
        return textos;
    }

    static void contem(List<String> textos, String... trecho) {
        // indexOfSubList needs the strings as adjacent items, so a label followed by its value
        // checks that pair together. The joined trecho is the failure message.
        assertTrue(Collections.indexOfSubList(textos, List.of(trecho)) >= 0, String.join(" | ", trecho));
    }

    @Test
    void relatorioDosDoisMenusComTodasAsSecoes() throws Exception {
        AppController app = Apoio.entrar(servidor);
        app.pastaAutomatica = pasta;
        ProgramaTest.prepararProjeto(app);
        Projeto p = app.sessao.projeto;
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A 40 by 30 JPEG encoded in memory; its Base64 text becomes the activity's image.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        fazer(() -> {
            // Os dias do período passam a ser 21/12, 22/12 e 08/01: três dias escolhidos.
            app.ir("calendario");
            app.calendarioView.listaPeriodos.setSelectedIndex(0);
            app.calendarioView.editarDias.doClick();
            app.calendarioView.mes.clicar(LocalDate.of(2026, 12, 23));
            app.calendarioView.mes.clicar(LocalDate.of(2027, 1, 8));
            // This time the namer keeps the suggested name, and the report still shows COLHEITA.
            app.calendario.nomeador(sugerido -> sugerido);
            app.calendario.criarPeriodo();

            Projeto.Atividade a = new Projeto.Atividade();
            a.id = "AT001";
            a.titulo = "Colher tomates";
            a.descricao = "Colher os maduros.";
            a.periodo = "PD001";
            a.pessoa = 101;
            a.pessoaNome = "João Lima";
            a.grupo = 11;
            a.recursos.add("RC001");
            a.imagem = Base64.getEncoder().encodeToString(jpg.toByteArray());
            a.local.pontos.add(new double[]{-22.9, -47.06});
            a.local.notas.add("Canteiro 1");
            a.situacao = "finalizada";
            a.encerrada = "2026-12-23T18:00:00Z";
            a.resultado = "Quarenta quilos.";
            p.atividades.add(a);
            app.janela.relatorio.doClick();
        });
        // The expected file name inside the folder set in pastaAutomatica.
        Path pdf = pasta.resolve("plano-projeto.pdf");
        // Strings are compared after windows-1252 decoding, so accented labels such as Períodos
        // must be stored in that encoding to match.
        String conteudo = new String(Files.readAllBytes(pdf), Charset.forName("windows-1252"));
        List<String> textos = textos(conteudo);
        for (String secao : List.of("Resumo", "Envolvidos", "Recursos", "Períodos", "Cronograma", "Atividades")) {
            contem(textos, secao);
        }
        contem(textos, "Equipes ativas", "1");
        contem(textos, "Datas do programa", "21/12/2026 a 08/01/2027");
        contem(textos, "Horta Comunitária", "João Lima, Ana Souza");
        contem(textos, "RC001", "Trator", "Máquinas", "2 dias");
        // The last value is 3, the number of chosen days, not the 19 calendar days from 21/12/2026
        // to 08/01/2027.
        contem(textos, "PD001", "COLHEITA", "21/12/2026", "08/01/2027", "3");
        // Timeline headers: abbreviated month plus two-digit year, for December 2026 and January
        // 2027.
        contem(textos, "Dez/26", "Jan/27");
        contem(textos, "AT001 · Colher tomates");
        contem(textos, "Período", "COLHEITA (21/12/2026 a 08/01/2027, 3 dias)");
        // The date part of encerrada, 2026-12-23T18:00:00Z, shown as 23/12/2026.
        contem(textos, "Situação", "Finalizada em 23/12/2026");
        contem(textos, "Registro ao final: Quarenta quilos.", "Imagem da atividade",
                "Local no mapa: pontos, quadrado e círculo, com as anotações");
        // split gives one more piece than there are matches, so the report holds exactly two image
        // objects.
        assertEquals(2, conteudo.split("/Subtype /Image").length - 1);

        // Deleting the first file means the check below can only pass if the Programa button
        // writes a new one.
        Files.delete(pdf);
        fazer(() -> {
            app.ir("programa");
            app.programaView.relatorio.doClick();
        });
        contem(textos(new String(Files.readAllBytes(pdf), Charset.forName("windows-1252"))), "AT001 · Colher tomates");
    }
}
