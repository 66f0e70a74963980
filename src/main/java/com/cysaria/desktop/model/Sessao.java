package com.cysaria.desktop.model;

import com.cysaria.desktop.model.dados.Api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Estado da aplicação: o cliente da API, o usuário e o programa em edição.
 */
public final class Sessao
{
    public final Api api;
    public Map<String, Object> usuario = new LinkedHashMap<>();
    public Projeto projeto = new Projeto();

    /** Arquivo do programa em edição. */
    public Path arquivo;

    /**
     * Only mudou() sets it in this class; nothing here clears it.
     */
    public boolean alterado;

    public Sessao(String site)
    {
        this.api = new Api(site);
    }

    public void mudou()
    {
        alterado = true;
    }
}
