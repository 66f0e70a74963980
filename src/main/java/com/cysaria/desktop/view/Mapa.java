/*
 * Shows a pannable, zoomable map and lets the user add points, one rectangle and one circle, kept
 * in a private Local. Mouse gestures act according to the current Ferramenta. Each pixel position
 * is converted through MapaImagem world coordinates at the current zoom, with (lat, lng) at the
 * panel centre. Each finished shape asks for a note through the replaceable anotacao function,
 * passes it through Local.limite and then calls mudou, which repaints and runs the aoMudar
 * callback. local() and local(Local) pass copies through a JSON round trip, so callers never share
 * the internal Local.
 */
package com.cysaria.desktop.view;

import com.cysaria.desktop.model.Local;
import com.cysaria.desktop.model.dados.MapaImagem;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Mapa com ferramentas de desenho por cima. */
public final class Mapa extends JPanel {

    public enum Ferramenta {MOVER, PONTO, QUADRADO, CIRCULO}

    /**
     * The only working copy of the drawing. It is mutated in place, never replaced.
     */
    private final Local local = new Local();
    /**
     * The centre and zoom stay at these defaults until centro or local(Local) moves them.
     */
    private double lat = -15.8;
    private double lng = -47.9;
    private int zoom = 4;
    private Ferramenta ferramenta = Ferramenta.MOVER;
    /**
     * Pixel position of the press; during a MOVER drag it is updated after each step, so panning
     * applies only the movement since the last event.
     */
    private int arrX, arrY;
    private double[] arrasteInicio;
    /** Set by a drag, so a click with no drag leaves the last shape and its note as they were. */
    private boolean arrastou;
    private Runnable aoMudar = () -> {};
    /**
     * By default asks with a dialog; cancelling returns null, which becomes an empty note.
     */
    private Function<String, String> anotacao = tipo -> {
        Object resposta = JOptionPane.showInputDialog(this, "Anotação " + tipo + " (ex.: Plantar aqui). Opcional:",
                "Anotação no mapa", JOptionPane.PLAIN_MESSAGE, null, null, "");
        return resposta == null ? "" : resposta.toString();
    };

    public Mapa() {
        setName("mapa");
        setPreferredSize(new Dimension(560, 380));
        setBackground(MapaImagem.FUNDO);

        MouseAdapter gestos = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                arrX = e.getX(); arrY = e.getY();
                arrasteInicio = paraLatLng(e.getX(), e.getY());
                arrastou = false;
                // Points are added on press, not on release, so the note dialog opens while the
                // button is still down.
                if (ferramenta == Ferramenta.PONTO) marcarPonto(arrasteInicio);
            }

            @Override public void mouseDragged(MouseEvent e) {
                double[] agora = paraLatLng(e.getX(), e.getY());
                arrastou = true;
                if (ferramenta == Ferramenta.MOVER) {
                    double[] mundo = MapaImagem.mundo(lat, lng, zoom);
                    // Dragging 10 px right moves the centre's world x back by 10, so the map
                    // follows the cursor.
                    double[] novo = MapaImagem.deMundo(mundo[0] - (e.getX() - arrX), mundo[1] - (e.getY() - arrY), zoom);
                    lat = novo[0]; lng = novo[1];
                    arrX = e.getX(); arrY = e.getY();
                } else if (ferramenta == Ferramenta.QUADRADO) {
                    // Stored as [minLat, minLng, maxLat, maxLng] whatever the drag direction. Each
                    // step replaces the whole array, so there is only ever one rectangle.
                    local.retangulo = new double[]{Math.min(arrasteInicio[0], agora[0]),
                            Math.min(arrasteInicio[1], agora[1]), Math.max(arrasteInicio[0], agora[0]),
                            Math.max(arrasteInicio[1], agora[1])};
                } else if (ferramenta == Ferramenta.CIRCULO) {
                    // Stored as [centreLat, centreLng, radius], centred where the drag began, with
                    // the radius taken from Local.distancia.
                    local.circulo = new double[]{arrasteInicio[0], arrasteInicio[1],
                            Local.distancia(arrasteInicio, agora)};
                }
                repaint();
            }

