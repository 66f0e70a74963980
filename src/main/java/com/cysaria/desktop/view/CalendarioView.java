/*
 * Builds a Swing calendar screen with a card area holding month, year and six-year panels, a
 * selection action bar and a side list of periods, and turns clicks on drawn dates into lists of
 * dates passed to one listener. The holidays map, period list and marked set are handed in
 * together through dados and read by every panel while painting, so colours and labels change only
 * after the caller updates that state and the panels repaint. Each panel rebuilds its map of
 * clickable rectangles on every paint, so hit-testing follows the last drawn layout and a click
 * before the first paint does nothing. The visible panel is chosen by calling mostrar with a card
 * name, separately from the scale toggle buttons.
 */
package com.cysaria.desktop.view;

import com.cysaria.desktop.model.Datas;
import com.cysaria.desktop.model.Projeto;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;

/**
 * Visão do calendário nas três escalas (mês / ano / 6 anos) com:
 * <ul>
 *   <li>marcação de dias clicando nos quadrados (múltipla seleção);</li>
 *   <li>atalhos visíveis em cada nível: ▸ marca a semana, o cabeçalho do
 *       dia-da-semana marca todas as terças/quartas/etc., o nome do mês
 *       marca o mês inteiro;</li>
 *   <li>feriados, finais de semana em vermelho e períodos em verde;</li>
 *   <li>lista de períodos com botões "Ajustar dias", "Renomear" e "Excluir".</li>
 * </ul>
 * A view só desenha e delega cliques a um {@link Ouvinte}.
 */
public final class CalendarioView extends JPanel {

    /**
     * Receives the dates behind a clicked region: a day cell passes one date, while headers, week
     * markers and month or year titles pass every date they cover, and the receiver decides how to
     * toggle them.
     */
    public interface Ouvinte { void alternar(Collection<LocalDate> dias); }

    // Escalas
    public final JToggleButton visaoMes = new JToggleButton("Mês", true);
    public final JToggleButton visaoAno = new JToggleButton("Ano");
    public final JToggleButton visaoSeisAnos = new JToggleButton("6 anos");
    public final JButton anterior = Estilo.botao("◀", "calendario-anterior");
    public final JButton proximo = Estilo.botao("▶", "calendario-proximo");
    public final JButton hoje = Estilo.botao("Hoje", "calendario-hoje");

    // Seleção
    public final JButton marcarTudo = Estilo.botao("Marcar tudo", "calendario-marcar-tudo");
    public final JButton desmarcarTudo = Estilo.botao("Desmarcar tudo", "calendario-desmarcar-tudo");
    public final JButton criarPeriodo = Estilo.principal("Criar período com os dias marcados",
            "calendario-criar-periodo");
    /**
     * A single space rather than an empty string gives the label one text line of height from the
     * start, so the bar keeps its height before any hint is set.
     */
    public final JLabel dica = Estilo.texto(" ");

    // Lista de períodos
    public final DefaultListModel<Projeto.Periodo> periodos = new DefaultListModel<>();
    public final JList<Projeto.Periodo> listaPeriodos = new JList<>(periodos);
    public final JButton renomear = Estilo.botao("Renomear", "calendario-renomear");
    public final JButton editarDias = Estilo.botao("Ajustar dias", "calendario-editar-dias");
    public final JButton excluir = Estilo.botao("Excluir", "calendario-excluir");

    // Visões
    public final MesPainel mes = new MesPainel();
    public final AnoPainel ano = new AnoPainel();
    public final SeisAnosPainel seisAnos = new SeisAnosPainel();

    /**
     * Card names used by mostrar are "mes", "ano" and "seis", as registered in the constructor.
     */
    private final CardLayout cartas = new CardLayout();
    private final JPanel visoes = new JPanel(cartas);
    /**
     * Starts as a no-op, so clicks before ouvinte is called are ignored; setting it to null would
     * make the next click throw a NullPointerException.
     */
    private Ouvinte ouvinte = d -> {};
    /**
     * These three references are replaced wholesale by dados and stored without copying, so later
     * changes the caller makes to the same objects appear on the next repaint.
     */
    private Map<LocalDate, String> feriados = new LinkedHashMap<>();
    private List<Projeto.Periodo> lista = new ArrayList<>();
    private Set<LocalDate> marcados = new TreeSet<>();

