/*
 * Builds the home screen. The top holds a greeting and a project label, the middle a 2 by 3 grid
 * of large buttons built from OPCOES, and the footer a save hint and the XIA button. Each grid
 * button is stored in botoes under its key, and the view itself attaches no listener to any
 * button.
 */
package com.cysaria.desktop.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Tela inicial: cumprimento e as opções de entrada do app. */
public final class InicioView extends JPanel {

    /** Os módulos: chave, título, ícone (areas/*.png) e descrição. */
    public static final String[][] OPCOES = {
            {"equipe", "Equipe", "gente", "Os grupos que você criou no Cysaria, quem entrou pelo seu convite e o pedido de convite."},
            {"calendario", "Calendário", "calendario", "Períodos com nome (ex.: Semana de colheita), por mês ou por ano, com os feriados."},
            {"recurso", "Recurso", "recursos", "Máquinas, insumos, energia...: cada recurso com código (RC001) e quantidade."},
            {"programa", "Programa", "programa", "Monte as atividades: período, pessoa, recursos, imagem e o local no mapa."},
            {"resultados", "Resultados", "resultados", "O andamento e o desfecho de cada atividade: quem fez, quando e o que registrou."},
            {"parceria", "Parceria", "parceria", "Peça máquinas emprestadas e convide grupos para participar do projeto."},
    };

    /**
     * Keys are OPCOES column 0 in array order, since LinkedHashMap keeps insertion order. A
     * repeated key would replace the earlier map entry, while both buttons would stay in the grid.
     */
    public final Map<String, JButton> botoes = new LinkedHashMap<>();
    public final JLabel ola = Estilo.titulo("Olá!");
    public final JLabel projeto = Estilo.texto(" ");

    /** Botão da XIA, a assistente virtual. */
    public final JButton xia =
            new JButton("Pergunte à XIA", Icones.de(Icones.Tipo.ROBO, 26, Color.WHITE));

    public InicioView() {
        super(new BorderLayout(16, 16));
        setBackground(Estilo.FUNDO);
        setBorder(Estilo.margem(28));

        ola.setName("inicio-ola");
        projeto.setName("inicio-projeto");
        JPanel topo = new JPanel(new BorderLayout());
        topo.setOpaque(false);
        topo.add(ola, BorderLayout.NORTH);
        topo.add(projeto, BorderLayout.SOUTH);
        add(topo, BorderLayout.NORTH);

        // Two rows of three fit the six OPCOES exactly. With rows fixed, GridLayout adds columns
        // for more entries: seven options give (7 + 1) / 2 = 4 columns.
        JPanel grade = new JPanel(new GridLayout(2, 3, 18, 18));
        grade.setOpaque(false);
        for (String[] opcao : OPCOES) {
            // Each entry gives the bold title from column 1 and the description from column 3 as
            // html, and the icon areas/<column 2>.png at 72 px. When that resource is missing,
            // Estilo.icone returns null and the button shows text only.
            JButton b = new JButton(
                    "<html><div style='text-align:center'><b style='font-size:22px'>" + opcao[1] + "</b>"
                            + "<br><span style='color:#3f3f3f'>" + opcao[3] + "</span></div></html>",
                    Estilo.icone("areas/" + opcao[2] + ".png", 72));
            // Places the text below the icon, both centered and 10 px apart.
            b.setVerticalTextPosition(JButton.BOTTOM);
            b.setHorizontalTextPosition(JButton.CENTER);
            b.setIconTextGap(10);
            // Component name is inicio- plus the key, e.g. inicio-equipe.
            b.setName("inicio-" + opcao[0]);
            b.setFont(Estilo.NORMAL);
            b.setHorizontalAlignment(JButton.CENTER);
            b.setVerticalAlignment(JButton.CENTER);
            b.setBackground(Estilo.VERDE_CLARO);
            b.setOpaque(true);
            b.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(0x86EFAC), 2, true),
                    BorderFactory.createEmptyBorder(16, 16, 16, 16)));
            b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            b.setFocusPainted(false);
            botoes.put(opcao[0], b);
            grade.add(b);
        }
        add(grade, BorderLayout.CENTER);

        JLabel dica = new JLabel("Arquivo > Salvar guarda o projeto num arquivo .mee (os dados e o plano-projeto.pdf).");
        dica.setFont(Estilo.PEQUENA.deriveFont(Font.ITALIC));
        dica.setForeground(Estilo.CINZA);

        // ── XIA ─────────────
        xia.setName("inicio-xia");
        // Bold at 16 pt, larger than the NORMAL font of the grid buttons.
        xia.setFont(Estilo.NORMAL.deriveFont(Font.BOLD, 16f));
        xia.setIconTextGap(10);
        xia.setForeground(Color.WHITE);
        xia.setBackground(Estilo.VERDE);
        // Opaque so the VERDE background is painted. Because the icon was created in white, Icones
        // draws a white head with green eyes and smile on it.
        xia.setOpaque(true);
        xia.setFocusPainted(false);
        xia.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        xia.setBorder(BorderFactory.createEmptyBorder(12, 22, 12, 22));
        xia.setToolTipText("XIA, a assistente virtual");
        JPanel rodape = new JPanel(new BorderLayout());
        rodape.setOpaque(false);
        // The hint sits at the left of the footer and the XIA button at the right.
        rodape.add(dica, BorderLayout.WEST);
        rodape.add(xia, BorderLayout.EAST);
        add(rodape, BorderLayout.SOUTH);
    }
}