            @Override public void mouseReleased(MouseEvent e) {
                // Drag steps only repaint; the note prompt and aoMudar run once, on release.
                if (arrastou && ferramenta == Ferramenta.QUADRADO && local.retangulo != null) {
                    local.notaRetangulo = Local.limite(anotacao.apply("do quadrado"));
                    mudou();
                } else if (arrastou && ferramenta == Ferramenta.CIRCULO && local.circulo != null) {
                    local.notaCirculo = Local.limite(anotacao.apply("do círculo"));
                    mudou();
                }
            }

            @Override public void mouseWheelMoved(MouseWheelEvent e) {
                // Each wheel event moves one zoom level, in when rotating up (negative) and out
                // otherwise, whatever the rotation amount.
                zoom(e.getWheelRotation() < 0 ? 1 : -1);
            }
        };
        addMouseListener(gestos);
        addMouseMotionListener(gestos);
        addMouseWheelListener(gestos);
    }

    private void marcarPonto(double[] lugar) {
        local.pontos.add(lugar);
        repaint();
        // Repaints before the dialog so the new point shows while the user types. Notes stay
        // index-aligned with points, and the prompt numbers them from 1.
        local.notas.add(Local.limite(anotacao.apply("do ponto " + local.pontos.size())));
        mudou();
    }

    public void anotacao(Function<String, String> anotacao) { this.anotacao = anotacao; }

    public void aoMudar(Runnable acao) { this.aoMudar = acao; }
    private void mudou() {
        repaint();
        aoMudar.run();
    }

    public void ferramenta(Ferramenta nova) {
        ferramenta = nova;
        setCursor(Cursor.getPredefinedCursor(nova == Ferramenta.MOVER ? Cursor.MOVE_CURSOR : Cursor.CROSSHAIR_CURSOR));
    }

    public void zoom(int passo) {
        // Clamps to 3..18, so zoom 18 plus 1 stays 18. centro does not clamp.
        zoom = Math.max(3, Math.min(18, zoom + passo));
        repaint();
    }

    public void centro(double novaLat, double novaLng, int novoZoom) {
        this.lat = novaLat;
        this.lng = novaLng;
        this.zoom = novoZoom;
        repaint();
    }

    public void limpar() {
        local.limpar();
        mudou();
    }

    /**
     * Returns a JSON round-trip copy, so editing the result does not change the map.
     */
    public Local local() { return Local.de(local.json()); }

    /**
     * Copies novo's content into the existing Local and then frames it using the panel size, or
     * 560x380 before layout. A null frame keeps the current centre. It does not call mudou, so
     * loading does not fire aoMudar.
     */
    public void local(Local novo) {
        local.limpar();
        Local copia = Local.de(novo.json());
        local.pontos.addAll(copia.pontos);
        local.notas.addAll(copia.notas);
        local.retangulo = copia.retangulo;
        local.notaRetangulo = copia.notaRetangulo;
        local.circulo = copia.circulo;
        local.notaCirculo = copia.notaCirculo;
        double[] enquadra = MapaImagem.enquadramento(local, getWidth() > 0 ? getWidth() : 560,
                getHeight() > 0 ? getHeight() : 380);
        if (enquadra != null) centro(enquadra[0], enquadra[1], (int) enquadra[2]);
        repaint();
    }

    /** Verdadeiro quando o MapaImagem está ocioso. */
    public boolean carregado() {
        return MapaImagem.ocioso();
    }

    /**
     * The top-left pixel is the centre's world point minus half the panel size. Example: x =
     * width/2 and y = height/2 map back to (lat, lng).
     */
    public double[] paraLatLng(int x, int y) {
        double[] centroMundo = MapaImagem.mundo(lat, lng, zoom);
        return MapaImagem.deMundo(centroMundo[0] - getWidth() / 2.0 + x,
                centroMundo[1] - getHeight() / 2.0 + y, zoom);
    }

    @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        double[] centroMundo = MapaImagem.mundo(lat, lng, zoom);
        double origemX = centroMundo[0] - getWidth() / 2.0;
        double origemY = centroMundo[1] - getHeight() / 2.0;
        // A device scale of 1.5 or more, as on high-density screens, counts as sharp.
        boolean nitido = g2.getTransform().getScaleX() >= 1.5;
        MapaImagem.quadros(g2, zoom, origemX, origemY, getWidth(), getHeight(), nitido,
                () -> SwingUtilities.invokeLater(this::repaint));
        MapaImagem.desenhar(g2, zoom, origemX, origemY, local);
        MapaImagem.creditos(g2, getWidth(), getHeight());
    }
}