    public CalendarioView() {
        super(new BorderLayout());
        JPanel tela = Estilo.tela();
        visaoMes.setName("calendario-mes");
        visaoAno.setName("calendario-ano");
        visaoSeisAnos.setName("calendario-seis-anos");
        // The group only keeps one scale toggle selected at a time; switching the visible card is
        // left to whoever calls mostrar.
        ButtonGroup g = new ButtonGroup();
        g.add(visaoMes);
        g.add(visaoAno);
        g.add(visaoSeisAnos);

        tela.add(Estilo.cabecalho("Calendário",
                "Clique nos dias para marcar (clique de novo para desmarcar). "
                        + "▸ marca a semana, o cabeçalho marca o dia da semana e "
                        + "o nome do mês marca o mês todo. Feriados em amarelo.",
                visaoMes, visaoAno, visaoSeisAnos, anterior, hoje, proximo), BorderLayout.NORTH);

        visoes.add(mes, "mes");
        visoes.add(ano, "ano");
        // Only the six-year panel sits in a scroll pane, since it has a fixed preferred height and
        // implements Scrollable; the month and year panels are stretched to the card area and
        // scale their grids to it.
        visoes.add(new JScrollPane(seisAnos), "seis");

        JPanel centro = new JPanel(new BorderLayout(6, 6));
        centro.setOpaque(false);
        centro.add(visoes, BorderLayout.CENTER);
        // Barra de ações da seleção
        JPanel barra = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        barra.setOpaque(false);
        barra.add(marcarTudo);
        barra.add(desmarcarTudo);
        barra.add(criarPeriodo);
        dica.setName("calendario-dica");
        barra.add(dica);
        centro.add(barra, BorderLayout.SOUTH);
        tela.add(centro, BorderLayout.CENTER);

        // Lateral: lista de períodos
        JPanel lateral = new JPanel(new BorderLayout(6, 6));
        lateral.setOpaque(false);
        // In the EAST slot BorderLayout honours only the preferred width, so 310 px fixes the
        // sidebar width while the 100 px height is stretched to the available space.
        lateral.setPreferredSize(new Dimension(310, 100));
        lateral.add(Estilo.subtitulo("Períodos"), BorderLayout.NORTH);
        listaPeriodos.setName("calendario-periodos");
        listaPeriodos.setFont(Estilo.NORMAL);
        lateral.add(new JScrollPane(listaPeriodos), BorderLayout.CENTER);
        JPanel botoes = new JPanel(new GridLayout(1, 3, 6, 0));
        botoes.setOpaque(false);
        botoes.add(editarDias);
        botoes.add(renomear);
        botoes.add(excluir);
        lateral.add(botoes, BorderLayout.SOUTH);
        tela.add(lateral, BorderLayout.EAST);

        add(tela);
    }

    public void ouvinte(Ouvinte o) { ouvinte = o; }

    /**
     * Shows the card registered under the given name; CardLayout ignores a name that matches no
     * card, leaving the current view in place.
     */
    public void mostrar(String c) { cartas.show(visoes, c); }

    /** Recebe feriados, lista de períodos e dias marcados (o estado). */
    public void dados(Map<LocalDate, String> feriados, List<Projeto.Periodo> periodos,
                      Set<LocalDate> marcados) {
        this.feriados = feriados;
        this.lista = periodos;
        this.marcados = marcados;
        // Preserva a seleção da lista depois de recriar o modelo.
        var sel = listaPeriodos.getSelectedValue();
        this.periodos.clear();
        // Here the bare name periodos is the parameter, which shadows the list-model field that
        // the clear call reaches through this.periodos.
        periodos.forEach(this.periodos::addElement);
        if (sel != null && periodos.contains(sel)) {
            listaPeriodos.setSelectedValue(sel, false);
        }
        // All three panels are repainted, not only the visible one, so whichever card is shown
        // next paints with the new state and rebuilds its click areas.
        mes.repaint();
        ano.repaint();
        seisAnos.repaint();
    }

    private Projeto.Periodo periodoDe(LocalDate d) {
        // Returns the first period in list order whose contem accepts the date, so where periods
        // overlap the earlier one supplies the colour and label; null means no period covers the
        // day. The scan is linear and runs for each day drawn.
        for (var p : lista) if (p.contem(d)) return p;
        return null;
    }

