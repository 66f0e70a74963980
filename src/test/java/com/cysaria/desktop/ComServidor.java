package com.cysaria.desktop;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stubs.ServidorCysaria;

/** Base dos testes que falam com o substituto do servidor: um novo a cada teste. */
abstract class ComServidor {

    protected ServidorCysaria servidor;

    @BeforeEach
    void iniciarServidor() throws Exception {
        servidor = Apoio.servidor();
    }

    @AfterEach
    void fecharTudo() {
        Apoio.fecharJanelas();
        servidor.parar();
    }
}
