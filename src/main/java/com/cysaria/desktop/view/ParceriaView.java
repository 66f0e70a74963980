/*
 * Builds the partnership screen with two equal boxes side by side: one for asking to borrow a
 * machine (two fields, a text area, a publish button and a notice label) and one for an invite
 * message (a text area, copy and search buttons and a notice label). Every input, button and
 * notice is public, and this class only lays them out; text and actions come from outside. caixa
 * stacks a title, supporting text and the given components vertically, and rotulo puts a caption
 * above one field.
 */
package com.cysaria.desktop.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Parceria: pedir máquina emprestada e convidar grupos para o projeto. */
public final class ParceriaView extends JPanel {

    /**
     * Each field, area and notice gets a component name in the constructor.
     */
    public final JTextField maquina = new JTextField(24);
    public final JTextField quando = new JTextField(24);
    public final JTextArea pedido = new JTextArea(5, 30);
    public final JButton publicar = Estilo.principal("Publicar pedido na Ajuda", "parceria-publicar");
    public final JLabel avisoPedido = Estilo.texto(" ");

    public final JTextArea convite = new JTextArea(9, 30);
    public final JButton copiar = Estilo.principal("Copiar convite", "parceria-copiar");
    public final JButton buscarGrupos = Estilo.botao("Procurar grupos no Cysaria", "parceria-buscar-grupos");
    public final JLabel avisoConvite = Estilo.texto(" ");

    public ParceriaView() {
        super(new BorderLayout());
        JPanel painel = Estilo.tela();
        painel.add(Estilo.cabecalho("Parceria",
                "Peça máquinas emprestadas para quem está perto e convide grupos para o seu projeto."), BorderLayout.NORTH);

        maquina.setName("parceria-maquina");
        quando.setName("parceria-quando");
        pedido.setName("parceria-texto");
        convite.setName("parceria-convite");
        avisoPedido.setName("parceria-aviso-pedido");
        avisoConvite.setName("parceria-aviso-convite");
        // Both areas wrap long lines at word boundaries and use the normal font.
        for (JTextArea area : new JTextArea[]{pedido, convite}) {
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setFont(Estilo.NORMAL);
        }

        // One row with two columns gives both boxes the same width, with a 20 px gap between them.
        JPanel colunas = new JPanel(new GridLayout(1, 2, 20, 0));
        colunas.setOpaque(false);

        colunas.add(caixa("Pedir máquina emprestada",
                "O pedido vai para a Ajuda do Cysaria (Peço ajuda > Maquinário), na sua cidade, "
                        + "por 30 dias. Quem puder emprestar fala com você pelo CYSARIA.",
                rotulo("Máquina", maquina), rotulo("Quando precisa", quando),
                rotulo("Detalhes", new JScrollPane(pedido)), publicar, avisoPedido));

        colunas.add(caixa("Convidar grupos para o projeto",
                "Copie a mensagem e envie para os grupos (WhatsApp, e-mail...). Quem se "
                        + "cadastrar com o código aparece em Equipe > Inscritos pelo convite.",
                new JScrollPane(convite), copiar, buscarGrupos, avisoConvite));

        painel.add(colunas, BorderLayout.CENTER);
        // The BorderLayout places the panel in the centre, since no constraint is given.
        add(painel);
    }

    /**
     * Puts a caption above a field. Single-line fields are capped at their preferred height;
     * scroll panes may grow taller.
     */
    private static JPanel rotulo(String texto, JComponent campo) {
        JPanel bloco = new JPanel(new BorderLayout(4, 2));
        bloco.setOpaque(false);
        bloco.add(new JLabel(texto), BorderLayout.NORTH);
        bloco.add(campo, BorderLayout.CENTER);
        // Any component that is not a scroll pane gets the height cap.
        if (!(campo instanceof JScrollPane)) {
            // Não deixa o campo esticar na altura dentro da caixa.
            bloco.setMaximumSize(new Dimension(Integer.MAX_VALUE, bloco.getPreferredSize().height));
        }
        return bloco;
    }

    /**
     * Each piece gets a 10 px strut above it, and the glue at the end takes all extra height below
     * the content.
     */
    private static JPanel caixa(String titulo, String apoio, JComponent... conteudo) {
        JPanel caixa = new JPanel();
        caixa.setLayout(new BoxLayout(caixa, BoxLayout.Y_AXIS));
        caixa.setBackground(Estilo.VERDE_CLARO);
        caixa.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0x86EFAC), 2, true),
                Estilo.margem(16)));
        JLabel cabeca = Estilo.subtitulo(titulo);
        // Every child uses LEFT_ALIGNMENT, so BoxLayout lines them all up on the left edge.
        cabeca.setAlignmentX(LEFT_ALIGNMENT);
        caixa.add(cabeca);
        caixa.add(Box.createVerticalStrut(6));
        JLabel texto = Estilo.texto(apoio);
        texto.setAlignmentX(LEFT_ALIGNMENT);
        caixa.add(texto);
        for (JComponent peca : conteudo) {
            caixa.add(Box.createVerticalStrut(10));
            peca.setAlignmentX(LEFT_ALIGNMENT);
            // Buttons are capped at their preferred size so they do not stretch across the box.
            if (peca instanceof JLabel || peca instanceof JButton) {
                peca.setMaximumSize(peca.getPreferredSize());
            }
            if (peca instanceof JLabel) {
                // Replaces the cap set just above for labels: full width and at most 60 px tall,
                // so notices can span the box.
                peca.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
            }
            caixa.add(peca);
        }
        caixa.add(Box.createVerticalGlue());
        return caixa;
    }
}
