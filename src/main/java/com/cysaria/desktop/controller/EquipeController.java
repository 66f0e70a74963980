/*
 * Keeps the team screen in step with the project held by the session. aoMostrar rebuilds three
 * tables from sessao.projeto: teams, people who joined through the invite, and invite requests.
 * The checkbox column of the teams table writes back into projeto.equipesAtivas. pedirConvite
 * sends a code, reloads the invite list and redraws the screen. Each change to the project is
 * followed by sessao.mudou().
 */
package com.cysaria.desktop.controller;

import com.cysaria.desktop.model.Datas;
import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.model.Sessao;
import com.cysaria.desktop.model.dados.Json;
import com.cysaria.desktop.view.EquipeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Convite e as equipes do CYSARIA a que o projeto está associado. */
public final class EquipeController implements Tela {

    private final Sessao sessao;
    private final EquipeView view;
    /**
     * True only while aoMostrar refills the team rows, so the change events those rows fire never
     * toggle equipesAtivas.
     */
    private boolean preenchendo;

    public EquipeController(Sessao sessao, EquipeView view, Runnable atualizar) {
        this.sessao = sessao;
        this.view = view;

        view.grupos.addTableModelListener(e -> {
            // Only edits to column 0, the active checkbox, count. Row i maps to p.grupos index i
            // because aoMostrar adds rows in that list's order.
            if (preenchendo || e.getColumn() != 0) return;
            Projeto p = sessao.projeto;
            for (int i = e.getFirstRow(); i <= e.getLastRow() && i < p.grupos.size(); i++) {
                long id = Json.num(p.grupos.get(i), "id");
                // A ticked box adds the team id and an unticked one removes it, e.g. unticking row
                // 2 removes the id of p.grupos.get(2).
                if (Boolean.TRUE.equals(view.grupos.getValueAt(i, 0))) {
                    p.equipesAtivas.add(id);
                } else {
                    p.equipesAtivas.remove(id);
                }
            }
            sessao.mudou();
        });
        view.pedir.addActionListener(e -> pedirConvite());
        view.atualizar.addActionListener(e -> atualizar.run());
    }

    @Override
    public void aoMostrar() {
        Projeto p = sessao.projeto;

        preenchendo = true;
        view.grupos.setRowCount(0);
        for (Map<String, Object> g : p.grupos) {
            // Place shows as city/state, e.g. "Campinas" and "SP" give "Campinas/SP"; with no city
            // it stays blank even when a state exists.
            String local = Json.txt(g, "city").isEmpty()
                    ? "" : Json.txt(g, "city") + "/" + Json.txt(g, "state");
            view.grupos.addRow(new Object[]{
                    p.equipesAtivas.contains(Json.num(g, "id")),
                    Json.txt(g, "name"),
                    Json.txt(g, "members_count"),
                    local
            });
        }
        preenchendo = false;

        view.inscritos.setRowCount(0);
        for (Map<String, Object> u : p.pessoas) {
            List<String> nomesEquipes = new ArrayList<>();
            // Anything other than a list of numeric team ids leaves nomesEquipes empty, and the
            // row then shows the hint to join a team.
            Object ids = u.get("grupos");
            if (ids instanceof List) {
                for (Number id : (List<Number>) ids) {
                    nomesEquipes.add(p.grupoNome(id.longValue()));
                }
            }
            String local = Json.txt(u, "cidade").isEmpty()
                    ? "" : Json.txt(u, "cidade") + "/" + Json.txt(u, "uf");
            view.inscritos.addRow(new Object[]{
                    Json.txt(u, "nome"),
                    local,
                    Json.txt(u, "convite"),
                    nomesEquipes.isEmpty() ? "Nenhuma (peça para entrar numa equipe sua)"
                            : String.join(", ", nomesEquipes),
                    Datas.iso(Json.txt(u, "desde"))
            });
        }
        view.convites.setRowCount(0);
        for (Map<String, Object> c : p.convites) {
            view.convites.addRow(new Object[]{
                    Json.txt(c, "codigo"),
                    Json.txt(c, "status_display"),
                    Datas.iso(Json.txt(c, "created_at"))
            });
        }

        // Tab 1 carries the people count, e.g. 3 people give "Inscritos pelo convite (3)".
        view.abas.setTitleAt(1, "Inscritos pelo convite (" + p.pessoas.size() + ")");
        if (p.grupos.isEmpty()) {
            view.avisoConvite.setText(" ");
        }
    }

    private void pedirConvite() {
        String codigo = view.codigo.getText().trim();
        if (codigo.length() < 4) {
            view.avisoConvite.setText("Escreva o código do convite (pelo menos 4 letras ou números).");
            return;
        }
        // Stays disabled until either handler runs, so a second click can't send another request
        // meanwhile.
        view.pedir.setEnabled(false);
        Tarefa.rodar(() -> {
            // After posting, the whole invite list is fetched, so the success handler stores the
            // server's current list.
            sessao.api.post("/desktop/convites/", Json.mapa("codigo", codigo));
            return sessao.api.todos("/desktop/convites/");
        }, convites -> {
            sessao.projeto.convites = convites;
            view.pedir.setEnabled(true);
            view.codigo.setText("");
            view.avisoConvite.setText("<html><b>Pedido enviado!</b> A equipe do Cysaria recebeu o pedido do convite "
                    + Json.txt(convites.get(0), "codigo") + " e avisa quando aprovar.</html>");
            sessao.mudou();
            // Redraws the tables so the new request appears.
            aoMostrar();
        }, erro -> {
            view.pedir.setEnabled(true);
            view.avisoConvite.setText("<html><span style='color:#b91c1c'>" + erro + "</span></html>");
        });
    }
}
