package com.cysaria.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.cysaria.desktop.controller.AppController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import stubs.ServidorCysaria;

/**
 * Apoio dos testes: o programa roda na thread da interface, como no App.main, e os testes esperam
 * pelos resultados que aparecem na tela.
 */
public final class Apoio {

    private Apoio() {
    }

    /** Roda na thread da interface e devolve o resultado. */
    public static <T> T naTela(Callable<T> tarefa) {
        AtomicReference<T> resultado = new AtomicReference<>();
        AtomicReference<Exception> erro = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    resultado.set(tarefa.call());
                } catch (Exception e) {
                    erro.set(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (erro.get() != null) throw new IllegalStateException(erro.get());
        return resultado.get();
    }

    public static void fazer(Runnable tarefa) {
        naTela(() -> {
            tarefa.run();
            return null;
        });
    }

    /** Clica sem esperar: para o que abre um diálogo modal. */
    public static void clicarDepois(AbstractButton botao) {
        SwingUtilities.invokeLater(botao::doClick);
    }

    /** Espera (até 20 s) a condição, conferida na thread da interface. */
    public static void esperar(String oque, BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 20_000;
        while (!naTela(condicao::getAsBoolean)) {
            if (System.currentTimeMillis() > limite) fail("Não aconteceu: " + oque);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static ServidorCysaria servidor() throws IOException {
        return new ServidorCysaria(0, Path.of("stubs/dados.json")).iniciar();
    }

    /** Cria e inicia o programa como o App.main faz. */
    public static AppController abrir(String site) {
        return naTela(() -> {
            App.visual();
            AppController app = new AppController(site);
            app.iniciar();
            return app;
        });
    }

    /** Abre o endereço que o programa mandou abrir no navegador. */
    public static int navegar(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    /** Entrar → código → a página do servidor aberta → Início depois da sincronização. */
    public static AppController entrar(ServidorCysaria servidor) throws IOException {
        AppController app = abrir(servidor.endereco());
        fazer(app.loginView.entrar::doClick);
        esperar("o código na tela", () -> app.login.codigo().length() > 3);
        String codigo = naTela(app.login::codigo);
        assertEquals(200, navegar(servidor.enderecoAutorizacao(servidor.endereco(), codigo)));
        esperar("o Início", () -> "inicio".equals(app.janela.atual()));
        return app;
    }

    /** O diálogo do JOptionPane que estiver aberto. */
    public static JDialog dialogo() {
        AtomicReference<JDialog> achado = new AtomicReference<>();
        esperar("um diálogo", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && opcoes(d) != null) {
                    achado.set(d);
                    return true;
                }
            }
            return false;
        });
        return achado.get();
    }

    public static JOptionPane opcoes(Container c) {
        for (Component filho : c.getComponents()) {
            if (filho instanceof JOptionPane op) return op;
            JOptionPane dentro = filho instanceof Container sub ? opcoes(sub) : null;
            if (dentro != null) return dentro;
        }
        return null;
    }

    /** O texto do diálogo aberto. */
    public static String mensagem() {
        JDialog d = dialogo();
        return naTela(() -> String.valueOf(opcoes(d).getMessage()));
    }

    /**
     * Responde o diálogo aberto pelo botão (chave do UIManager, como
     * "OptionPane.okButtonText") e espera ele fechar.
     */
    public static void responder(String chave) {
        JDialog d = dialogo();
        String texto = UIManager.getString(chave, d.getLocale());
        AbstractButton botao = naTela(() -> botao(d, texto));
        if (botao == null) fail("Sem o botão " + texto);
        SwingUtilities.invokeLater(botao::doClick);
        esperar("o diálogo fechar", () -> !d.isShowing());
    }

    public static AbstractButton botao(Container c, String texto) {
        for (Component filho : c.getComponents()) {
            if (filho instanceof AbstractButton b && texto.equals(b.getText())) return b;
            AbstractButton dentro = filho instanceof Container sub ? botao(sub, texto) : null;
            if (dentro != null) return dentro;
        }
        return null;
    }

    /** Um componente pelo nome (setName), dentro do contêiner. */
    public static Component componente(Container c, String nome) {
        for (Component filho : c.getComponents()) {
            if (nome.equals(filho.getName())) return filho;
            Component dentro = filho instanceof Container sub ? componente(sub, nome) : null;
            if (dentro != null) return dentro;
        }
        return null;
    }

    /** O texto da barra de status da janela. */
    public static String status(AppController app) {
        return naTela(() -> ((JLabel) componente(app.janela.getContentPane(), "status")).getText());
    }

    /** Fecha tudo o que o teste abriu. */
    public static void fecharJanelas() {
        fazer(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }
}
