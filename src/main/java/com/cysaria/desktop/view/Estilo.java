/*
 * Supplies color and font constants plus static factories that return labels, buttons, borders and
 * panels already set to that palette, and helpers that restyle an existing table or load a scaled
 * PNG icon. The factories build on each other: principal starts from botao, and cabecalho from
 * titulo and texto. A change to a base helper therefore reaches every component derived from it.
 * The class holds no state beyond its constants and cannot be instantiated.
 */
package com.cysaria.desktop.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;

/**
 * A identidade visual do Cysaria: verde #008A00, verde escuro #006B00,
 * verde claro #DCFCE7, lima #00FF00, texto #1C1917.
 */
public final class Estilo {

    /** Verde principal da marca. */
    public static final Color VERDE = new Color(0x008A00);
    public static final Color VERDE_ESCURO = new Color(0x006B00);
    public static final Color VERDE_CLARO = new Color(0xDCFCE7);
    public static final Color LIMA = new Color(0x00FF00);
    public static final Color TEXTO = new Color(0x1C1917);
    public static final Color CINZA = new Color(0x78716C);
    public static final Color BORDA = new Color(0xE7E5E4);
    public static final Color AMARELO = new Color(0xFFF176);
    public static final Color VERMELHO = new Color(0xDC2626);
    public static final Color FUNDO = Color.WHITE;

    /**
     * All four fonts use the logical SansSerif family; the bold variants used elsewhere come from
     * deriveFont on NORMAL rather than from new constants.
     */
    public static final Font TITULO = new Font("SansSerif", Font.BOLD, 24);
    public static final Font SUBTITULO = new Font("SansSerif", Font.BOLD, 16);
    public static final Font NORMAL = new Font("SansSerif", Font.PLAIN, 14);
    public static final Font PEQUENA = new Font("SansSerif", Font.PLAIN, 12);

    private Estilo() {
    }

    public static JLabel titulo(String texto) {
        JLabel l = new JLabel(texto);
        l.setFont(TITULO);
        l.setForeground(TEXTO);
        return l;
    }

    public static JLabel subtitulo(String texto) {
        JLabel l = new JLabel(texto);
        l.setFont(SUBTITULO);
        l.setForeground(TEXTO);
        return l;
    }

    /**
     * Wraps the text in html tags so the label can line-wrap inside its container. The string is
     * inserted as is, so any markup in it is rendered.
     */
    public static JLabel texto(String texto) {
        JLabel l = new JLabel("<html>" + texto + "</html>");
        l.setFont(NORMAL);
        l.setForeground(CINZA);
        return l;
    }

    /**
     * Sets the component name from nome, the hand cursor and the NORMAL font; principal starts
     * from this.
     */
    public static JButton botao(String texto, String nome) {
        JButton b = new JButton(texto);
        b.setName(nome);
        b.setFont(NORMAL);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /** Botão de ação principal (verde cheio com texto branco). */
    public static JButton principal(String texto, String nome) {
        JButton b = botao(texto, nome);
        b.setBackground(VERDE);
        b.setForeground(Color.WHITE);
        // Opaque, with border painting off, so the green background fill shows; the empty border
        // that follows gives 8 px padding top and bottom and 18 px at the sides.
        b.setOpaque(true);
        b.setBorderPainted(false);
        b.setFont(NORMAL.deriveFont(Font.BOLD));
        b.setBorder(BorderFactory.createEmptyBorder(8, 18, 8, 18));
        return b;
    }

    public static Border margem(int px) {
        return BorderFactory.createEmptyBorder(px, px, px, px);
    }

    /** Cabeçalho de aba (título, descrição abaixo e ações à direita). */
    public static JPanel cabecalho(String titulo, String descricao, JComponent... acoes) {
        JPanel p = new JPanel(new BorderLayout(12, 4));
        p.setOpaque(false);
        JPanel textos = new JPanel();
        textos.setOpaque(false);
        textos.setLayout(new BoxLayout(textos, BoxLayout.Y_AXIS));
        JLabel t = titulo(titulo);
        t.setAlignmentX(Component.LEFT_ALIGNMENT);
        textos.add(t);
        JLabel d = texto(descricao);
        d.setAlignmentX(Component.LEFT_ALIGNMENT);
        textos.add(d);
        p.add(textos, BorderLayout.CENTER);
        JPanel direita = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        direita.setOpaque(false);
        // Actions are added left to right in a right-aligned row, 8 px apart; with no actions the
        // east panel stays empty.
        for (JComponent a : acoes) {
            direita.add(a);
        }
        p.add(direita, BorderLayout.EAST);
        p.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        return p;
    }

    /** Painel-base de uma aba: fundo branco e margens. */
    public static JPanel tela() {
        // White background and a 20 px margin on every side; EquipeView adds a header at NORTH and
        // its tabs at CENTER.
        JPanel p = new JPanel(new BorderLayout(12, 12));
        p.setBackground(FUNDO);
        p.setBorder(margem(20));
        return p;
    }

    /** Estiliza uma tabela no padrão do sistema. */
    public static void tabela(JTable tabela) {
        tabela.setRowHeight(26);
        tabela.setFont(NORMAL);
        tabela.getTableHeader().setFont(NORMAL.deriveFont(Font.BOLD));
        tabela.getTableHeader().setBackground(VERDE_CLARO);
        tabela.setGridColor(BORDA);
        // Stretches the table to the viewport height, so a short or empty table still fills its
        // scroll pane with the table background.
        tabela.setFillsViewportHeight(true);
        tabela.setSelectionBackground(new Color(0xBBF7D0));
        tabela.setSelectionForeground(TEXTO);
    }

    /**
     * Ícone PNG do classpath, exibido em tamanho x tamanho: a imagem é carregada uma vez e escalada com
     * interpolação bicúbica em {@code paintIcon}. Devolve {@code null} se o recurso não existir.
     */
    public static ImageIcon icone(String recurso, int tamanho) {
        // The leading slash makes the lookup absolute from the classpath root, e.g.
        // areas/gente.png resolves to /areas/gente.png.
        URL url = Estilo.class.getResource("/" + recurso);
        if (url == null) {
            return null;
        }
        // ImageIcon loads the image here once, and the returned icon reuses it on every paint.
        Image imagem = new ImageIcon(url).getImage();
        return new ImageIcon(imagem) {
            // Both axes report tamanho regardless of the image's own size, so layouts reserve a
            // square slot, e.g. 72 x 72 for the home buttons.
            @Override public int getIconWidth() { return tamanho; }
            @Override public int getIconHeight() { return tamanho; }
            @Override public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
                // Draws on a copy of the Graphics so the quality hints don't leak to the caller,
                // and disposes the copy afterwards; each paint scales the image to tamanho by
                // tamanho.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.drawImage(imagem, x, y, tamanho, tamanho, c);
                g2.dispose();
            }
        };
    }

    /** Atalho para criar uma {@link Dimension}. */
    public static Dimension tamanho(int largura, int altura) {
        return new Dimension(largura, altura);
    }
}
