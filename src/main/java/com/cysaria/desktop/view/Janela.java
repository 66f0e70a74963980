/*
 * Builds the main window: a menu bar over a CardLayout panel that shows one named screen at a
 * time, plus a one-line status bar at the bottom. Outside code registers each screen with
 * adicionar under one of the name constants and switches screens with mostrar. mostrar also
 * enables or disables the menu items that only make sense after login. The menu items are public
 * fields, so outside code attaches behaviour to them with ligar.
 */
package com.cysaria.desktop.view;

import com.cysaria.desktop.App;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultEditorKit;

/** A moldura principal: menu + as telas alternadas. */
public final class Janela extends JFrame {
    /**
     * Screen names serve as CardLayout keys and form the component names ("tela-" + name). mostrar
     * treats only LOGIN and SINCRONIZANDO as logged-out screens.
     */
    public static final String LOGIN = "login";
    public static final String SINCRONIZANDO = "sincronizando";
    public static final String INICIO = "inicio";
    public static final String EQUIPE = "equipe";
    public static final String CALENDARIO = "calendario";
    public static final String RECURSO = "recurso";
    public static final String PROGRAMA = "programa";
    public static final String RESULTADOS = "resultados";
    public static final String PARCERIA = "parceria";

    private final CardLayout cartas = new CardLayout();
    private final JPanel telas = new JPanel(cartas);
    /**
     * Keeps the components registered by adicionar so tela(nome) can return them. If a name is
     * registered twice, the map holds only the latest component.
     */
    private final Map<String, JComponent> porNome = new LinkedHashMap<>();
    private final JLabel status = new JLabel(" ");
    /**
     * Starts as LOGIN before any mostrar call and changes only inside mostrar, so it reports the
     * last name requested, not the card CardLayout is showing.
     */
    private String atual = LOGIN;

    /** Itens dos menus; cada um é ligado à sua ação com ligar. */
    public final JMenuItem novo = item("Novo projeto", "menu-novo", KeyEvent.VK_N);
    public final JMenuItem abrir = item("Abrir projeto (.mee)...", "menu-abrir", KeyEvent.VK_O);
    public final JMenuItem salvar = item("Salvar", "menu-salvar", KeyEvent.VK_S);
    public final JMenuItem salvarComo = item("Salvar como...", "menu-salvar-como", 0);
    public final JMenuItem relatorio = item("Gerar relatório (plano-projeto.pdf)...", "menu-relatorio", KeyEvent.VK_P);
    public final JMenuItem sairConta = item("Sair da conta", "menu-sair-conta", 0);
    public final JMenuItem fechar = item("Fechar", "menu-fechar", KeyEvent.VK_Q);
    public final JMenuItem sincronizar = item("Sincronizar com o Cysaria", "menu-sincronizar", KeyEvent.VK_R);
    /**
     * Filled in the constructor, keyed by screen name, in the same order as the Exibir menu.
     */
    public final Map<String, JMenuItem> exibir = new LinkedHashMap<>();
    public final JMenuItem manual = item("Como usar (manual)", "menu-manual", 0);
    public final JMenuItem xia = item("XIA, a assistente virtual", "menu-xia", 0);
    public final JMenuItem sobre = item("Sobre", "menu-sobre", 0);

    public final JMenu menuArquivo = new JMenu("Arquivo");
    public final JMenu menuEditar = new JMenu("Editar");
    public final JMenu menuExibir = new JMenu("Exibir");
    public final JMenu menuAjuda = new JMenu("Ajuda");

