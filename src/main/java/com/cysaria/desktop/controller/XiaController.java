/*
 * Runs the assistant's chat window. A toolbar button opens a non-modal dialog that is built on
 * first use, and each question is added to the conversation and posted with recent history to
 * /xia/ in the background. The reply, or a fixed fallback when the reply is empty or the call
 * fails, is added back to the conversation and shown. conferir, and any reply flagged as
 * unavailable, turn the button and the send button on or off through disponivel.
 */
package com.cysaria.desktop.controller;

import com.cysaria.desktop.model.Sessao;
import com.cysaria.desktop.model.dados.Json;
import com.cysaria.desktop.view.Estilo;
import com.cysaria.desktop.view.XiaView;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;

/** A assistente virtual do Cysaria: uma janelinha que conversa com a API em {@code /xia/}. */
public final class XiaController {

  private static final String FALHA =
      "Não consegui entender sua pergunta agora. Que tal postar a pergunta no Fórum? Eu notifico a equipe e um humano responde em até 1 hora.";

  private final Sessao sessao;
  private final Frame janela;
  private final JButton botao;
  public final XiaView view = new XiaView();

  private JDialog dialogo;
  /**
   * Holds the full history of user and assistant turns in order; only its tail is sent.
   */
  private final List<Map<String, Object>> conversa = new ArrayList<>();
  /** A última resposta da assistente. */
  public String ultimaResposta = "";

  public XiaController(Sessao sessao, Frame janela, JButton botao) {
    this.sessao = sessao;
    this.janela = janela;
    this.botao = botao;
    botao.addActionListener(e -> abrir());
    view.enviar.addActionListener(e -> perguntar());
    view.pergunta.addActionListener(e -> perguntar());
    view.balao("xia", XiaView.OLA);
    view.balao("aviso", XiaView.AVISO);
  }

  /** Pergunta à API se a XIA está disponível e liga ou desliga o botão; sem resposta, deixa ligado. */
  public void conferir() {
    Tarefa.rodar(
        () -> Json.comoObjeto(sessao.api.get("/ia/status/")),
        r -> disponivel(!Boolean.FALSE.equals(r.get("disponivel"))),
        e -> disponivel(true));
  }

  private void disponivel(boolean valor) {
    botao.setEnabled(valor);
    botao.setToolTipText(
        valor ? "XIA, a assistente virtual" : "A XIA está indisponível no momento");
    botao.setBackground(valor ? Estilo.VERDE : new Color(0xA8A29E));
    view.enviar.setEnabled(valor);
    view.indisponivel.setText(
        valor ? " " : "A inteligência artificial do Cysaria está indisponível no momento.");
  }

  public void abrir() {
    // The dialog is built once on first open and reused; later calls only move it and show it.
    if (dialogo == null) {
      dialogo = new JDialog(janela, "XIA — assistente virtual", false);
      dialogo.setName("xia-janela");
      dialogo.setContentPane(view);
      dialogo.pack();
    }
    Point canto = janela.getLocationOnScreen();
    // Places the dialog 24 px inside the window's right edge and 80 px below its top. This is
    // worked out again on each open, so the dialog follows the window.
    int x = canto.x + janela.getWidth() - dialogo.getWidth() - 24;
    dialogo.setLocation(x, canto.y + 80);
    dialogo.setVisible(true);
    view.pergunta.requestFocusInWindow();
  }

  public void fechar() {
    if (dialogo != null) {
      dialogo.setVisible(false);
    }
  }

  public JDialog dialogo() {
    return dialogo;
  }

  public void perguntar() {
    String texto = view.pergunta.getText().trim();
    // A disabled send button means a request is running or the assistant is off, so the question
    // is ignored and stays in the field.
    if (texto.isEmpty() || !view.enviar.isEnabled()) {
      return;
    }
    view.pergunta.setText("");
    view.balao("user", texto);
    conversa.add(Json.mapa("role", "user", "text", texto));
    // Sends at most the last 12 turns, the new question included: with 15 stored, entries 3 to 14
    // are sent. The list is copied so later additions don't change what the background call sends.
    List<Map<String, Object>> mensagens =
        new ArrayList<>(conversa.subList(Math.max(0, conversa.size() - 12), conversa.size()));
    view.enviar.setEnabled(false);
    view.escrevendo.setText("A XIA está escrevendo...");

    Tarefa.rodar(
        () -> Json.comoObjeto(sessao.api.post("/xia/", Json.mapa("messages", mensagens))),
        r -> {
          responder(Json.txt(r, "reply").isEmpty() ? FALHA : Json.txt(r, "reply"));
          if (Boolean.TRUE.equals(r.get("indisponivel"))) {
            disponivel(false);
          }
        },
        e -> responder(FALHA));
  }

  private void responder(String texto) {
    conversa.add(Json.mapa("role", "xia", "text", texto));
    view.balao("xia", texto);
    view.escrevendo.setText(" ");
    // Sending is turned back on only if the assistant is still marked available.
    view.enviar.setEnabled(botao.isEnabled());
    this.ultimaResposta = texto;
  }
}
