/*
 * Builds the resource registration screen: a row of inputs for name, group, quantity and unit with
 * an add button and a group filter, a four-column table below, and a notice label at the bottom.
 * The remove button sits in the header. All controls are public final fields for other code to
 * read and wire; the constructor only sets names, fills the filter and lays the parts out.
 */
package com.cysaria.desktop.view;

import com.cysaria.desktop.model.Projeto;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public final class RecursoView extends JPanel {
    /**
     * Units offered in the unit combo; because that combo is editable, a unit outside this list
     * can also be typed.
     */
    public static final String[] UNIDADES = {"dias", "horas", "kg", "sacas", "litros", "kWh", "unidades", "pessoas", "viagens"};

    public final JTextField nome = new JTextField(16);
    public final JComboBox<String> grupo = new JComboBox<>(Projeto.GRUPOS_RECURSO);
    public final JTextField quantidade = new JTextField(6);
    public final JComboBox<String> unidade = new JComboBox<>(UNIDADES);
    public final JButton adicionar = Estilo.principal("Adicionar recurso", "recurso-adicionar");
    public final JButton remover = Estilo.botao("Remover", "recurso-remover");
    public final JComboBox<String> filtro = new JComboBox<>();
    /**
     * Rows must follow these four columns in order: ID, Recurso, Grupo, Quantidade.
     */
    public final DefaultTableModel modelo = EquipeView.naoEditavel("ID", "Recurso", "Grupo", "Quantidade");
    public final JTable tabela = new JTable(modelo);
    public final JLabel aviso = Estilo.texto(" ");

    public RecursoView() {
        super(new BorderLayout());
        JPanel tela = Estilo.tela();
        tela.add(Estilo.cabecalho("Recurso",
                "Cadastre o que o programa usa: máquinas, insumos, energia, mão de obra... "
                        + "Cada recurso ganha um código (RC001, RC002...) para aparecer nas atividades e "
                        + "no relatório.", remover), BorderLayout.NORTH);

        nome.setName("recurso-nome");
        grupo.setName("recurso-grupo");
        quantidade.setName("recurso-quantidade");
        unidade.setName("recurso-unidade");
        unidade.setEditable(true);
        filtro.setName("recurso-filtro");
        // The filter starts with an all-groups entry, then lists each group in
        // Projeto.GRUPOS_RECURSO order. Index 0 therefore means no filter and index i maps to
        // GRUPOS_RECURSO[i - 1]; for example, index 2 is the second group.
        filtro.addItem("Todos os grupos");
        for (String item : Projeto.GRUPOS_RECURSO) {
            filtro.addItem(item);
        }
        tabela.setName("recurso-tabela");
        Estilo.tabela(tabela);
        aviso.setName("recurso-aviso");

        JPanel linha = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        linha.setOpaque(false);
        linha.add(new JLabel("Recurso:"));
        linha.add(nome);
        linha.add(new JLabel("Grupo:"));
        linha.add(grupo);
        linha.add(new JLabel("Quantidade:"));
        linha.add(quantidade);
        linha.add(unidade);
        linha.add(adicionar);
        linha.add(new JLabel("   Mostrar:"));
        linha.add(filtro);

        JPanel conteudo = new JPanel(new BorderLayout(8, 8));
        conteudo.setOpaque(false);
        conteudo.add(linha, BorderLayout.NORTH);
        conteudo.add(new JScrollPane(tabela), BorderLayout.CENTER);
        conteudo.add(aviso, BorderLayout.SOUTH);
        tela.add(conteudo, BorderLayout.CENTER);
        add(tela);
    }
}
