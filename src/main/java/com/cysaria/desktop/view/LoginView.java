/*
 * Builds the login screen as one centred vertical column: logo, title, explanation, a large code
 * label, a status label and two buttons. The code and status labels and the buttons are public and
 * start blank or hidden, so outside code fills in their text, shows the second button and attaches
 * the actions. The GridBagLayout holds only this column with default constraints, which keeps it
 * centred at any window size.
 */
package com.cysaria.desktop.view;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Entrar pelo navegador: abre o site, onde o usuário entra (com a proteção contra robôs) e autoriza o computador. */
public final class LoginView extends JPanel {

    public final JButton entrar = Estilo.principal("Entrar pelo navegador", "login-entrar");
    public final JButton abrirDeNovo = Estilo.botao("Abrir o navegador de novo", "login-abrir-de-novo");
    /**
     * Both labels start with a single space so their rows keep their height while empty.
     */
    public final JLabel codigo = new JLabel(" ", SwingConstants.CENTER);
    public final JLabel situacao = new JLabel(" ", SwingConstants.CENTER);

    public LoginView() {
        super(new GridBagLayout());
        setBackground(Estilo.FUNDO);

        JPanel coluna = new JPanel();
        coluna.setOpaque(false);
        coluna.setLayout(new BoxLayout(coluna, BoxLayout.Y_AXIS));

        JLabel logo = new JLabel(Estilo.icone("cysaria-logo.png", 120));
        JLabel titulo = Estilo.titulo("Cysaria Desktop");
        // deriveFont keeps the family and style from Estilo.titulo and changes only the size, to
        // 32 points.
        titulo.setFont(titulo.getFont().deriveFont(32f));

        JLabel explicacao = Estilo.texto("<div style='text-align:center;width:420px'>" +
                "Planeje programas com a sua equipe: calendário, recursos, atividades no mapa e o relatório em PDF. " +
                "Para entrar, use a sua conta do Cysaria: o navegador abre o site, onde você entra (com a proteção contra robôs) " +
                "e autoriza este computador." + "</div>");

        codigo.setName("login-codigo");
        codigo.setFont(new Font(Font.MONOSPACED, Font.BOLD, 34));
        codigo.setForeground(Estilo.VERDE_ESCURO);

        situacao.setName("login-situacao");
        situacao.setFont(Estilo.NORMAL);
        situacao.setForeground(Estilo.CINZA);

        // While hidden, BoxLayout gives this button no space, but the strut added after it still
        // takes its 12 px.
        abrirDeNovo.setVisible(false);

        // Every component, the last included, is followed by a 12 px strut.
        for (JComponent componente : new JComponent[]{logo, titulo, explicacao, codigo, situacao, entrar, abrirDeNovo}) {
            componente.setAlignmentX(Component.CENTER_ALIGNMENT);
            coluna.add(componente);
            coluna.add(Box.createVerticalStrut(12));
        }
        // The outer 24 px padding surrounds the column.
        coluna.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        add(coluna);
    }
}
