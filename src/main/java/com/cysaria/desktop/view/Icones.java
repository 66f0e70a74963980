package com.cysaria.desktop.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

/**
 * Ícones VETORIAIS (Java2D) do sistema, nomeados: escalam nítidos em qualquer tamanho e acompanham as cores
 * da paleta. Cada ícone desenha no quadro lógico 24x24, escalado para o tamanho pedido.
 *
 *  - {@link Tipo#ROBO} — a XIA;
 *  - {@link Tipo#MOVER} — mover/posicionar no mapa (setas em cruz);
 *  - {@link Tipo#PONTO} — um marcador de posição (pino com furo);
 *  - {@link Tipo#QUADRADO} — área quadrada (contorno verde, fundo translúcido);
 *  - {@link Tipo#CIRCULO} — área circular (contorno verde, fundo translúcido).
 */
public final class Icones implements Icon {

    /**
     * paintIcon's switch has no default, so a new constant added here draws nothing until it gets
     * its own case.
     */
    public enum Tipo { ROBO, MOVER, PONTO, QUADRADO, CIRCULO }

    /** Paleta. */
    private static final Color VERDE = new Color(0x008A00);
    private static final Color VERDE_ESCURO = new Color(0x166534);
    private static final Color AMARELO = new Color(0xFACC15);
    private static final Color VERMELHO = new Color(0xD7263D);
    private static final Color BROTO = new Color(0xFFCC00);

    private final Tipo tipo;
    /**
     * The same value is used as both width and height; the icon is always square.
     */
    private final int tamanho;
    /** Cor de contorno/forma; {@code null} mantém a paleta do desenho. */
    private final Color cor;

    /**
     * A null cor keeps each shape's palette color. Even a non-null cor leaves some fixed colors:
     * the sprout, the pin and the translucent fills.
     */
    public Icones(Tipo tipo, int tamanho, Color cor) {
        this.tipo = tipo;
        this.tamanho = tamanho;
        this.cor = cor;
    }

    /** Ícone no tamanho (nítido em qualquer escala de tela) — cores da paleta. */
    public static Icon de(Tipo tipo, int tamanho) {
        return new Icones(tipo, tamanho, null);
    }

    /** Ícone numa cor sólida (ex.: o da XIA no botão verde: branco). */
    public static Icon de(Tipo tipo, int tamanho, Color cor) {
        return new Icones(tipo, tamanho, cor);
    }

    @Override public int getIconWidth() { return tamanho; }

    @Override public int getIconHeight() { return tamanho; }

    /** Cor efetiva do traço/forma: a cor pedida, ou o {@code padrao} da paleta. */
    private Color c(Color padrao) {
        return cor != null ? cor : padrao;
    }

