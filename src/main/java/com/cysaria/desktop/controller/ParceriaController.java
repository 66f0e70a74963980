/*
 * Builds two texts from the session. One is an invite message for the clipboard, filled with the
 * first approved invite code and the project title. The other is a machine-loan request that
 * publicar posts to /helps/ with the user's city and state. aoMostrar rebuilds the invite message
 * whenever the screen is shown and disables copying when no code is approved. The search button
 * opens the site's people search, falling back to showing the address.
 */
package com.cysaria.desktop.controller;

import com.cysaria.desktop.model.Sessao;
import com.cysaria.desktop.model.dados.Json;
import com.cysaria.desktop.view.ParceriaView;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Convite de equipe pronto para o WhatsApp e o pedido de máquina que o coordenador
 * publica na Ajuda do Cysaria.
 */
public final class ParceriaController implements Tela {

    private final Sessao sessao;
    private final ParceriaView view;
    /**
     * Id the server returned for the last published request; stays 0 until publicar succeeds.
     */
    public long ultimoPedido;

    public ParceriaController(Sessao sessao, ParceriaView view) {
        this.sessao = sessao;
        this.view = view;

        view.publicar.addActionListener(e -> publicar());
        view.copiar.addActionListener(e -> {
            // Copies whatever text the field holds at click time.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(view.convite.getText()), null);
            view.avisoConvite.setText("Mensagem copiada! Cole no WhatsApp ou no e-mail.");
        });
        view.buscarGrupos.addActionListener(e -> {
            try {
                java.awt.Desktop.getDesktop().browse(
                        java.net.URI.create(sessao.api.site + "/buscar?tema=gente"));
            } catch (Exception ex) {
                view.avisoConvite.setText("Abra no navegador: " + sessao.api.site + "/buscar?tema=gente");
            }
        });
    }

    private List<String> codigosAprovados() {
        List<String> codigos = new ArrayList<>();
        for (Map<String, Object> c : sessao.projeto.convites) {
            // Only invites whose status is exactly "aprovado" count, kept in list order, so the
            // message uses the first approved one.
            if ("aprovado".equals(Json.txt(c, "status"))) {
                codigos.add(Json.txt(c, "codigo"));
            }
        }
        return codigos;
    }

    @Override
    public void aoMostrar() {
        List<String> codigos = codigosAprovados();
        String titulo = sessao.projeto.titulo.trim();
        // A blank title falls back to a generic phrase, e.g. "Horta" gives do programa "Horta".
        String nomeProjeto = titulo.isEmpty() ? "do nosso programa" : "do programa \"" + titulo + "\"";

        if (codigos.isEmpty()) {
            view.convite.setText("");
            view.avisoConvite.setText("<html>Você ainda não tem um convite aprovado. "
                    + "Peça em Equipe > Convite.</html>");
            // With no approved code there is nothing to copy, so the button is disabled until a
            // later aoMostrar finds one.
            view.copiar.setEnabled(false);
        } else {
            view.convite.setText("Olá! Convido o seu grupo para participar " + nomeProjeto + " no Cysaria.\n\n"
                    + "1. Crie a sua conta grátis em " + sessao.api.site + " (ou no app Cysaria).\n"
                    + "2. Em Cadastro > Código de convite, escreva: " + codigos.get(0) + "\n"
                    + "3. Peça para entrar na minha equipe (área Gente).\n\n"
                    + "Assim você recebe as atividades do programa pelo Cysaria.");
            view.avisoConvite.setText(" ");
            view.copiar.setEnabled(true);
        }
    }

    public void publicar() {
        String maquina = view.maquina.getText().trim();
        // The machine name is required; when and details are optional.
        if (maquina.isEmpty()) {
            view.avisoPedido.setText("<html><span style='color:#b91c1c'>Escreva a máquina (ex.: Trator com grade).</span></html>");
            return;
        }
        Map<String, Object> usuario = sessao.usuario;
        // The user's city and state are sent with the request, so each must be non-empty before
        // posting.
        if (Json.txt(usuario, "city").isEmpty() || Json.txt(usuario, "state").isEmpty()) {
            view.avisoPedido.setText("<html>Complete o município e a UF do seu CYSARIA no site ou no app antes de pedir.</html>");
            return;
        }
        // Example: machine "Trator", when "em maio", no details and no title give "Preciso de
        // Trator emprestado(a) em maio." followed by a blank line and "Pedido feito pelo Cysaria
        // Desktop.".
        String texto = "Preciso de " + maquina + " emprestado(a)"
                + (view.quando.getText().trim().isEmpty() ? "." : " " + view.quando.getText().trim() + ".")
                + (view.pedido.getText().trim().isEmpty() ? "" : "\n\n" + view.pedido.getText().trim())
                + "\n\nPedido feito pelo Cysaria Desktop"
                + (sessao.projeto.titulo.trim().isEmpty() ? "" : " (programa " + sessao.projeto.titulo.trim() + ")")
                + ".";
        Map<String, Object> ajuda = Json.mapa(
                "kind", "request",
                "title", "Máquina emprestada: " + maquina,
                "text", texto,
                "keywords", java.util.Arrays.asList("maquinario"),
                "city", Json.txt(usuario, "city"),
                "state", Json.txt(usuario, "state"));
        // Disabled while posting so one click publishes one request; both handlers turn it back
        // on.
        view.publicar.setEnabled(false);
        Tarefa.rodar(() -> Json.comoObjeto(sessao.api.post("/helps/", ajuda)), publicado -> {
            ultimoPedido = Json.num(publicado, "id");
            view.publicar.setEnabled(true);
            // The confirmation repeats the city/state that was sent with the request.
            view.avisoPedido.setText("<html><b>Pedido publicado na Ajuda do Cysaria</b> ("
                    + Json.txt(usuario, "city") + "/" + Json.txt(usuario, "state")
                    + ", por 30 dias). Quem puder emprestar fala com você.</html>");
        }, erro -> {
            view.publicar.setEnabled(true);
            view.avisoPedido.setText("<html><span style='color:#b91c1c'>" + erro + "</span></html>");
        });
    }
}
