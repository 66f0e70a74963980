package com.cysaria.desktop.controller;

import com.cysaria.desktop.model.dados.Api;

import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

/**
 * A janela não pode engasgar esperando resposta: cada chamada da API roda num
 * {@link SwingWorker} e devolve o resultado na thread da interface.
 */
public final class Tarefa {

  private Tarefa() {}

  public static <T> void rodar(
      Trabalho<T> trabalho, Consumer<T> ok, Consumer<String> erro) {
    new SwingWorker<T, Void>() {
      @Override
      protected T doInBackground() throws Exception {
        return trabalho.fazer();
      }

      @Override
      protected void done() {
        try {
          ok.accept(get());
        } catch (ExecutionException e) {
          Throwable causa = e.getCause();
          // Api.Erro messages are shown as they are. Other failures get the prefix "Erro: ".
          erro.accept(causa instanceof Api.Erro ? causa.getMessage() : "Erro: " + causa);
        } catch (InterruptedException e) {
          // On interruption neither callback runs, and the thread's interrupt flag is set again.
          Thread.currentThread().interrupt();
        }
      }
    }.execute();
  }

  public interface Trabalho<T> {
    /**
     * Api.Erro is the only checked exception a task may throw.
     */
    T fazer() throws Api.Erro;
  }
}
