/*
 * Edits the program's activities. The title and description fields write straight into
 * sessao.projeto as the user types. aoMostrar reloads periods, eligible people and resources from
 * the project into the form. enviar turns the form into a Projeto.Atividade and posts it as
 * multipart with an optional JPEG photo. The activity is added to projeto.atividades only after
 * the server answers. The pessoas list runs parallel to the person combo, and imagemBase64 holds
 * the chosen photo until the form is cleared.
 */
package com.cysaria.desktop.controller;

import com.cysaria.desktop.model.Projeto;
import com.cysaria.desktop.model.Sessao;
import com.cysaria.desktop.model.dados.Json;
import com.cysaria.desktop.model.dados.Relatorio;
import com.cysaria.desktop.view.ProgramaView;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.text.JTextComponent;

/** Atividades do programa: título, descrição, período, pessoa, recursos, local e foto. */
public final class ProgramaController implements Tela {

    private final Sessao sessao;
    private final ProgramaView view;
    private final Runnable gerarRelatorio;
    /**
     * Each entry is {person id, team id} for the combo item at the same index; both are rebuilt
     * together in aoMostrar.
     */
    private final List<long[]> pessoas = new ArrayList<>();
    /**
     * Last chosen photo as base64 JPEG; empty means the activity goes without one.
     */
    private String imagemBase64 = "";
    /**
     * Raised while aoMostrar writes into the fields, so the document listeners neither copy those
     * values back nor mark the session changed.
     */
    private boolean preenchendo;

    public ProgramaController(Sessao sessao, ProgramaView view, Runnable gerarRelatorio) {
        this.sessao = sessao;
        this.view = view;
        this.gerarRelatorio = gerarRelatorio;

        ligar(view.tituloPrograma, texto -> sessao.projeto.titulo = texto);
        ligar(view.descricaoPrograma, texto -> sessao.projeto.descricao = texto);

        view.relatorio.addActionListener(e -> gerarRelatorio.run());
        view.imagem.addActionListener(e -> escolherImagem());
        view.enviar.addActionListener(e -> enviar());
        view.limpar.addActionListener(e -> limpar());

        view.limparMapa.addActionListener(e -> view.mapa.limpar());
        view.mais.addActionListener(e -> view.mapa.zoom(1));
        view.menos.addActionListener(e -> view.mapa.zoom(-1));
    }

