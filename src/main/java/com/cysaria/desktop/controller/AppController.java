package com.cysaria.desktop.controller;

import com.cysaria.desktop.App;
import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.model.Sessao;
import com.cysaria.desktop.model.dados.Arquivo;
import com.cysaria.desktop.model.dados.Json;
import com.cysaria.desktop.model.dados.MapaImagem;
import com.cysaria.desktop.view.CalendarioView;
import com.cysaria.desktop.view.EquipeView;
import com.cysaria.desktop.view.Estilo;
import com.cysaria.desktop.view.InicioView;
import com.cysaria.desktop.view.Janela;
import com.cysaria.desktop.view.LoginView;
import com.cysaria.desktop.view.ParceriaView;
import com.cysaria.desktop.view.ProgramaView;
import com.cysaria.desktop.view.RecursoView;
import com.cysaria.desktop.view.ResultadosView;
import com.cysaria.desktop.view.SincronizandoView;

import java.awt.Desktop;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Controlador central: cria as telas e seus controladores, registra-as na
 * {@link Janela} e conduz os fluxos do menu (projeto, conta, navegação).
 */
public final class AppController {

    /** Dados em memória: app ↔ API. */
    public final Sessao sessao;
    /** A janela única (menu + telas). */
    public final Janela janela = new Janela();

    /**
     * Views are built in field initializers, which run before the constructor body, so every
     * controller below receives a ready view.
     */
    public final LoginView loginView = new LoginView();
    public final SincronizandoView sincronizandoView = new SincronizandoView();
    public final InicioView inicioView = new InicioView();
    public final EquipeView equipeView = new EquipeView();
    public final CalendarioView calendarioView = new CalendarioView();
    public final RecursoView recursoView = new RecursoView();
    public final ProgramaView programaView = new ProgramaView();
    public final ResultadosView resultadosView = new ResultadosView();
    public final ParceriaView parceriaView = new ParceriaView();

    public final LoginController login;
    public final SincronizacaoController sincronizacao;
    public final EquipeController equipe;
    public final CalendarioController calendario;
    public final RecursoController recurso;
    public final ProgramaController programa;
    public final ResultadosController resultados;
    public final ParceriaController parceria;
    public final XiaController xia;

    /** Controladores de tela (para avisar no {@code aoMostrar()}). */
    private final Map<String, Tela> telas = new LinkedHashMap<>();

    /**
     * Pasta para salvar sem perguntar: se não for null, salvar e gerar o
     * relatório usam nomes automáticos nesta pasta, sem abrir escolhedor.
     * Null = pergunta sempre.
     */
    public Path pastaAutomatica;

    /**
     * Liga tudo: cria a sessão, os controladores das telas, registra as telas
     * na janela e liga menu e botões a suas ações.
     *
     * @param site endereço do servidor (via {@link App#site(String[])});
     *             repassado também ao renderizador de mapas
     */
    public AppController(String site) {
        sessao = new Sessao(site);
        // This is a static field, so the last AppController created sets the site for every map
        // render.
        MapaImagem.site = site;
        // A successful login ends in aposLogin, which syncs and then opens the Início.
        login = new LoginController(sessao, loginView, this::aposLogin);
        sincronizacao = new SincronizacaoController(sessao, sincronizandoView);
        // The team screen can request a full sync that returns to "equipe" when done.
        equipe = new EquipeController(sessao, equipeView, () -> sincronizar(Janela.EQUIPE));
        calendario = new CalendarioController(sessao, calendarioView);
        recurso = new RecursoController(sessao, recursoView);
        programa = new ProgramaController(sessao, programaView, this::gerarRelatorio);
        resultados = new ResultadosController(sessao, resultadosView);
        parceria = new ParceriaController(sessao, parceriaView);
        xia = new XiaController(sessao, janela, inicioView.xia);

        // These three screens have no Tela controller, so ir() does not notify them. The Início is
        // refreshed by its own branch in ir().
        janela.adicionar(Janela.LOGIN, loginView);
        janela.adicionar(Janela.SINCRONIZANDO, sincronizandoView);
        janela.adicionar(Janela.INICIO, inicioView);
        adicionar(Janela.EQUIPE, equipeView, equipe);
        adicionar(Janela.CALENDARIO, calendarioView, calendario);
        adicionar(Janela.RECURSO, recursoView, recurso);
        adicionar(Janela.PROGRAMA, programaView, programa);
        adicionar(Janela.RESULTADOS, resultadosView, resultados);
        adicionar(Janela.PARCERIA, parceriaView, parceria);

        // Botões do Início levam às telas.
        for (Map.Entry<String, JButton> entrada : inicioView.botoes.entrySet()) {
            // The map key is used as the screen name, so it must match a name registered above.
            entrada.getValue().addActionListener(e -> ir(entrada.getKey()));
        }

        // Menu Arquivo e Exibir.
        Janela.ligar(janela.novo, this::novo);
        Janela.ligar(janela.abrir, this::abrir);
        Janela.ligar(janela.salvar, () -> salvar(false));
        Janela.ligar(janela.salvarComo, () -> salvar(true));
        Janela.ligar(janela.relatorio, this::gerarRelatorio);
        Janela.ligar(janela.sairConta, this::sairDaConta);
        Janela.ligar(janela.fechar, this::fechar);
        // If the current screen is login or sincronizando, sincronizar() redirects the destination
        // to "inicio".
        Janela.ligar(janela.sincronizar, () -> sincronizar(janela.atual()));
        for (Map.Entry<String, JMenuItem> entrada
                : janela.exibir.entrySet()) {
            Janela.ligar(entrada.getValue(), () -> ir(entrada.getKey()));
        }
        Janela.ligar(janela.sobre, this::sobre);
        Janela.ligar(janela.xia, () -> xia.abrir());
        Janela.ligar(janela.manual, () -> navegar(sessao.api.site + "/como-funciona#desktop"));

        // Fechar a janela passa pela confirmação de fechar().
        janela.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
    }

