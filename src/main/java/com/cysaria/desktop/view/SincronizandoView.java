/*
 * Shows a centered waiting screen with the logo, title, step label and progress bar stacked
 * vertically; other code updates etapa and barra as the sync goes on.
 */
package com.cysaria.desktop.view;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public final class SincronizandoView extends JPanel {
    public final JLabel etapa = new JLabel(" ");
    /**
     * The range 0 to 5 makes five steps; with the string painted, a value of 3 shows 60%.
     */
    public final JProgressBar barra = new JProgressBar(0, 5);

    public SincronizandoView() {
        // A GridBagLayout with one child added under default constraints keeps that child centered
        // in the panel.
        super(new GridBagLayout());
        setBackground(Estilo.FUNDO);
        JPanel painel = new JPanel();
        painel.setOpaque(false);
        painel.setLayout(new BoxLayout(painel, BoxLayout.Y_AXIS));

        JLabel logo = new JLabel(Estilo.icone("cysaria-logo.png", 96));
        JLabel titulo = Estilo.titulo("Sincronizando...");
        titulo.setName("sincronizando-titulo");
        etapa.setName("sincronizando-etapa");
        etapa.setFont(Estilo.NORMAL);
        etapa.setForeground(Estilo.CINZA);
        barra.setStringPainted(true);
        barra.setForeground(Estilo.VERDE);
        barra.setMaximumSize(Estilo.tamanho(420, 24));

        for (JComponent c : new JComponent[]{logo, titulo, etapa, barra}) {
            c.setAlignmentX(Component.CENTER_ALIGNMENT);
            painel.add(c);
            // A 14 pixel gap follows every item, including the bar.
            painel.add(Box.createVerticalStrut(14));
        }
        add(painel);
    }
}
