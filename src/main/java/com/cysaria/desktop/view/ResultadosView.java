/*
 * Builds the results screen: a seven-column activity table above a read-only text area for
 * details, separated by a vertical split, with the refresh button in the header and a summary
 * label at the bottom. Filling the table, detail and summary, and reacting to the button, are left
 * to other code through the public fields.
 */
package com.cysaria.desktop.view;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

public final class ResultadosView extends JPanel {
    public final DefaultTableModel modelo = EquipeView.naoEditavel(
            "ID", "Atividade", "Quem executa", "Período", "Situação", "Quando", "O que registrou");
    public final JTable tabela = new JTable(modelo);
    public final JTextArea detalhe = new JTextArea();
    public final JButton atualizar = Estilo.principal("Atualizar do Cysaria", "resultados-atualizar");
    public final JLabel resumo = Estilo.texto(" ");

    public ResultadosView() {
        super(new BorderLayout());
        JPanel tela = Estilo.tela();
        tela.add(Estilo.cabecalho("Resultados",
                "Acompanhe cada atividade do programa: Planejamento, Executando, Finalizada ou "
                        + "Cancelada, com o que a pessoa registrou ao final.", atualizar), BorderLayout.NORTH);

        tabela.setName("resultados-tabela");
        Estilo.tabela(tabela);
        detalhe.setName("resultados-detalhe");
        // The detail area is display-only and wraps at word boundaries, so long records read
        // without horizontal scrolling.
        detalhe.setEditable(false);
        detalhe.setLineWrap(true);
        detalhe.setWrapStyleWord(true);
        detalhe.setFont(Estilo.NORMAL);
        detalhe.setBorder(Estilo.margem(10));

        JScrollPane detalheRolagem = new JScrollPane(detalhe);
        detalheRolagem.setPreferredSize(new Dimension(100, 150));
        JSplitPane divisor = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                new JScrollPane(tabela), detalheRolagem);
        // The table takes 70 percent of extra height, and the detail area, preferred at 150 pixels
        // tall, takes the remaining 30.
        divisor.setResizeWeight(0.7);
        tela.add(divisor, BorderLayout.CENTER);
        resumo.setName("resultados-resumo");
        tela.add(resumo, BorderLayout.SOUTH);
        add(tela);
    }
}