    /** Registra uma tela na janela e no mapa de controladores ({@code aoMostrar}). */
    private void adicionar(String nome, JComponent view, Tela controller) {
        janela.adicionar(nome, view);
        telas.put(nome, controller);
    }

    /** Abre a janela no login. */
    public void iniciar() {
        janela.mostrar(Janela.LOGIN);
        janela.status("Cysaria Desktop " + App.VERSAO + " · " + sessao.api.site);
        janela.setVisible(true);
    }

    // ---- navegação ------------------------------------------------------

    /**
     * Vai para uma tela: avisa o controlador, revê o Início e renova o
     * status.
     *
     * @param nome tela (ver {@code Janela#mostrar})
     */
    public void ir(String nome) {
        // The controller refreshes before its screen is shown. Names without a controller skip
        // this step.
        Tela controller = telas.get(nome);
        if (controller != null) {
            controller.aoMostrar();
        }
        if (Janela.INICIO.equals(nome)) {
            // The Início texts are rebuilt here because no Tela covers that screen.
            atualizarInicio();
            xia.conferir();
        }
        janela.mostrar(nome);
        // The status is updated last so it reflects anything aoMostrar changed.
        atualizarStatus();
    }

    /**
     * Após entrar: traz os dados frescos do servidor e abre o Início.
     */
    private void aposLogin() {
        sincronizar(Janela.INICIO);
    }

    /**
     * Traz os dados do servidor e, no fim, vai para a tela pedida. Se falhar,
     * avisa e vai mesmo assim com os dados que já havia.
     *
     * @param destino tela (via {@link Janela#mostrar})
     */
    public void sincronizar(String destino) {
        janela.mostrar(Janela.SINCRONIZANDO);
        sincronizacao.sincronizar(falha -> {
            if (falha != null) {
                JOptionPane.showMessageDialog(janela,
                        "Não deu para sincronizar tudo: " + falha
                        + "\nVocê pode continuar com o que já está no projeto.",
                        "Sincronização", JOptionPane.WARNING_MESSAGE);
            }
            // A sync never ends on the login or progress screen. Null, "login" and "sincronizando"
            // all resolve to the Início.
            ir(destino == null || Janela.LOGIN.equals(destino) || Janela.SINCRONIZANDO.equals(destino)
                    ? Janela.INICIO : destino);
        });
    }

    private void atualizarInicio() {
        String nome = Json.txt(sessao.usuario, "first_name");
        // An empty first name yields plain "Olá!".
        inicioView.ola.setText("Olá" + (nome.isEmpty() ? "" : ", " + nome) + "!");
        Projeto p = sessao.projeto;
        // O título vai escapado: o rótulo interpreta HTML.
        String titulo = p.titulo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        inicioView.projeto.setText("<html>"
                + (p.titulo.trim().isEmpty() ? "Projeto sem título" : "<b>" + titulo + "</b>")
                + " · " + p.equipesAtivas.size() + " equipe(s) ativa(s) · "
                + p.periodos.size() + " período(s) · " + p.recursos.size()
                + " recurso(s) · " + p.atividades.size() + " atividade(s)</html>");
    }