    private static final Color MARCADO = new Color(0x93C5FD);
    private static final Color VERDE_PERIODO = new Color(0xBBF7D0);

    /** Fundo de um dia: marcado ganha destaque máximo; feriado em amarelo; período em verde. */
    private Color fundo(LocalDate d) {
        // Checks run in priority order: a marked holiday inside a period is painted MARCADO, an
        // unmarked holiday inside a period is yellow, and only an unmarked non-holiday in a period
        // is green.
        if (marcados.contains(d)) return MARCADO;
        if (feriados.containsKey(d)) return Estilo.AMARELO;
        if (periodoDe(d) != null) return VERDE_PERIODO;
        return Color.WHITE;
    }

    // --- painéis por nível: clique dispara o ouvinte com os dias da célula/grupo

    /** Resolve o recorte (célula de mês, célula de ano, semana, dia da semana,
     *  mês) sob o clique e entrega ao ouvinte a lista de dias a alternar. */
    private abstract class Painel extends JPanel {
        /** Regiões clicáveis mapeadas durante o último desenho. */
        protected final Map<Rectangle, List<LocalDate>> areas = new LinkedHashMap<>();

        Painel(String nomeTeste) {
            setName(nomeTeste);
            setBackground(Color.WHITE);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // Entries are tested in insertion order and the first rectangle containing the
                    // point wins, so overlapping regions resolve to the one added earliest during
                    // paint; an empty map, as before the first paint, makes the click do nothing.
                    for (var par : areas.entrySet()) {
                        if (par.getKey().contains(e.getPoint())) {
                            ouvinte.alternar(par.getValue());
                            return;
                        }
                    }
                }
            });
        }

        protected void area(Rectangle r, List<LocalDate> dias) {
            // Rectangle compares by value, so adding a region identical to an earlier one replaces
            // its dates while keeping the earlier position in the iteration order.
            areas.put(r, dias);
        }

        /** Todos os dias representados no painel. */
        public abstract List<LocalDate> visiveis();

        protected Graphics2D preparar(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Clearing here makes every paint start from an empty region map, so a subclass must
            // call preparar before any area call or its new regions would be discarded.
            areas.clear();
            return g2;
        }
    }

    /** Tela de um mês: cabeçalho clicável (o mês inteiro), uma faixa por dia da
     *  semana (todas as terças, etc.) e o clique no dia alterna aquele dia. */
    public final class MesPainel extends Painel {
        /**
         * Must hold the first day of a month: the grid offset in paintComponent reads this date's
         * own weekday, while diasDoMes and the title use only its month and year.
         */
        public LocalDate mesAtual = LocalDate.now().withDayOfMonth(1);

        MesPainel() {
            super("calendario-painel-mes");
            setBorder(BorderFactory.createLineBorder(Estilo.BORDA));
        }

        @Override public List<LocalDate> visiveis() { return diasDoMes(mesAtual); }

        /** Alterna um dia sem depender das coordenadas na tela. */
        public void clicar(LocalDate d) { ouvinte.alternar(Arrays.asList(d)); }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = preparar(g);
            int w = getWidth();
            int h = getHeight();

            // Título clicável: marca o mês inteiro.
            g2.setColor(Estilo.TEXTO);
            g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
            // MESES is indexed from zero, so January, month value 1, reads entry 0; the title is
            // centred using its measured width tw.
            String titulo = Datas.MESES[mesAtual.getMonthValue() - 1] + " " + mesAtual.getYear();
            int tw = g2.getFontMetrics().stringWidth(titulo);
            g2.drawString(titulo, (w - tw) / 2, 40);
            // The click box runs from y 12 to 46 around the baseline at 40 and is exactly as wide
            // as the drawn title.
            area(new Rectangle((w - tw) / 2, 12, tw, 34), diasDoMes(mesAtual));

            // Grade: coluna de "semana" à esquerda, 7 dias começando no domingo.
            int esquerda = 34;
            int topo = 60;
            int cabec = 28;
            // Seven equal columns after a 34 px week-marker column, and six rows, the most a month
            // can need; a 734 x 600 panel gives dw = 690 / 7 = 98 and dh = 502 / 6 = 83 by integer
            // division.
            int dw = (w - esquerda - 10) / 7;
            int dh = (h - topo - cabec - 10) / 6;
            g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
            for (int c = 0; c < 7; c++) {
                // Column 0 is Sunday and DayOfWeek.of maps 1 to 6 to Monday through Saturday, so
                // columns 0 and 6 are the weekend ones painted red.
                DayOfWeek dia = c == 0 ? DayOfWeek.SUNDAY : DayOfWeek.of(c);
                g2.setColor(c == 0 || c == 6 ? Estilo.VERMELHO : Estilo.CINZA);
                g2.drawString(Datas.DIAS[c], esquerda + c * dw + 8, topo + 18);
                // Cabeçalho clicável: todo dia dessa coluna no mês.
                area(new Rectangle(esquerda + c * dw, topo, dw, cabec), diaDaSemana(mesAtual, dia));
            }

            // ISO weekday values run Monday 1 to Sunday 7, so modulo 7 turns them into
            // Sunday-first column indexes; a month starting on Wednesday gets 3, and its 10th
            // lands in slot 12, row 1, column 5, a Friday.
            int primeiro = mesAtual.getDayOfWeek().getValue() % 7;
            List<List<LocalDate>> linhas = new ArrayList<>();
            for (int dia = 1; dia <= mesAtual.lengthOfMonth(); dia++) {
                LocalDate data = mesAtual.withDayOfMonth(dia);
                int slot = primeiro + dia - 1;
                while (linhas.size() <= slot / 7) linhas.add(new ArrayList<>());
                linhas.get(slot / 7).add(data);
                int x = esquerda + (slot % 7) * dw;
                int y = topo + cabec + (slot / 7) * dh;
                // The 2 px inset leaves gaps between cells that belong to no region, so clicking a
                // gap does nothing.
                Rectangle celula = new Rectangle(x + 2, y + 2, dw - 4, dh - 4);
                area(celula, Arrays.asList(data));
                g2.setColor(fundo(data));
                g2.fillRoundRect(celula.x, celula.y, celula.width, celula.height, 10, 10);
                boolean marcado = marcados.contains(data);
                // Border priority: marked days get dark blue, otherwise today gets green,
                // otherwise the plain border colour; both highlighted cases also get the thicker
                // stroke.
                g2.setColor(marcado ? new Color(0x1D4ED8)
                        : data.equals(LocalDate.now()) ? Estilo.VERDE : Estilo.BORDA);
                g2.setStroke(new BasicStroke(marcado || data.equals(LocalDate.now()) ? 2.5f : 1f));
                g2.drawRoundRect(celula.x, celula.y, celula.width, celula.height, 10, 10);
                boolean fds = Datas.fimDeSemana(data);
                g2.setFont(new Font(Font.SANS_SERIF, fds ? Font.BOLD : Font.PLAIN, 18));
                g2.setColor(fds ? Estilo.VERMELHO : Estilo.TEXTO);
                g2.drawString(String.valueOf(dia), celula.x + 8, celula.y + 22);
                if (marcado) {
                    g2.setColor(new Color(0x1D4ED8));
                    g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
                    g2.drawString("✓", celula.x + celula.width - 18, celula.y + 20);
                }
                g2.setFont(Estilo.PEQUENA);
                // Text lines start 40 px into the cell; a holiday name pushes the period name 15
                // px lower, and Math.min keeps that baseline 6 px above the cell bottom when the
                // cell is short.
                int ty = celula.y + 40;
                String feriado = feriados.get(data);
                if (feriado != null) {
                    g2.setColor(new Color(0x854D0E));
                    g2.drawString(cortar(g2, feriado, celula.width - 12), celula.x + 6, ty);
                    ty += 15;
                }
                Projeto.Periodo per = periodoDe(data);
                if (per != null) {
                    g2.setColor(Estilo.VERDE_ESCURO);
                    g2.setFont(Estilo.PEQUENA.deriveFont(Font.BOLD));
                    g2.drawString(cortar(g2, per.nome, celula.width - 12), celula.x + 6,
                            Math.min(ty, celula.y + celula.height - 6));
                }
            }
            // Rótulos e cliques das semanas do mês (após desenhar os dias).
            g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
            // Week markers sit in the left 34 px column, outside every day cell, so their regions,
            // added last, never compete with the cells for a click.
            for (int l = 0; l < linhas.size(); l++) {
                int y = topo + cabec + l * dh;
                g2.setColor(Estilo.VERDE);
                g2.drawString("▸", 12, y + dh / 2 + 6);
                area(new Rectangle(4, y + 2, esquerda - 6, dh - 4), linhas.get(l));
            }
        }
    }

    /** Trunca {@code texto} com reticências para caber em {@code largura} px. */
    private static String cortar(Graphics2D g2, String texto, int largura) {
        // Returns the text unchanged when it fits; otherwise characters are dropped from the end
        // until the text plus an ellipsis fits. At least one character is kept, so in a very
        // narrow width the result can still be wider than asked.
        if (g2.getFontMetrics().stringWidth(texto) <= largura) return texto;
        while (texto.length() > 1
                && g2.getFontMetrics().stringWidth(texto + "…") > largura) {
            texto = texto.substring(0, texto.length() - 1);
        }
        return texto + "…";
    }

    /** Tela de um ano: cada mês tem cabeçalho clicável e cada dia da semana
     *  daquele mês (todas as terças, etc.) também é clicável. */
    public final class AnoPainel extends Painel {
        /**
         * Year shown by the grid; every month is built from LocalDate.of with it, so each of its
         * twelve months is drawn from day 1.
         */
        public int anoAtual = LocalDate.now().getYear();

        AnoPainel() {
            super("calendario-painel-ano");
            setBorder(BorderFactory.createLineBorder(Estilo.BORDA));
        }

        @Override public List<LocalDate> visiveis() {
            List<LocalDate> todos = new ArrayList<>();
            for (int m = 1; m <= 12; m++) todos.addAll(diasDoMes(LocalDate.of(anoAtual, m, 1)));
            return todos;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = preparar(g);
            int w = getWidth();
            int h = getHeight();
            g2.setColor(Estilo.TEXTO);
            g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
            String titulo = String.valueOf(anoAtual);
            g2.drawString(titulo, (w - g2.getFontMetrics().stringWidth(titulo)) / 2, 30);
            // Months are laid out four across and three down; an 820 x 600 panel gives mw = 200
            // and mh = 185, hence dw = 188 / 7 = 26 and dh = max(12, 141 / 6) = 23.
            int mw = (w - 20) / 4;
            int mh = (h - 44) / 3;
            for (int m = 1; m <= 12; m++) {
                int mx = 10 + ((m - 1) % 4) * mw;
                int my = 40 + ((m - 1) / 4) * mh;
                LocalDate primeiro = LocalDate.of(anoAtual, m, 1);
                g2.setColor(Estilo.TEXTO);
                g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
                g2.drawString(Datas.MESES[m - 1], mx + 6, my + 16);
                // Cabeçalho clicável: o mês inteiro.
                area(new Rectangle(mx + 4, my + 2,
                        g2.getFontMetrics().stringWidth(Datas.MESES[m - 1]) + 6, 18), diasDoMes(primeiro));
                int dw = (mw - 12) / 7;
                // The 12 px floor keeps day cells readable on short panels, and then six rows can
                // reach past the month's block.
                int dh = Math.max(12, (mh - 44) / 6);
                g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
                for (int c = 0; c < 7; c++) {
                    g2.setColor(c == 0 || c == 6 ? Estilo.VERMELHO : Estilo.CINZA);
                    // Only the first character of each weekday name is drawn, offset a third of a
                    // column to roughly centre it.
                    g2.drawString(Datas.DIAS[c].substring(0, 1), mx + 6 + c * dw + dw / 3, my + 32);
                    // Cabeçalho do dia da semana clicável (todas as terças, etc. do mês).
                    area(new Rectangle(mx + 6 + c * dw, my + 22, dw, 12),
                            diaDaSemana(primeiro, c == 0 ? DayOfWeek.SUNDAY : DayOfWeek.of(c)));
                }
                // Same Sunday-first offset as the month view: ISO weekday modulo 7.
                int offset = primeiro.getDayOfWeek().getValue() % 7;
                for (int dia = 1; dia <= primeiro.lengthOfMonth(); dia++) {
                    LocalDate data = primeiro.withDayOfMonth(dia);
                    int slot = offset + dia - 1;
                    // Cells are one pixel smaller than the pitch, leaving a one-pixel gap that
                    // belongs to no region.
                    Rectangle r = new Rectangle(
                            mx + 6 + (slot % 7) * dw, my + 36 + (slot / 7) * dh, dw - 1, dh - 1);
                    area(r, Arrays.asList(data));
                    g2.setColor(fundo(data));
                    g2.fillRect(r.x, r.y, r.width, r.height);
                    boolean fds = Datas.fimDeSemana(data);
                    g2.setFont(new Font(Font.SANS_SERIF, fds ? Font.BOLD : Font.PLAIN, 11));
                    g2.setColor(fds ? Estilo.VERMELHO : Estilo.TEXTO);
                    String dn = String.valueOf(dia);
                    // The day number is centred horizontally by its measured width and sits 3 px
                    // above the cell bottom.
                    g2.drawString(dn, r.x + (r.width - g2.getFontMetrics().stringWidth(dn)) / 2, r.y + r.height - 3);
                }
            }
        }
    }

    /** Tela de 6 anos: clique em uma célula de semana alterna a semana inteira. */
    public final class SeisAnosPainel extends Painel implements Scrollable {
        /**
         * First of the six consecutive years drawn; the title shows it through primeiroAno + 5
         * inclusive.
         */
        public int primeiroAno = LocalDate.now().getYear();

        /** Altura de uma linha (ano) da grade. */
        private static final int LINHA = 92;
        /**
         * Width of the left column holding year labels; month columns start right after it.
         */
        private static final int ROTULO = 64;

        SeisAnosPainel() {
            super("calendario-painel-seis-anos");
            // 6 anos × LINHA + cabeçalhos: rola dentro do JScrollPane da visão.
            setPreferredSize(new Dimension(804, 602));
        }

        @Override public List<LocalDate> visiveis() {
            List<LocalDate> todos = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                for (int m = 1; m <= 12; m++) {
                    todos.addAll(diasDoMes(LocalDate.of(primeiroAno + i, m, 1)));
                }
            }
            return todos;
        }

        // ----- rolagem: 20 px por passo, um ano por página

        @Override public Dimension getPreferredScrollableViewportSize() {
            // The scroll pane asks for the panel's full preferred size, so when the window allows
            // it all six years show without scrolling.
            return getPreferredSize();
        }

        @Override public int getScrollableUnitIncrement(
                Rectangle visible, int orientation, int direction) {
            return 20;
        }

        @Override public int getScrollableBlockIncrement(
                Rectangle visible, int orientation, int direction) {
            // A page scroll moves one row height, which is one year.
            return LINHA;
        }

        /**
         * Width follows the viewport, so no horizontal bar appears and month columns shrink with
         * it, while height stays at 602 and scrolls vertically when the viewport is shorter.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }

        @Override public boolean getScrollableTracksViewportHeight() { return false; }

        /** Alterna a semana inteira sem depender das coordenadas na tela. */
        public void clicar(int ano, int mes, int semana) {
            // Passes the same list a click on that week cell would pass, without needing the panel
            // to have been painted.
            ouvinte.alternar(semana(ano, mes, semana));
        }

        /** Todos os dias da semana {@code n} do mês, de
         * {@link Datas#inicioDaSemana} a {@link Datas#fimDaSemana}. */
        private List<LocalDate> semana(int ano, int mes, int n) {
            List<LocalDate> lista = new ArrayList<>();
            // Collects every date from inicioDaSemana through fimDaSemana inclusive, one day at a
            // time; if the end is before the start the list is empty.
            for (LocalDate d = Datas.inicioDaSemana(ano, mes, n);
                 !d.isAfter(Datas.fimDaSemana(ano, mes, n));
                 d = d.plusDays(1)) {
                lista.add(d);
            }
            return lista;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = preparar(g);
            int w = getWidth();
            // Twelve month columns share the width after the label column; at 804 px mw = 720 / 12
            // = 60, and each week cell gets (60 - 6) / 4 - 2 = 11 px.
            int mw = (w - ROTULO - 20) / 12;
            g2.setColor(Estilo.TEXTO);
            g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
            g2.drawString(primeiroAno + " a " + (primeiroAno + 5), 10, 28);
            for (int i = 0; i < 6; i++) {
                int ano = primeiroAno + i;
                // One block scroll (LINHA) moves exactly one year row.
                int y = 44 + i * LINHA;
                g2.setColor(Estilo.TEXTO);
                g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
                // The year label baseline at y + 48 falls inside the year's click box, which spans
                // y + 28 to y + 56.
                g2.drawString(String.valueOf(ano), 10, y + 48);
                List<LocalDate> diasDoAno = new ArrayList<>();
                for (int m = 1; m <= 12; m++) {
                    int mx = ROTULO + (m - 1) * mw;
                    g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
                    g2.setColor(Estilo.CINZA);
                    g2.drawString(Datas.MESES_CURTOS[m - 1], mx + 4, y + 14);
                    List<LocalDate> diasDoMes = diasDoMes(LocalDate.of(ano, m, 1));
                    diasDoAno.addAll(diasDoMes);
                    // Cabeçalho clicável: o mês inteiro.
                    area(new Rectangle(mx, y, mw, 18), diasDoMes);
                    // Each month shows exactly four week cells; which dates each covers is decided
                    // by Datas.inicioDaSemana and Datas.fimDaSemana.
                    for (int semana = 1; semana <= 4; semana++) {
                        List<LocalDate> dias = semana(ano, m, semana);
                        Rectangle r = new Rectangle(
                                mx + 2 + (semana - 1) * ((mw - 6) / 4), y + 22, (mw - 6) / 4 - 2, 52);
                        area(r, dias);
                        boolean temFeriado = dias.stream().anyMatch(feriados::containsKey);
                        boolean temPeriodo = dias.stream()
                                .anyMatch(d -> periodoDe(d) != null);
                        boolean temMarcado = dias.stream().anyMatch(marcados::contains);
                        boolean todosMarcados = dias.stream().allMatch(marcados::contains);
                        // Fill priority: fully marked, then in a period, then holiday, then white;
                        // a week whose days are all marked and include a holiday fills blue and
                        // then gets the yellow strip below.
                        g2.setColor(todosMarcados ? MARCADO
                                : temPeriodo ? VERDE_PERIODO : temFeriado ? Estilo.AMARELO : Color.WHITE);
                        g2.fillRect(r.x, r.y, r.width, r.height);
                        // Partial marking is layered over the base fill, so a week with some
                        // marked days inside a period shows blue over green.
                        if (temMarcado && !todosMarcados) {
                            // Meio azul para indicar seleção parcial.
                            g2.setColor(MARCADO);
                            g2.fillRect(r.x, r.y, r.width, r.height / 2);
                        }
                        // The yellow strip appears only when the fill colour hides the holiday,
                        // that is when a period or full marking took priority over yellow.
                        if (temFeriado && (temPeriodo || todosMarcados)) {
                            g2.setColor(Estilo.AMARELO);
                            g2.fillRect(r.x, r.y + r.height - 10, r.width, 10);
                        }
                        g2.setColor(Estilo.BORDA);
                        g2.drawRect(r.x, r.y, r.width, r.height);
                        g2.setColor(Estilo.CINZA);
                        g2.setFont(Estilo.PEQUENA.deriveFont(10f));
                        g2.drawString("S" + semana, r.x + 2, r.y + 13);
                    }
                }
                // Cabeçalho do ano clicável: o ano inteiro.
                area(new Rectangle(4, y + 28, ROTULO - 8, 28), diasDoAno);
            }
        }
    }

    /** Todos os dias de um mês. */
    static List<LocalDate> diasDoMes(LocalDate mes) {
        List<LocalDate> dias = new ArrayList<>();
        // Normalises to the first day, so any date of the month works as input; February of a leap
        // year yields 29 dates through lengthOfMonth.
        LocalDate d = mes.withDayOfMonth(1);
        for (int i = 0; i < d.lengthOfMonth(); i++) dias.add(d.plusDays(i));
        return dias;
    }

    /** Todos os dias do mês que caem no dia da semana dado. */
    static List<LocalDate> diaDaSemana(LocalDate mes, DayOfWeek dia) {
        // Filters the month's days to one weekday, giving four or five dates in ascending order.
        return diasDoMes(mes).stream()
                .filter(d -> d.getDayOfWeek() == dia)
                .collect(java.util.stream.Collectors.toList());
    }
}
