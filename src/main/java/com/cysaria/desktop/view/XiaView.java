/*
 * Builds the assistant chat panel: a header with logo and name, a scrollable column of message
 * bubbles, and a footer with a typing label, the question field with its send button, and an
 * unavailability label. balao appends one bubble per message and scrolls to it, and quantidade
 * counts messages from the children that balao adds. Sending questions and filling the labels are
 * left to other code through the public fields.
 */
package com.cysaria.desktop.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class XiaView extends JPanel {
    /**
     * Fixed greeting and privacy-notice texts, exposed as public constants.
     */
    public static final String OLA = "Olá, Cysaria! Eu sou a XIA, a assistente do Cysaria. Pergunte como montar o "
            + "programa no Cysaria Desktop, cadastrar terras, projetos, grupos, anúncios e ajudas.";
    public static final String AVISO = "Não escreva dados pessoais nas mensagens (nome, CPF, telefone, endereço, "
            + "senhas ou dados bancários). A XIA é uma inteligência artificial do Google (Gemini): enviamos a "
            + "ela só o texto desta conversa e as instruções de uso do Cysaria, sem nenhum dado da sua conta "
            + "ou do seu projeto. As respostas podem ter erros.";

    /**
     * Holds exactly two children per message, a row and a spacer, as long as it is filled only
     * through balao; quantidade depends on that pairing.
     */
    public final JPanel mensagens = new JPanel();
    public final JScrollPane rolagem;
    public final JTextField pergunta = new JTextField();
    public final JButton enviar = Estilo.principal("Enviar", "xia-enviar");
    public final JLabel escrevendo = new JLabel(" ");
    public final JLabel indisponivel = new JLabel(" ");

    public XiaView() {
        super(new BorderLayout(8, 8));
        setName("xia");
        setBackground(Color.WHITE);
        setBorder(Estilo.margem(12));

        JPanel cabecalho = new JPanel(new BorderLayout(10, 0));
        cabecalho.setOpaque(false);
        cabecalho.add(new JLabel(Estilo.icone("cysaria-logo.png", 44)), BorderLayout.WEST);
        JPanel textos = new JPanel(new BorderLayout());
        textos.setOpaque(false);
        textos.add(Estilo.subtitulo("XIA"), BorderLayout.NORTH);
        textos.add(Estilo.texto("Assistente virtual do Cysaria"), BorderLayout.SOUTH);
        cabecalho.add(textos, BorderLayout.CENTER);
        add(cabecalho, BorderLayout.NORTH);

        mensagens.setName("xia-mensagens");
        mensagens.setLayout(new BoxLayout(mensagens, BoxLayout.Y_AXIS));
        mensagens.setBackground(Color.WHITE);
        rolagem = new JScrollPane(mensagens);
        rolagem.setBorder(BorderFactory.createLineBorder(Estilo.BORDA));
        // Scrolls 16 pixels per wheel step or arrow click, instead of the 1 pixel default for a
        // panel that is not Scrollable.
        rolagem.getVerticalScrollBar().setUnitIncrement(16);
        add(rolagem, BorderLayout.CENTER);

        pergunta.setName("xia-pergunta");
        pergunta.setFont(Estilo.NORMAL);
        escrevendo.setName("xia-escrevendo");
        escrevendo.setFont(Estilo.PEQUENA.deriveFont(Font.ITALIC));
        escrevendo.setForeground(Estilo.CINZA);
        indisponivel.setName("xia-indisponivel");
        indisponivel.setFont(Estilo.PEQUENA);
        indisponivel.setForeground(Estilo.VERMELHO);

        JPanel rodape = new JPanel(new BorderLayout(6, 4));
        rodape.setOpaque(false);
        rodape.add(escrevendo, BorderLayout.NORTH);
        JPanel entrada = new JPanel(new BorderLayout(6, 0));
        entrada.setOpaque(false);
        entrada.add(pergunta, BorderLayout.CENTER);
        entrada.add(enviar, BorderLayout.EAST);
        rodape.add(entrada, BorderLayout.CENTER);
        rodape.add(indisponivel, BorderLayout.SOUTH);
        add(rodape, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(420, 620));
    }

    /** Acrescenta um balão ("user", "aviso" ou outro autor) na conversa e rola até a nova mensagem. */
    public void balao(String autor, String texto) {
        // Any author other than "user" or "aviso" is drawn as a left-aligned bubble in the neutral
        // style.
        boolean ehUsuario = "user".equals(autor);
        boolean ehAviso = "aviso".equals(autor);
        // & is escaped first so the & inside the later &lt; is not escaped again. Escaping < keeps
        // message text from being read as HTML tags. The 280 px div forces line wrapping, and a
        // null texto throws here.
        JLabel balao = new JLabel("<html><div style='width:280px'>"
                + texto.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</div></html>");
        balao.setFont(Estilo.NORMAL);
        balao.setOpaque(true);
        // Each of the three author kinds gets its own background color, and aviso alone also gets
        // its own border color.
        balao.setBackground(ehUsuario ? new Color(0xBBF7D0) : (ehAviso ? new Color(0xFEF9C3) : new Color(0xF5F5F4)));
        balao.setForeground(Estilo.TEXTO);
        balao.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(ehAviso ? new Color(0xFDE047) : Estilo.BORDA, 1, true), Estilo.margem(8)));

        // User bubbles align right and all others align left within a full-width row.
        JPanel linha = new JPanel(new FlowLayout(ehUsuario ? FlowLayout.RIGHT : FlowLayout.LEFT, 6, 4));
        linha.setOpaque(false);
        linha.add(balao);
        linha.setAlignmentX(LEFT_ALIGNMENT);
        // Capping the row height at its preferred height stops the vertical BoxLayout from
        // stretching rows to fill spare space, while the unlimited width lets each row span the
        // panel.
        linha.setMaximumSize(new Dimension(Integer.MAX_VALUE, linha.getPreferredSize().height));
        mensagens.add(linha);
        mensagens.add(Box.createVerticalStrut(2));
        // revalidate schedules a new layout. The scroll is deferred with invokeLater so it runs
        // after the pending layout has had a chance to update the scroll bar maximum; otherwise it
        // could stop short of the new bubble.
        mensagens.revalidate();
        SwingUtilities.invokeLater(() -> rolagem.getVerticalScrollBar()
                .setValue(rolagem.getVerticalScrollBar().getMaximum()));
    }

    /** Quantidade de mensagens na conversa (balão + espaçador). */
    public int quantidade() {
        // Integer division of the child count by two: three messages leave six children, giving 3.
        return mensagens.getComponentCount() / 2;
    }
}
