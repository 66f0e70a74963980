/*
 * Builds the Equipe screen as three tabs under a shared header that holds the Sincronizar button:
 * a team table with one checkbox column, a read-only table of sign-ups, and a code form over a
 * read-only table of invite requests. Every model, table, field and button is a public final
 * field. The constructor only lays them out and styles them through Estilo. It attaches no
 * listeners and adds no rows, and every table model starts empty.
 */
package com.cysaria.desktop.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * A aba Equipe, com três grupos de informação:
 *
 *  1. <em>Grupos</em> — os grupos que o usuário criou na Gente. Cada um pode ser marcado “ativa
 *     no programa”.
 *  2. <em>Inscritos pelo convite</em> — quem se cadastrou no Cysaria com o código de convite do
 *     usuário (ver Cadastro > Código de convite): para receber atividades, a pessoa é membro
 *     de uma equipe ativa e se cadastrou com o convite.
 *  3. <em>Convite</em> — digitar um código, pedir o convite e acompanhar os pedidos.
 */
public final class EquipeView extends JPanel {

    /**
     * Tabs are added in the constructor in the order Grupos, Inscritos pelo convite, Convite, so
     * their indices are 0, 1 and 2.
     */
    public final JTabbedPane abas = new JTabbedPane();

    /** Coluna 0 (booleano) = ativa no programa; é a única coluna editável. */
    static final int COL_ATIVO = 0;
    /**
     * getColumnClass reports Boolean for column COL_ATIVO, so JTable draws and edits that column
     * as a checkbox, and String for the others. Only that column accepts edits, so each row is
     * expected to carry a Boolean there.
     */
    public final DefaultTableModel grupos = new DefaultTableModel(
            new Object[]{"Ativa no programa", "Grupo", "Membros", "Município/UF"}, 0) {
        @Override public Class<?> getColumnClass(int coluna) { return coluna == COL_ATIVO ? Boolean.class : String.class; }
        @Override public boolean isCellEditable(int linha, int coluna) { return coluna == COL_ATIVO; }
    };
    public final JTable tabelaGrupos = new JTable(grupos);

    /**
     * Read-only through naoEditavel, so its five columns only display what is added to the model.
     */
    public final DefaultTableModel inscritos = naoEditavel(
            "Nome", "Município/UF", "Convite", "Equipes (suas)", "Desde");
    public final JTable tabelaInscritos = new JTable(inscritos);

    public final JTextField codigo = new JTextField(22);
    public final JButton pedir = Estilo.principal("Pedir convite", "equipe-pedir-convite");
    /**
     * Starts with blank placeholder text and sits under the code row in the Convite tab.
     */
    public final JLabel avisoConvite = Estilo.texto(" ");

    public final DefaultTableModel convites = naoEditavel("Código", "Situação", "Pedido em");

    public final JTable tabelaConvites = new JTable(convites);

    public final JButton atualizar = Estilo.botao("Sincronizar", "equipe-sincronizar");

    public EquipeView() {
        super(new BorderLayout());
        JPanel tela = Estilo.tela();
        tela.add(Estilo.cabecalho("Equipe",
                "Escolha as equipes do programa: só quem é membro de uma equipe ativa "
                        + "e se cadastrou com o seu convite pode receber atividades.",
                atualizar), BorderLayout.NORTH);

        abas.setName("equipe-abas");
        abas.setFont(Estilo.NORMAL);

        // Aba 1 — grupos do usuário
        tabelaGrupos.setName("equipe-grupos");
        Estilo.tabela(tabelaGrupos);
        // Caps the checkbox column at 150 pixels so the remaining width goes to the text columns.
        tabelaGrupos.getColumnModel().getColumn(COL_ATIVO).setMaxWidth(150);
        JPanel gruposPanel = new JPanel(new BorderLayout(8, 8));
        gruposPanel.setOpaque(false);
        gruposPanel.add(Estilo.texto(
                "Os grupos que você criou no Cysaria (área Gente). Marque os que participam deste programa."),
                BorderLayout.NORTH);
        gruposPanel.add(new JScrollPane(tabelaGrupos), BorderLayout.CENTER);
        abas.addTab("Grupos", gruposPanel);

        // Aba 2 — quem entrou pelo convite
        tabelaInscritos.setName("equipe-inscritos");
        Estilo.tabela(tabelaInscritos);
        JPanel inscritosPanel = new JPanel(new BorderLayout(8, 8));
        inscritosPanel.setOpaque(false);
        inscritosPanel.add(Estilo.texto(
                "Quem se cadastrou no Cysaria com um convite seu (o código vai em "
                        + "Cadastro > Código de convite). Para receber atividades, a pessoa também "
                        + "precisa entrar numa equipe ativa."), BorderLayout.NORTH);
        inscritosPanel.add(new JScrollPane(tabelaInscritos), BorderLayout.CENTER);
        abas.addTab("Inscritos pelo convite", inscritosPanel);

        // Aba 3 — pedir o convite
        codigo.setName("equipe-codigo-convite");
        codigo.setFont(Estilo.NORMAL);
        avisoConvite.setName("equipe-aviso-convite");
        tabelaConvites.setName("equipe-convites");
        Estilo.tabela(tabelaConvites);
        // Left-aligned row holding the label, the code field and the pedir button, 8 px apart
        // horizontally and 4 px vertically.
        JPanel codigoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        codigoPanel.setOpaque(false);
        codigoPanel.add(new JLabel("Código do convite:"));
        codigoPanel.add(codigo);
        codigoPanel.add(pedir);
        JPanel conviteAba = new JPanel(new BorderLayout(8, 8));
        conviteAba.setOpaque(false);
        JPanel topoConvite = new JPanel(new BorderLayout(4, 4));
        topoConvite.setOpaque(false);
        topoConvite.add(Estilo.texto(
                "Peça um código de convite para chamar pessoas para o seu programa (ex.: "
                        + "FAZENDA BOA VISTA). Você pode pedir 1 por dia; a equipe do Cysaria recebe "
                        + "o pedido por e-mail e aprova."), BorderLayout.NORTH);
        topoConvite.add(codigoPanel, BorderLayout.CENTER);
        topoConvite.add(avisoConvite, BorderLayout.SOUTH);
        conviteAba.add(topoConvite, BorderLayout.NORTH);
        conviteAba.add(new JScrollPane(tabelaConvites), BorderLayout.CENTER);
        abas.addTab("Convite", conviteAba);

        tela.add(abas, BorderLayout.CENTER);
        // No constraint is given, so the panel's own BorderLayout places tela in the center and
        // the screen fills this view.
        add(tela);
    }

    /**
     * Returns a model with the given headers and zero rows whose isCellEditable always returns
     * false; inscritos and convites are built this way.
     */
    static DefaultTableModel naoEditavel(String... cabecalhos) {
        return new DefaultTableModel(cabecalhos, 0) {
            @Override public boolean isCellEditable(int l, int c) { return false; }
        };
    }
}
