/*
 * Signs the desktop in through the browser. entrar asks the server for a code, shows it, opens the
 * returned url and starts esperar. esperar polls the token endpoint with the returned secret on a
 * Swing timer until tokens arrive or the code's validity runs out. The timer stays in espera so
 * reiniciar can stop a running poll, and url stays set for the open-again button. On success the
 * tokens go to sessao.api and aoEntrar runs.
 */
package com.cysaria.desktop.controller;

import com.cysaria.desktop.model.Sessao;
import com.cysaria.desktop.model.dados.Json;
import com.cysaria.desktop.view.LoginView;

/** Autorização no navegador. O usuário confere o mesmo código dos dois lados e autoriza lá. */
public final class LoginController {

    private final Sessao sessao;
    private final LoginView view;
    private final Runnable aoEntrar;

    /**
     * Polling timer; null until the first code arrives.
     */
    private javax.swing.Timer espera;
    private String url;

    public LoginController(Sessao sessao, LoginView view, Runnable aoEntrar) {
        this.sessao = sessao;
        this.view = view;
        this.aoEntrar = aoEntrar;

        view.entrar.addActionListener(e -> entrar());
        view.abrirDeNovo.addActionListener(e -> abrirNavegador());
    }

    /**
     * Stops any running poll and puts the view back to its start state with Entrar enabled.
     */
    public void reiniciar() {
        if (espera != null) espera.stop();
        view.codigo.setText(" ");
        view.situacao.setText(" ");
        view.entrar.setEnabled(true);
        view.abrirDeNovo.setVisible(false);
    }

    public String codigo() {
        return view.codigo.getText().trim();
    }

    private void entrar() {
        // Stays disabled while waiting and is re-enabled only on expiry or error, so one code is
        // requested at a time.
        view.entrar.setEnabled(false);
        view.situacao.setText("Pedindo o código...");
        Tarefa.rodar(() -> Json.comoObjeto(sessao.api.post("/desktop/login/", null)), dados -> {
            view.codigo.setText(Json.txt(dados, "codigo"));
            url = Json.txt(dados, "url");
            view.situacao.setText("<html><div style='text-align:center'>"
                    + "Confira o código no navegador e toque em <b>Autorizar o Cysaria Desktop</b>."
                    + "<br>Aguardando a autorização...</div></html>");
            view.abrirDeNovo.setVisible(true);
            abrirNavegador();
            // The poll interval is at least 2 seconds, e.g. intervalo_s 0 or 1 becomes 2;
            // validade_s limits how long polling goes on.
            esperar(Json.txt(dados, "segredo"),
                    (int) Math.max(2, Json.num(dados, "intervalo_s")),
                    Json.num(dados, "validade_s"));
        }, erro -> {
            view.situacao.setText(erro);
            view.entrar.setEnabled(true);
        });
    }

    private void abrirNavegador() {
        // url stays null until the first login answer. The system property
        // cysaria.semNavegador=true skips opening the browser.
        if (url == null || Boolean.getBoolean("cysaria.semNavegador")) return;
        try {
            java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
        } catch (Exception e) {
            view.situacao.setText("<html>Abra no navegador: <b>" + url + "</b></html>");
        }
    }

    private void esperar(String segredo, int intervaloS, long validadeS) {
        // The deadline is fixed once, e.g. validade_s 300 gives now plus 300000 ms, and each tick
        // compares the clock against it.
        long limite = System.currentTimeMillis() + validadeS * 1000;
        espera = new javax.swing.Timer(intervaloS * 1000, null);
        espera.addActionListener(e -> {
            if (System.currentTimeMillis() > limite) {
                espera.stop();
                view.situacao.setText("O código venceu. Toque em Entrar de novo.");
                view.entrar.setEnabled(true);
                return;
            }
            // Each tick stops the timer before its request, so requests never overlap; restart
            // resumes it only when the answer carries no access token.
            espera.stop();
            Tarefa.rodar(() -> Json.comoObjeto(sessao.api.post(
                    "/desktop/login/token/", Json.mapa("segredo", segredo))), dados -> {
                // Only status 200 with an access key means authorized; any other answer counts as
                // still waiting.
                if (Json.num(dados, "_status") == 200 && dados.containsKey("access")) {
                    sessao.api.tokens(Json.txt(dados, "access"), Json.txt(dados, "refresh"));
                    view.situacao.setText("Autorizado!");
                    aoEntrar.run();
                } else {
                    espera.restart();
                }
            }, erro -> {
                // An error ends polling; the user must press Entrar again.
                view.situacao.setText(erro);
                view.entrar.setEnabled(true);
            });
        });
        espera.start();
    }
}