    public Janela() {
        super("Cysaria Desktop " + App.VERSAO);
        // The close button by itself neither hides nor disposes the frame; any closing has to come
        // from a listener added elsewhere.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setSize(1280, 820);
        setLocationRelativeTo(null);
        // Estilo.icone can return null, and the frame icon is set only when it does not.
        if (Estilo.icone("cysaria-logo.png", 256) != null) {
            setIconImage(Estilo.icone("cysaria-logo.png", 256).getImage());
        }

        JMenuBar barra = new JMenuBar();

        menuArquivo.setName("menu-arquivo");
        for (JMenuItem item : new JMenuItem[]{novo, abrir, salvar, salvarComo}) menuArquivo.add(item);
        menuArquivo.addSeparator();
        menuArquivo.add(relatorio);
        menuArquivo.addSeparator();
        menuArquivo.add(sairConta);
        menuArquivo.add(fechar);

        menuEditar.setName("menu-editar");
        menuEditar.add(acaoTexto(new DefaultEditorKit.CutAction(), "Recortar", KeyEvent.VK_X));
        menuEditar.add(acaoTexto(new DefaultEditorKit.CopyAction(), "Copiar", KeyEvent.VK_C));
        menuEditar.add(acaoTexto(new DefaultEditorKit.PasteAction(), "Colar", KeyEvent.VK_V));

        menuExibir.setName("menu-exibir");
        String[][] nomes = {{INICIO, "Início"}, {EQUIPE, "Equipe"}, {CALENDARIO, "Calendário"},
                {RECURSO, "Recurso"}, {PROGRAMA, "Programa"}, {RESULTADOS, "Resultados"},
                {PARCERIA, "Parceria"}};
        // VK_1 through VK_9 are consecutive key codes, so the increment gives the seven screens
        // shortcut+1 (Início) through shortcut+7 (Parceria).
        int tecla = KeyEvent.VK_1;
        for (String[] n : nomes) {
            JMenuItem it = item(n[1], "menu-exibir-" + n[0], tecla++);
            exibir.put(n[0], it);
            menuExibir.add(it);
        }
        menuExibir.addSeparator();
        menuExibir.add(sincronizar);

        menuAjuda.setName("menu-ajuda");
        menuAjuda.add(xia);
        menuAjuda.add(manual);
        menuAjuda.add(sobre);

        barra.add(menuArquivo);
        barra.add(menuEditar);
        barra.add(menuExibir);
        barra.add(menuAjuda);
        setJMenuBar(barra);

        telas.setBackground(Estilo.FUNDO);
        add(telas, BorderLayout.CENTER);

        status.setName("status");
        status.setFont(Estilo.PEQUENA);
        status.setForeground(Estilo.CINZA);
        status.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Estilo.BORDA),
                BorderFactory.createEmptyBorder(4, 12, 4, 12)));
        add(status, BorderLayout.SOUTH);
    }

    /**
     * Creates a named menu item. A nonzero key becomes an accelerator combined with the platform's
     * menu shortcut modifier (Ctrl or Cmd); 0 leaves the item without a shortcut.
     */
    private static JMenuItem item(String texto, String nome, int tecla) {
        JMenuItem item = new JMenuItem(texto);
        item.setName(nome);
        if (tecla != 0) {
            item.setAccelerator(KeyStroke.getKeyStroke(tecla,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
        return item;
    }

    /** Recortar/copiar/colar funcionam em qualquer campo de texto da janela. */
    private static JMenuItem acaoTexto(AbstractAction acao, String nome, int tecla) {
        // The name replaces the action's default label, and the action works on whichever text
        // component has focus.
        acao.putValue(Action.NAME, nome);
        JMenuItem item = new JMenuItem(acao);
        // Unlike item, there is no zero check here, so every edit action gets an accelerator.
        item.setAccelerator(KeyStroke.getKeyStroke(tecla,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        return item;
    }

    /**
     * Registers a screen as a card under nome and names the component "tela-" + nome. Call it
     * before mostrar(nome), because CardLayout.show ignores unknown names while mostrar still
     * updates atual and the menus.
     */
    public void adicionar(String nome, JComponent componente) {
        componente.setName("tela-" + nome);
        porNome.put(nome, componente);
        telas.add(componente, nome);
    }

    public void mostrar(String nome) {
        atual = nome;
        cartas.show(telas, nome);
        // Example: mostrar(EQUIPE) enables the Exibir menu and the save, report and sign-out
        // items; mostrar(SINCRONIZANDO) disables them. novo, abrir, fechar and the Editar and
        // Ajuda menus are not touched.
        boolean logado = !LOGIN.equals(nome) && !SINCRONIZANDO.equals(nome);
        menuExibir.setEnabled(logado);
        for (JMenuItem item : new JMenuItem[]{salvar, salvarComo, relatorio, sairConta}) {
            item.setEnabled(logado);
        }
    }

    public String atual() {
        return atual;
    }

    public JComponent tela(String nome) {
        return porNome.get(nome);
    }

    /**
     * The label starts as a single space, so the bar keeps its text height before the first
     * message.
     */
    public void status(String mensagem) {
        status.setText(mensagem);
    }

    /**
     * Adds a listener that ignores the event and runs acao. Calling it twice on one item runs both
     * actions.
     */
    public static void ligar(JMenuItem item, Runnable acao) {
        item.addActionListener(e -> acao.run());
    }
}
