package com.cysaria.desktop;

import com.cysaria.desktop.controller.AppController;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Ponto de entrada do Cysaria Desktop: descobre o servidor, aplica o visual e
 * entrega o resto ao {@link AppController}.
 */
public final class App {

    private App() {
    }

    /** Versão do aplicativo. */
    public static final String VERSAO = "1.6.0";

    /**
     * Descobre o site do servidor: {@code --site} na linha de comando, depois
     * a propriedade {@code cysaria.site}, depois {@code config.properties} na
     * classpath, depois o site padrão.
     *
     * @param args argumentos recebidos pelo {@code main}
     * @return o site
     */
    public static String site(String[] args) {
        // The loop stops one short of the end, so a trailing "--site" with no value is ignored.
        // When the flag appears more than once, the first pair wins.
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--site".equals(args[i])) {
                return args[i + 1];
            }
        }
        String propriedade = System.getProperty("cysaria.site");
        // A blank property counts as unset and falls through to the config file.
        if (propriedade != null && !propriedade.trim().isEmpty()) {
            return propriedade;
        }
        Properties propriedades = new Properties();
        try (InputStream in =
                App.class.getResourceAsStream("/config.properties")) {
            if (in != null) {
                propriedades.load(in);
            }
        } catch (IOException ignorado) {
            // Sem config: cai no site padrão.
        }
        // With the file absent or unreadable, the Properties stay empty and the built-in default
        // is returned.
        return propriedades.getProperty("site", "https://site.example");
    }

    /**
     * Aplica o visual Nimbus com as cores do app, se estiver instalado. Se
     * faltar ou falhar, o app abre no visual padrão.
     */
    public static void visual() {
        try {
            for (UIManager.LookAndFeelInfo info
                    : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    // These keys go in before setLookAndFeel so that Nimbus builds its palette and
                    // font from them when it installs.
                    UIManager.put("nimbusBase", new Color(0x1f5f1f));
                    UIManager.put("nimbusFocus", new Color(0x22c55e));
                    UIManager.put("nimbusSelectionBackground", new Color(0x008a00));
                    UIManager.put("nimbusSelection", new Color(0x008a00));
                    UIManager.put("control", Color.WHITE);
                    UIManager.put("defaultFont", new Font("SansSerif", Font.PLAIN, 14));
                    UIManager.setLookAndFeel(info.getClassName());
                    return;
                }
            }
        } catch (Exception ignorado) {
            // Se não der, abre no visual padrão: ainda funciona.
        }
    }

    /**
     * Sobe a interface.
     *
     * @param args argumentos da linha de comando (ex.: {@code --site <endereço>})
     */
    public static void main(String[] args) {
        // The site is resolved on the main thread. It is final so the lambda below can capture it.
        final String site = site(args);
        // Nome do aplicativo no macOS.
        System.setProperty("apple.awt.application.name", "Cysaria Desktop");
        // visual() must run before the controller creates any component, or those components keep
        // the previous look. Both run on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            visual();
            new AppController(site).iniciar();
        });
    }
}