    /** Mostra na barra de status e no título a conta e o arquivo aberto. */
    private void atualizarStatus() {
        String conta = Json.txt(sessao.usuario, "email");
        // A null file means the project has never been saved.
        String nome = sessao.arquivo == null ? "projeto novo (não salvo)"
                : sessao.arquivo.getFileName().toString();
        janela.status((conta.isEmpty() ? "" : conta + " · ") + nome
                + (sessao.alterado ? " · alterações não salvas" : "") + " · " + sessao.api.site);
        janela.setTitle("Cysaria Desktop " + App.VERSAO + " — " + nome);
    }

    // ---- projeto (menu Arquivo) -----------------------------------------

    /**
     * Se houver alterações não salvas, pergunta o que fazer.
     *
     * @return true se pode prosseguir (salvou, descartou ou não havia nada)
     */
    private boolean podeDescartar() {
        if (!sessao.alterado) {
            return true;
        }
        int r = JOptionPane.showConfirmDialog(janela,
                "Há alterações não salvas no projeto. Salvar antes?", "Cysaria Desktop",
                JOptionPane.YES_NO_CANCEL_OPTION);
        // Cancel, or closing the dialog, aborts the caller's action.
        if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION) {
            return false;
        }
        // "Yes" saves first. If the save is cancelled or fails, this returns false and the caller
        // aborts too. "No" discards the changes.
        return r == JOptionPane.YES_OPTION ? salvar(false) : true;
    }

    /** Projeto novo, do zero (respeitando alterações pendentes). */
    private void novo() {
        if (!podeDescartar()) {
            return;
        }
        Projeto projeto = sessao.projeto;
        Projeto novo = new Projeto();
        // Mantém os cadastros da conta e os feriados.
        novo.grupos = projeto.grupos;
        novo.pessoas = projeto.pessoas;
        novo.convites = projeto.convites;
        novo.feriados.putAll(projeto.feriados);
        sessao.projeto = novo;
        sessao.arquivo = null;
        // A fresh project starts unmodified, so the next podeDescartar() does not prompt.
        sessao.alterado = false;
        ir(Janela.INICIO);
    }

    /** Abre um {@code .mee} pelo escolhedor. */
    private void abrir() {
        if (!podeDescartar()) {
            return;
        }
        JFileChooser c = escolhedor();
        if (c.showOpenDialog(janela) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        abrir(c.getSelectedFile().toPath());
    }

    /**
     * Abre um {@code .mee} específico. Conserva do projeto atual o que o
     * arquivo não traz (feriados, grupos, pessoas).
     *
     * @param caminho arquivo a abrir
     * @return true se abriu
     */
    public boolean abrir(Path caminho) {
        try {
            Projeto projeto = Arquivo.abrir(caminho);
            // Each field falls back separately, and only when the file left it empty. Convites are
            // not carried over.
            if (projeto.feriados.isEmpty()) {
                projeto.feriados.putAll(sessao.projeto.feriados);
            }
            if (projeto.grupos.isEmpty()) {
                projeto.grupos = sessao.projeto.grupos;
            }
            if (projeto.pessoas.isEmpty()) {
                projeto.pessoas = sessao.projeto.pessoas;
            }
            // The session changes only after Arquivo.abrir succeeds. On IOException the current
            // project stays untouched.
            sessao.projeto = projeto;
            sessao.arquivo = caminho;
            sessao.alterado = false;
            ir(Janela.INICIO);
            return true;
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(janela,
                    "Não foi possível abrir: " + ex.getMessage(), "Abrir projeto",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Salva o projeto. Sem arquivo ainda, ou em "Salvar como", pergunta o
     * local (ou usa a {@link #pastaAutomatica}, se houver).
     *
     * @param como true = escolhe o local de novo ("Salvar como")
     * @return true se salvou
     */
    public boolean salvar(boolean como) {
        Path destino = sessao.arquivo;
        if (destino == null || como) {
            if (pastaAutomatica != null) {
                // Pasta automática: salvar não pergunta nada.
                destino = pastaAutomatica.resolve(nomeArquivo() + Arquivo.EXTENSAO);
            } else {
                JFileChooser c = escolhedor();
                c.setSelectedFile(new File(nomeArquivo() + Arquivo.EXTENSAO));
                if (c.showSaveDialog(janela) != JFileChooser.APPROVE_OPTION) {
                    return false;
                }
                destino = c.getSelectedFile().toPath();
                // The extension check ignores case: "Plano.MEE" is kept, while "plano" becomes
                // "plano.mee".
                if (!destino.getFileName().toString().toLowerCase().endsWith(Arquivo.EXTENSAO)) {
                    destino = destino.resolveSibling(destino.getFileName() + Arquivo.EXTENSAO);
                }
            }
        }
        try {
            Arquivo.salvar(sessao.projeto, destino);
            // The file and the clean flag are updated only after a successful write. A failed save
            // keeps the old path and the unsaved state.
            sessao.arquivo = destino;
            sessao.alterado = false;
            atualizarStatus();
            return true;
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(janela,
                    "Não foi possível salvar: " + ex.getMessage(), "Salvar projeto",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Nome sugerido para salvar: o título do projeto, minúsculo, com traços,
     * e só letras/números/espaço/traço/sublinhado.
     *
     * @return nome de arquivo sem extensão
     */
    private String nomeArquivo() {
        String titulo = sessao.projeto.titulo.trim().isEmpty() ? "projeto"
                : sessao.projeto.titulo.trim();
        // The title is trimmed first, so edge spaces never become dashes. Example: "Horta & Pomar"
        // drops "&" to give "Horta  Pomar", then "horta--pomar". A blank title gives "projeto".
        return titulo.replaceAll("[^\\p{L}\\p{N} _-]", "").replace(' ', '-').toLowerCase();
    }

    /**
     * Gera o PDF do plano. Com {@link #pastaAutomatica}, salva como
     * {@code plano-projeto.pdf} nessa pasta; senão pergunta o local e abre o
     * arquivo no leitor padrão.
     */
    public void gerarRelatorio() {
        Path destino;
        if (pastaAutomatica != null) {
            // The name is fixed, so every report made in automatic mode targets the same path.
            destino = pastaAutomatica.resolve(Arquivo.PDF);
        } else {
            JFileChooser c = new JFileChooser();
            c.setFileFilter(new FileNameExtensionFilter("PDF", "pdf"));
            c.setSelectedFile(new File(Arquivo.PDF));
            if (c.showSaveDialog(janela) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            destino = c.getSelectedFile().toPath();
        }
        try {
            Arquivo.salvarPdf(sessao.projeto, destino);
            // The viewer opens only when the user picked the location. Automatic mode writes
            // without opening anything.
            if (pastaAutomatica == null && Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(destino.toFile());
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(janela,
                    "Não foi possível gerar o relatório: " + ex.getMessage(),
                    "Relatório", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Escolhedor de arquivos filtrado para {@code .mee}. */
    private static JFileChooser escolhedor() {
        JFileChooser c = new JFileChooser();
        c.setFileFilter(new FileNameExtensionFilter("Projeto do Cysaria (.mee)", "mee"));
        return c;
    }

    // ---- conta ----------------------------------------------------------

    /** Sai da conta na API e volta ao login zerado. */
    private void sairDaConta() {
        if (!podeDescartar()) {
            return;
        }
        // The Xia panel is closed before the API session ends.
        xia.fechar();
        sessao.api.sair();
        // Only the account data is reset. The open project and file stay in the session.
        sessao.usuario = new LinkedHashMap<>();
        login.reiniciar();
        janela.mostrar(Janela.LOGIN);
        atualizarStatus();
    }

    /** Confirma (com o que está pendente) e encerra o programa. */
    private void fechar() {
        if (!podeDescartar()) {
            return;
        }
        // The window is disposed before the JVM exits.
        janela.dispose();
        System.exit(0);
    }

    /** Diálogo "Sobre". */
    public void sobre() {
        JOptionPane.showMessageDialog(janela, sobreTexto(), "Sobre o Cysaria Desktop",
                JOptionPane.INFORMATION_MESSAGE, Estilo.icone("cysaria-logo.png", 72));
    }

    /** Texto do diálogo (HTML simples), montado a partir do estado em runtime. */
    public String sobreTexto() {
        return "<html><b style='font-size:16px'>Cysaria Desktop</b><br>Versão " + App.VERSAO
                + "<br><br>Planejamento de programas do Cysaria: equipes, calendário,"
                + "<br>recursos, atividades no mapa e relatório.<br><br>Servidor: "
                + sessao.api.site
                + "<br>Java " + System.getProperty("java.version")
                + "<br>Mapas: © colaboradores do OpenStreetMap</html>";
    }

    /** Abre uma página no navegador; se não der, mostra o endereço. */
    private void navegar(String url) {
        try {
            // If the desktop API is unsupported or browsing fails, the catch shows the address
            // instead.
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(janela, "Abra no navegador: " + url);
        }
    }
}