    @Override public void paintIcon(Component c, Graphics g, int x, int y) {
        // Draws on a copy, so the translate, scale, stroke and hints below do not leak to the
        // caller.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.translate(x, y);
        // Maps the 24x24 box onto the requested size. For tamanho 26 the factor is 26/24 ≈ 1.083,
        // and the 1.8 stroke draws about 1.95 px wide.
        g2.scale(tamanho / 24.0, tamanho / 24.0);
        g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        switch (tipo) {
            // The pin always uses its own red and white and ignores cor.
            case PONTO -> pino(g2, 12, 22, 1.25);
            case MOVER -> {
                // Cruz de eixos com pontas de seta: posicionar livremente no mapa.
                g2.setColor(c(Estilo.TEXTO));
                // Hastes (de uma ponta à outra) e pontas de seta em V, em cada direção.
                g2.drawLine(12, 3, 12, 21);
                g2.drawLine(3, 12, 21, 12);
                // Each entry is {tipX, tipY, dx, dy}, where (dx, dy) points inward along the
                // shaft. For {12, 3, 0, 1} the two V arms end at (9, 6) and (15, 6). For {3, 12,
                // 1, 0} they end at (6, 9) and (6, 15).
                for (int[] p : new int[][]{{12, 3, 0, 1}, {12, 21, 0, -1}, {3, 12, 1, 0}, {21, 12, -1, 0}}) {
                    GeneralPath ponta = new GeneralPath();
                    ponta.moveTo(p[0], p[1]);
                    ponta.lineTo(p[0] + (p[2] == 0 ? -3 : p[2] * 3), p[1] + (p[3] == 0 ? -3 : p[3] * 3));
                    ponta.moveTo(p[0], p[1]);
                    ponta.lineTo(p[0] + (p[2] == 0 ? 3 : p[2] * 3), p[1] + (p[3] == 0 ? 3 : p[3] * 3));
                    g2.draw(ponta);
                }
            }
            case QUADRADO -> {
                // The fill is always palette green at alpha 50/255; only the outline follows cor.
                g2.setColor(new Color(0, 0x8A, 0, 50));
                g2.fillRect(4, 4, 16, 16);
                g2.setColor(c(VERDE));
                // A thicker stroke without rounded caps replaces the 1.8 one for the outline.
                g2.setStroke(new BasicStroke(2.2f));
                g2.drawRect(4, 4, 16, 16);
            }
            case CIRCULO -> {
                g2.setColor(new Color(0, 0x8A, 0, 50));
                g2.fill(new Ellipse2D.Double(3, 3, 18, 18));
                g2.setColor(c(VERDE));
                g2.setStroke(new BasicStroke(2.2f));
                g2.draw(new Ellipse2D.Double(3, 3, 18, 18));
            }
            case ROBO -> {
                // um BROTO (duas folhas junto ao caule) no topo
                g2.setColor(BROTO);
                g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(new Line2D.Double(12, 8.6, 12, 5.3)); // o caule
                GeneralPath esq = new GeneralPath();
                esq.moveTo(12, 5.7); esq.curveTo(11.5, 3.4, 9.8, 2.2, 7.4, 2.4);
                esq.curveTo(7.6, 4.7, 9.4, 6.1, 12, 5.7); esq.closePath();
                g2.fill(esq);
                GeneralPath dir = new GeneralPath();
                dir.moveTo(12, 5.2); dir.curveTo(12.6, 2.9, 14.4, 1.6, 16.9, 1.9);
                dir.curveTo(16.6, 4.2, 14.7, 5.6, 12, 5.2); dir.closePath();
                g2.fill(dir);
                // Cabeça com orelhas. Olhos e sorriso ficam verdes na cor da paleta ou em branco,
                // e brancos quando o ícone tem outra cor sólida.
                g2.setColor(c(Color.WHITE));
                g2.fill(new RoundRectangle2D.Double(1.4, 12.3, 2.6, 4.8, 2.6, 2.6));
                g2.fill(new RoundRectangle2D.Double(20.0, 12.3, 2.6, 4.8, 2.6, 2.6));
                g2.fill(new RoundRectangle2D.Double(3.5, 8.5, 17.0, 13.2, 13.2, 13.2));
                // Null cor or white gives a white head with green features. Any other cor gives a
                // head in that cor with white features, so the features stay visible.
                g2.setColor(cor == null || Color.WHITE.equals(cor) ? VERDE : Color.WHITE);
                g2.fill(new Ellipse2D.Double(7.25, 12.45, 3.5, 3.5));
                g2.fill(new Ellipse2D.Double(13.25, 12.45, 3.5, 3.5));
                g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(new QuadCurve2D.Double(9.3, 17.6, 12, 19.5, 14.7, 17.6));
            }
        }
        g2.dispose();
    }

    /** Pino (marcador de posição) cuja ponta fica em (cx, baseY). */
    static void pino(Graphics2D g2, double cx, double baseY, double escala) {
        GeneralPath p = new GeneralPath();
        p.moveTo(cx, baseY);
        // With cx 12, baseY 22 and escala 1.25, as PONTO uses it, the pin rises from its tip at y
        // 22 to y 5.75. The curve controls reach x 4.5 and 19.5.
        p.curveTo(cx - 6 * escala, baseY - 7 * escala, cx - 6 * escala, baseY - 13 * escala, cx, baseY - 13 * escala);
        p.curveTo(cx + 6 * escala, baseY - 13 * escala, cx + 6 * escala, baseY - 7 * escala, cx, baseY);
        g2.setColor(VERMELHO);
        g2.fill(p);
        g2.setColor(Color.WHITE);
        // The hole is centered 9*escala above the tip. For PONTO that is a circle of diameter 5
        // centered at (12, 10.75).
        g2.fill(new Ellipse2D.Double(cx - 2 * escala, baseY - 11 * escala, 4 * escala, 4 * escala));
    }
}
