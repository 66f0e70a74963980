package com.cysaria.desktop.controller;

/** Contrato mínimo: todo controller sabe se recarregar quando a tela aparece. */
public interface Tela {
  /**
   * Runs each time the screen appears, so it must rebuild its contents from the session.
   */
  void aoMostrar();
}