    /** Guarda o campo no projeto a cada digitação. */
    private void ligar(JTextComponent campo, Consumer<String> onde) {
        // Every insert, removal or attribute change stores the whole field text, e.g. typing one
        // letter saves the full new title and calls sessao.mudou().
        campo.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            void mudou() {
                if (preenchendo) {
                    return;
                }
                onde.accept(campo.getText());
                sessao.mudou();
            }

            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                mudou();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                mudou();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
                mudou();
            }
        });
    }

    @Override
    public void aoMostrar() {
        Projeto p = sessao.projeto;

        preenchendo = true;
        // setText runs only when the field differs, so a field already matching the project is
        // left untouched.
        if (!view.tituloPrograma.getText().equals(p.titulo)) {
            view.tituloPrograma.setText(p.titulo);
        }
        if (!view.descricaoPrograma.getText().equals(p.descricao)) {
            view.descricaoPrograma.setText(p.descricao);
        }
        // The previously selected period is reselected by equality after the list is rebuilt.
        Object periodoAnterior = view.periodo.getSelectedItem();
        view.periodo.removeAllItems();
        p.periodos.forEach(view.periodo::addItem);
        if (periodoAnterior != null) {
            view.periodo.setSelectedItem(periodoAnterior);
        }

        // The person is restored by position, not by id, and only while that index still exists in
        // the new list.
        int indice = view.pessoa.getSelectedIndex();
        view.pessoa.removeAllItems();
        pessoas.clear();
        for (long[] par : p.pessoasElegiveis()) {
            pessoas.add(par);
            view.pessoa.addItem(p.pessoaNome(par[0]) + " — " + p.grupoNome(par[1]));
        }
        if (indice >= 0 && indice < pessoas.size()) {
            view.pessoa.setSelectedIndex(indice);
        }

        view.recursos.clear();
        p.recursos.forEach(view.recursos::addElement);
        preenchendo = false;

        // Missing people is reported before missing periods; with both present the notice is
        // blanked.
        if (pessoas.isEmpty()) {
            view.aviso.setText("<html>Ninguém pode receber atividades ainda: ative uma equipe em "
                    + "Equipe e convide pessoas com o seu código (elas entram na equipe e se "
                    + "cadastram com o convite).</html>");
        } else if (p.periodos.isEmpty()) {
            view.aviso.setText("Crie um período no Calendário primeiro.");
        } else {
            view.aviso.setText(" ");
        }
        // The activity table is rebuilt on every show.
        tabela();
    }

    private void tabela() {
        Projeto p = sessao.projeto;
        view.modelo.setRowCount(0);
        for (Projeto.Atividade a : p.atividades) {
            // An activity whose period id is not found shows an empty period cell.
            Projeto.Periodo periodo = p.periodo(a.periodo);
            view.modelo.addRow(new Object[]{
                    a.id,
                    a.titulo,
                    periodo == null ? "" : periodo.nome,
                    a.pessoaNome,
                    String.join(", ", a.recursos),
                    Relatorio.situacao(a)
            });
        }
    }

    private void escolherImagem() {
        JFileChooser seletor = new JFileChooser();
        seletor.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Imagens (JPG, PNG)", "jpg", "jpeg", "png"));
        if (seletor.showOpenDialog(view) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File arquivo = seletor.getSelectedFile();
        try {
            BufferedImage imagem = ImageIO.read(arquivo);
            // ImageIO.read returns null for a format it can't decode; raising an IOException sends
            // that case through the same error notice.
            if (imagem == null) {
                throw new IOException("formato não reconhecido");
            }
            this.imagem(imagem);
        } catch (IOException e) {
            view.aviso.setText("Não foi possível abrir a imagem: " + e.getMessage());
        }
    }

    /** Reduz a foto (máximo 1280 px) e a guarda para a atividade. */
    public void imagem(BufferedImage original) throws IOException {
        int largura = original.getWidth();
        int altura = original.getHeight();
        // The longest side is scaled to at most 1280 px and never enlarged, e.g. 4000x3000 gives
        // fator 0.32 and 1280x960, while 800x600 keeps fator 1.
        double fator = Math.min(1, 1280.0 / Math.max(largura, altura));
        int w = (int) Math.round(largura * fator);
        int h = (int) Math.round(altura * fator);

        // RGB without alpha, matching the JPEG written below.
        BufferedImage menor = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = menor.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(original, 0, 0, w, h, null);
        g.dispose();

        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        ImageIO.write(menor, "jpg", saida);
        imagemBase64 = Base64.getEncoder().encodeToString(saida.toByteArray());

        // The preview is 110 px high and width -1 keeps the aspect ratio, e.g. 1280x960 gives
        // about 147x110.
        Image miniatura = menor.getScaledInstance(-1, 110, Image.SCALE_SMOOTH);
        view.previa.setText("");
        view.previa.setIcon(new ImageIcon(miniatura));
    }

    /**
     * Clears the activity fields, photo, map and notice; period, person and the program title stay
     * as they are.
     */
    private void limpar() {
        view.titulo.setText("");
        view.descricao.setText("");
        view.listaRecursos.clearSelection();
        imagemBase64 = "";
        view.previa.setIcon(null);
        view.previa.setText("Sem imagem");
        view.mapa.limpar();
        view.aviso.setText(" ");
    }

    /** Envia a atividade ao servidor, que notifica a pessoa. */
    public void enviar() {
        Projeto p = sessao.projeto;

        Projeto.Periodo periodo = (Projeto.Periodo) view.periodo.getSelectedItem();
        int indicePessoa = view.pessoa.getSelectedIndex();
        String titulo = view.titulo.getText().trim();
        // Period, person and title are required; description, resources, place and photo are
        // optional.
        if (periodo == null || indicePessoa < 0 || titulo.isEmpty()) {
            view.aviso.setText("<html><span style='color:#b91c1c'>Escolha o período e a pessoa "
                    + "e escreva o título da atividade.</span></html>");
            return;
        }

        Projeto.Atividade atividade = new Projeto.Atividade();
        // The local id is taken before sending and also names the uploaded file, as id plus
        // ".jpg".
        atividade.id = p.proximaAtividade();
        atividade.titulo = titulo;
        // An empty description falls back to the title.
        atividade.descricao = view.descricao.getText().trim().isEmpty()
                ? titulo : view.descricao.getText().trim();
        atividade.periodo = periodo.id;
        atividade.pessoa = pessoas.get(indicePessoa)[0];
        atividade.grupo = pessoas.get(indicePessoa)[1];
        atividade.pessoaNome = p.pessoaNome(atividade.pessoa);
        // Only resource ids are stored; p.recurso looks up their text again when the description
        // is built.
        view.listaRecursos.getSelectedValuesList().forEach(r -> atividade.recursos.add(r.id));
        atividade.local = view.mapa.local();
        atividade.imagem = imagemBase64;

        // A descrição enviada leva também o período e os recursos escolhidos.
        StringBuilder texto = new StringBuilder(atividade.descricao);
        texto.append("\n\nPeríodo: ").append(periodo);
        if (!atividade.recursos.isEmpty()) {
            texto.append("\nRecursos:");
            for (String id : atividade.recursos) {
                texto.append("\n- ").append(p.recurso(id));
            }
        }

        Map<String, String> campos = new LinkedHashMap<>();
        campos.put("pessoa", String.valueOf(atividade.pessoa));
        campos.put("grupo", String.valueOf(atividade.grupo));
        campos.put("programa", p.titulo.trim().isEmpty() ? "Programa" : p.titulo.trim());
        campos.put("titulo", atividade.titulo);
        // The text is cut to its first 4000 characters, so a long description can lose the
        // appended period and resource lines.
        campos.put("descricao", texto.length() > 4000
                ? texto.substring(0, 4000) : texto.toString());
        campos.put("inicio", periodo.inicio.toString());
        campos.put("fim", periodo.fim.toString());
        campos.put("local", Json.escrever(atividade.local.json()));

        // The stored base64 is decoded back to JPEG bytes; null when no photo was chosen.
        byte[] foto = atividade.imagem.isEmpty()
                ? null : Base64.getDecoder().decode(atividade.imagem);

        view.enviar.setEnabled(false);
        view.aviso.setText("Enviando...");
        Tarefa.rodar(() -> Json.comoObjeto(sessao.api.multipart(
                "/desktop/atividades/", campos, "imagem", foto, atividade.id + ".jpg")), dados -> {
            atividade.servidor = Json.num(dados, "id");
            atividade.situacao = Json.txt(dados, "status");
            // Stored only after the server accepts it, carrying the server id and status.
            p.atividades.add(atividade);
            sessao.mudou();

            view.enviar.setEnabled(true);
            // limpar blanks the notice, so it must run before the success message is set.
            limpar();
            view.aviso.setText("<html><b>Atividade " + atividade.id + " enviada!</b> "
                    + atividade.pessoaNome + " recebe a notificação; acompanhe em Resultados.</html>");
            // Redraws the table so the new activity appears.
            tabela();
        }, erro -> {
            view.enviar.setEnabled(true);
            view.aviso.setText("<html><span style='color:#b91c1c'>Não foi enviada: "
                    + erro + "</span></html>");
        });
    }

    /**
     * Returns the report action given to the constructor, the same one the report button runs.
     */
    public Runnable relatorio() {
        return gerarRelatorio;
    }
}
