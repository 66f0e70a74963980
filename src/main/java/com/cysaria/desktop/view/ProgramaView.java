/*
 * Builds the program screen as one panel whose controls are public final fields, so other code
 * fills the combos, list, table and labels and attaches its own listeners. A top row holds the
 * program title, description and report button. Below it, a horizontal split puts the new-activity
 * form on the left and the map editor on the right, and a vertical split places the activities
 * table under both. The only behavior wired here is in the four tool toggles, which tell mapa
 * which drawing tool to use. Every interactive component gets a fixed name through setName, so it
 * can be looked up by that name.
 */
package com.cysaria.desktop.view;

import com.cysaria.desktop.model.Projeto;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public final class ProgramaView extends JPanel {
    public final JTextField tituloPrograma = new JTextField(30);
    public final JTextArea descricaoPrograma = new JTextArea(2, 30);
    public final JButton relatorio = Estilo.botao("Gerar relatório PDF", "programa-relatorio");

    public final JComboBox<Projeto.Periodo> periodo = new JComboBox<>();
    public final JComboBox<String> pessoa = new JComboBox<>();
    /**
     * Backing model for listaRecursos: elements added to or removed from recursos show up in the
     * list, and the list's selection yields Projeto.Recurso objects directly.
     */
    public final DefaultListModel<Projeto.Recurso> recursos = new DefaultListModel<>();
    public final JList<Projeto.Recurso> listaRecursos = new JList<>(recursos);
    public final JTextField titulo = new JTextField(24);
    public final JTextArea descricao = new JTextArea(4, 24);
    public final JButton imagem = Estilo.botao("Escolher imagem...", "programa-imagem");
    public final JLabel previa = new JLabel("Sem imagem", SwingConstants.CENTER);
    public final JButton enviar = Estilo.principal("Salvar e enviar atividade", "programa-enviar");
    public final JButton limpar = Estilo.botao("Nova atividade", "programa-limpar");
    public final JLabel aviso = Estilo.texto(" ");

    public final Mapa mapa = new Mapa();
    /**
     * The toggles are built in field initializers through the instance method ferramenta, which
     * reads mapa only when a button is clicked, through its listener.
     */
    public final JToggleButton mover = ferramenta("Mover", "mapa-mover", Mapa.Ferramenta.MOVER, Icones.Tipo.MOVER);
    public final JToggleButton ponto = ferramenta("Ponto", "mapa-ponto", Mapa.Ferramenta.PONTO, Icones.Tipo.PONTO);
    public final JToggleButton quadrado = ferramenta("Quadrado", "mapa-quadrado", Mapa.Ferramenta.QUADRADO, Icones.Tipo.QUADRADO);
    public final JToggleButton circulo = ferramenta("Círculo", "mapa-circulo", Mapa.Ferramenta.CIRCULO, Icones.Tipo.CIRCULO);
    public final JButton limparMapa = Estilo.botao("Limpar mapa", "mapa-limpar");
    public final JButton mais = Estilo.botao("+", "mapa-mais");
    public final JButton menos = Estilo.botao("−", "mapa-menos");

    /**
     * Rows added to modelo must follow these six columns in this order, from ID to Situação.
     */
    public final DefaultTableModel modelo = EquipeView.naoEditavel(
            "ID", "Atividade", "Período", "Pessoa", "Recursos", "Situação");
    public final JTable tabela = new JTable(modelo);

    public ProgramaView() {
        super(new BorderLayout());
        JPanel tela = Estilo.tela();

        // Cabeçalho do programa: título, descrição e botão do relatório lado a lado
        tituloPrograma.setName("programa-titulo");
        descricaoPrograma.setName("programa-descricao");
        descricaoPrograma.setLineWrap(true);
        descricaoPrograma.setWrapStyleWord(true);
        JPanel cabecalho = new JPanel(new GridBagLayout());
        cabecalho.setOpaque(false);
        GridBagConstraints g = new GridBagConstraints();
        // One constraints object is reused for every header cell; GridBagLayout copies the
        // constraints on add, so later changes affect only cells added afterward.
        g.insets = new Insets(2, 0, 2, 8);
        g.anchor = GridBagConstraints.WEST;
        cabecalho.add(Estilo.titulo("Programa"), g);
        g.gridx = 1;
        // Title and description both get weightx 1 and horizontal fill, so they split spare width
        // equally; for the report button the weight goes back to 0 with no fill, so it keeps its
        // natural size.
        g.weightx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        cabecalho.add(campo("Título do programa", tituloPrograma), g);
        g.gridx = 2;
        cabecalho.add(campo("Descrição do programa", new JScrollPane(descricaoPrograma)), g);
        g.gridx = 3;
        g.weightx = 0;
        g.fill = GridBagConstraints.NONE;
        cabecalho.add(relatorio, g);
        tela.add(cabecalho, BorderLayout.NORTH);

        periodo.setName("programa-periodo");
        pessoa.setName("programa-pessoa");
        listaRecursos.setName("programa-recursos");
        listaRecursos.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        listaRecursos.setVisibleRowCount(4);
        titulo.setName("programa-atividade-titulo");
        descricao.setName("programa-atividade-descricao");
        descricao.setLineWrap(true);
        descricao.setWrapStyleWord(true);
        previa.setName("programa-previa");
        // A fixed preferred size keeps the preview area at 220 by 110 pixels whether it shows the
        // placeholder text or an image.
        previa.setPreferredSize(new Dimension(220, 110));
        previa.setBorder(BorderFactory.createLineBorder(Estilo.BORDA));
        aviso.setName("programa-aviso");

        // Coluna esquerda: formulário da nova atividade
        JPanel formulario = new JPanel(new GridBagLayout());
        formulario.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        // With gridx fixed at 0 and gridy left relative, each add goes in a new row beneath the
        // previous one, giving a single column stretched to full width.
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(3, 0, 3, 0);
        formulario.add(Estilo.subtitulo("Nova atividade"), c);
        formulario.add(campo("Período (do Calendário)", periodo), c);
        formulario.add(campo("Pessoa (equipe ativa + seu convite)", pessoa), c);
        formulario.add(campo("Recursos (Ctrl/⌘ para escolher vários)", new JScrollPane(listaRecursos)), c);
        formulario.add(campo("Título da atividade", titulo), c);
        formulario.add(campo("Descrição", new JScrollPane(descricao)), c);

        JPanel imagemPainel = new JPanel(new BorderLayout(6, 6));
        imagemPainel.setOpaque(false);
        imagemPainel.add(imagem, BorderLayout.NORTH);
        imagemPainel.add(previa, BorderLayout.CENTER);
        formulario.add(campo("Imagem (opcional)", imagemPainel), c);

        JPanel botoes = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        botoes.setOpaque(false);
        botoes.add(enviar);
        botoes.add(limpar);
        formulario.add(botoes, c);
        formulario.add(aviso, c);
        JScrollPane formularioRolagem = new JScrollPane(formulario);
        formularioRolagem.setBorder(null);
        // The 400 pixel preferred width matches the divider location set further down.
        formularioRolagem.setPreferredSize(new Dimension(400, 100));

        // Coluna direita: editor do mapa com ferramentas de desenho
        ButtonGroup grupo = new ButtonGroup();
        // The button group lets only one drawing tool be selected at a time.
        for (JToggleButton b : new JToggleButton[]{mover, ponto, quadrado, circulo}) {
            grupo.add(b);
        }
        // setSelected fires no ActionEvent, so this marks Mover as chosen without calling
        // mapa.ferramenta.
        mover.setSelected(true);
        JPanel ferramentas = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        ferramentas.setOpaque(false);
        for (JComponent item : new JComponent[]{mover, ponto, quadrado, circulo, limparMapa, mais, menos}) {
            ferramentas.add(item);
        }
        JPanel mapaPainel = new JPanel(new BorderLayout(4, 4));
        mapaPainel.setOpaque(false);
        mapaPainel.add(ferramentas, BorderLayout.NORTH);
        mapaPainel.add(mapa, BorderLayout.CENTER);
        mapaPainel.add(Estilo.texto("Escolha a ferramenta e desenhe: Ponto, clique para marcar; Quadrado "
                + "e Círculo: arraste. Cada forma pede uma anotação (ex.: Plantar aqui). A roda do mouse "
                + "aproxima."), BorderLayout.SOUTH);

        // The minimum width stops the divider from squeezing the form below 380 pixels, and with
        // horizontal scrolling turned off the form scrolls only vertically.
        formularioRolagem.setMinimumSize(new Dimension(380, 100));
        formularioRolagem.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        JSplitPane divisorSuperior = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, formularioRolagem, mapaPainel);
        divisorSuperior.setDividerLocation(400);
        // A resize weight of 0.3 gives the form 30 percent of any change in width and the map 70
        // percent: widening the window by 100 pixels adds 30 to the form and 70 to the map.
        divisorSuperior.setResizeWeight(0.3);
        divisorSuperior.setBorder(null);

        tabela.setName("programa-atividades");
        Estilo.tabela(tabela);
        JScrollPane tabelaRolagem = new JScrollPane(tabela);
        tabelaRolagem.setPreferredSize(new Dimension(100, 150));
        JSplitPane divisor = new JSplitPane(JSplitPane.VERTICAL_SPLIT, divisorSuperior, tabelaRolagem);
        // The form and map area takes 78 percent of extra height, and the table, preferred at 150
        // pixels tall, takes the rest.
        divisor.setResizeWeight(0.78);
        divisor.setBorder(null);
        tela.add(divisor, BorderLayout.CENTER);
        add(tela);
    }

    /**
     * Creates one map tool toggle with an 18 pixel icon. Clicking it passes its Mapa.Ferramenta
     * value to mapa.ferramenta, and the button group keeps the other toggles unselected.
     */
    private JToggleButton ferramenta(String texto, String nomeComponente, Mapa.Ferramenta ferramenta,
            Icones.Tipo tipo) {
        JToggleButton b = new JToggleButton(texto, Icones.de(tipo, 18));
        b.setName(nomeComponente);
        b.setFont(Estilo.NORMAL);
        b.addActionListener(e -> mapa.ferramenta(ferramenta));
        return b;
    }

    /**
     * Wraps a component with a small bold gray caption above it. The header and the form both use
     * it, so every field is labeled the same way.
     */
    private static JPanel campo(String rotulo, JComponent componente) {
        JPanel painel = new JPanel(new BorderLayout(2, 2));
        painel.setOpaque(false);
        JLabel l = new JLabel(rotulo);
        l.setFont(Estilo.PEQUENA.deriveFont(Font.BOLD));
        l.setForeground(Estilo.CINZA);
        painel.add(l, BorderLayout.NORTH);
        painel.add(componente, BorderLayout.CENTER);
        return painel;
    }
}
