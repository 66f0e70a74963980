package com.cysaria.desktop.model.dados;

import com.cysaria.desktop.App;
import com.cysaria.desktop.model.Local;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Render do mapa de um local sobre quadros OpenStreetMap, baixados sob demanda e cacheados em disco e
 * memória. Serve tanto à prévia ao vivo quanto à exportação em imagem.
 */
public final class MapaImagem {

    /**
     * Stroke and labels use this opaque green, and the area fills use the translucent variant
     * below.
     */
    public static final Color VERDE = new Color(0, 138, 0);
    private static final Color VERDE_FUNDO = new Color(0, 138, 0, 40);
    public static final Color FUNDO = new Color(0xE8EFE4);

    /**
     * Two daemon threads, so pending tile downloads never keep the JVM alive on exit.
     */
    private static final ExecutorService BAIXAR =
            Executors.newFixedThreadPool(2, tarefa -> {
                Thread thread = new Thread(tarefa, "quadros-do-mapa");
                thread.setDaemon(true);
                return thread;
            });
    private static final Map<String, BufferedImage> CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, BufferedImage>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> e) { return size() > 300; }
            });
    /**
     * Keys of tiles being downloaded, so a repaint while a tile is pending does not queue it
     * again.
     */
    private static final Map<String, Boolean> PEDIDOS = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Site enviado no User-Agent e no Referer das requisições de quadros. */
    public static String site = "https://aplicativo.example";

    private MapaImagem() {}

    /** Conversão de Web Mercator para coordenadas de mundo em pixels no zoom dado. */
    public static double[] mundo(double lat, double lon, int zoom) {
        // n is the world width in pixels: 256 at zoom 0, 1024 at zoom 2. For lon 0 and lat 0 the
        // result is {n/2, n/2}.
        double n = 256 * Math.pow(2, zoom);
        // Latitude is clamped to ±85 because at ±90 s reaches ±1 and the log diverges.
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return new double[]{(lon + 180) / 360 * n,
                (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * n};
    }

    /** Inversa de {@link #mundo}: pixels de mundo no zoom dado para {lat, lon}. */
    public static double[] deMundo(double x, double y, int zoom) {
        double n = 256 * Math.pow(2, zoom);
        double lon = x / n * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        return new double[]{lat, lon};
    }

    /** Centro {lat, lon} e zoom que enquadram a rota/região dentro da área indicada deixando margem.
     *  O zoom vai baixando até caber. */
    public static double[] enquadramento(Local local, int largura, int altura) {
        // Bounds are read as {south, west, north, east}: top-left projects b[2], b[1] and
        // bottom-right projects b[0], b[3]. A null value means there is nothing to frame.
        double[] b = local.limites();
        if (b == null) return null;
        int zoom = 17;
        while (zoom > 3) {
            double[] tl = mundo(b[2], b[1], zoom);
            double[] br = mundo(b[0], b[3], zoom);
            // Needs 60 px of slack on each axis, so 30 per side. Zoom stops at 3 even if the area
            // still does not fit.
            if (br[0] - tl[0] < largura - 60 && br[1] - tl[1] < altura - 60) break;
            zoom--;
        }
        // Zoom travels as a double in the array, and callers cast it back to int.
        return new double[]{(b[0] + b[2]) / 2, (b[1] + b[3]) / 2, zoom};
    }

    /** Lê o quadro do cache em disco ou o baixa do OpenStreetMap. Devolve null em caso de falha. */
    private static BufferedImage baixar(int zoom, int x, int y) {
        Path cache = Paths.get(System.getProperty("user.home"), ".cysaria-desktop",
                "quadros", zoom + "-" + x + "-" + y + ".png");
        HttpURLConnection c = null;
        try {
            // A tile on disk is reused with no network access and no expiry; one that does not
            // decode is downloaded again and written over.
            if (Files.exists(cache)) {
                BufferedImage salvo = null;
                try {
                    salvo = ImageIO.read(cache.toFile());
                } catch (IOException corrompido) {
                }
                if (salvo != null) return salvo;
            }
            c = (HttpURLConnection) new URL("https://tile.openstreetmap.org/" + zoom + "/" + x + "/" + y + ".png")
                    .openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "CysariaDesktop/" + App.VERSAO + " (+" + site + ")");
            c.setRequestProperty("Referer", site + "/");
            // Responses other than 200 return null and are not written to disk, so a later call
            // retries.
            if (c.getResponseCode() != 200) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] arr = new byte[16384];
                int l;
                while ((l = in.read(arr)) > 0) bytes.write(arr, 0, l);
            }
            // The PNG is written to disk before decoding, so the disk cache gets exactly the bytes
            // that were received.
            Files.createDirectories(cache.getParent());
            Files.write(cache, bytes.toByteArray());
            return ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        } catch (IOException ignorado) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Devolve o quadro já em memória ou começa a baixar de forma não bloqueante (a interface não trava). */
    public static BufferedImage quadro(int zoom, int x, int y, Runnable aoTerminar) {
        int n = 1 << zoom;
        // Rows outside 0..n-1 do not exist in Web Mercator. Columns wrap instead: at zoom 2, x =
        // -1 becomes 3.
        if (y < 0 || y >= n) return null;
        int xNorm = ((x % n) + n) % n;
        // The key uses the wrapped column, so repeated copies of the world share one cache entry
        // and one download.
        String chave = zoom + "/" + xNorm + "/" + y;
        BufferedImage img = CACHE.get(chave);
        // While a tile is pending this returns null without submitting again.
        if (img != null || PEDIDOS.containsKey(chave)) return img;
        PEDIDOS.put(chave, true);
        BAIXAR.submit(() -> {
            // This runs on a download thread.
            BufferedImage t = baixar(zoom, xNorm, y);
            if (t != null) CACHE.put(chave, t);
            // The key is removed even when the download fails, so the next call retries. The
            // callback runs only when the tile came, since a failure leaves nothing new to draw.
            PEDIDOS.remove(chave);
            if (t != null) aoTerminar.run();
        });
        return null;
    }

    /** Preenche a área com quadros. Ao vivo baixa sob demanda; sem callback baixa de forma síncrona o que faltar. */
    public static void quadros(Graphics2D g, int zoom, double dx, double dy,
                               int largura, int altura, boolean retina, Runnable aoTerminar) {
        // In retina mode it fetches one zoom level deeper and draws each 256 px tile in 128 units.
        // Offsets double to match: dx = 1000 at zoom 10 becomes 2000 at zoom 11.
        int z = retina ? Math.min(19, zoom + 1) : zoom;
        double escala = retina ? 0.5 : 1.0;
        double dx2 = dx / escala, dy2 = dy / escala;
        int n = 1 << z;
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        for (int x = (int) Math.floor(dx2 / 256); x <= (int) Math.floor((dx2 + largura / escala) / 256); x++) {
            for (int y = (int) Math.floor(dy2 / 256); y <= (int) Math.floor((dy2 + altura / escala) / 256); y++) {
                if (y < 0 || y >= n) continue;
                BufferedImage tile;
                // With no callback, the synchronous branch below blocks on the network for every
                // missing tile.
                if (aoTerminar != null) tile = quadro(z, x, y, aoTerminar);
                else {
                    int xn = ((x % n) + n) % n;
                    String chave = z + "/" + xn + "/" + y;
                    tile = CACHE.get(chave);
                    if (tile == null) tile = baixar(z, xn, y);
                    if (tile != null) CACHE.put(chave, tile);
                }
                if (tile != null) g.drawImage(tile,
                        (int) Math.round((x * 256 - dx2) * escala),
                        (int) Math.round((y * 256 - dy2) * escala),
                        (int) Math.ceil(256 * escala), (int) Math.ceil(256 * escala), null);
            }
        }
    }

    /** Indica se não resta quadro pendente de download. */
    public static boolean ocioso() { return PEDIDOS.isEmpty(); }

    /** Desenha retângulo, círculo e os pontos (pin + número) já projetados pelo zoom/deslocamento. */
    public static void desenhar(Graphics2D g, int zoom, double dx, double dy, Local local) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(2.5f));
        double[] r = local.retangulo;
        if (r != null) {
            double[] a = mundo(r[2], r[1], zoom), b = mundo(r[0], r[3], zoom);
            int x = (int) (a[0] - dx), y = (int) (a[1] - dy);
            int largura = (int) (b[0] - a[0]), altura = (int) (b[1] - a[1]);
            g.setColor(VERDE_FUNDO);
            g.fillRect(x, y, largura, altura);
            g.setColor(VERDE);
            g.drawRect(x, y, largura, altura);
            if (!local.notaRetangulo.isEmpty()) etiqueta(g, local.notaRetangulo, x + 4, y + 4);
        }
        double[] c = local.circulo;
        if (c != null) {
            double[] centro = mundo(c[0], c[1], zoom);
            // c[2] is converted from meters to degrees of longitude, about 111320 m per degree at
            // the equator times cos(lat). At lat 60, 100 m is about 0.0018°. The radius in pixels
            // is measured horizontally.
            double borda = mundo(c[0], c[1] + c[2] / (111320 * Math.cos(Math.toRadians(c[0]))), zoom)[0];
            double raio = borda - centro[0];
            Ellipse2D.Double elipse = new Ellipse2D.Double(centro[0] - dx - raio, centro[1] - dy - raio, raio * 2, raio * 2);
            g.setColor(VERDE_FUNDO);
            g.fill(elipse);
            g.setColor(VERDE);
            g.draw(elipse);
            if (!local.notaCirculo.isEmpty())
                etiqueta(g, local.notaCirculo, (int) (centro[0] - dx - raio * 0.6), (int) (centro[1] - dy + raio * 0.55));
        }
        for (int i = 0; i < local.pontos.size(); i++) {
            double[] p = local.pontos.get(i);
            double[] m = mundo(p[0], p[1], zoom);
            int x = (int) (m[0] - dx), y = (int) (m[1] - dy);
            g.setColor(new Color(215, 38, 61));
            // The pin head sits above the point and the triangle tip lands exactly on (x, y).
            g.fillOval(x - 8, y - 26, 16, 16);
            g.fillPolygon(new int[]{x - 6, x + 6, x}, new int[]{y - 14, y - 14, y}, 3);
            g.setColor(Color.WHITE);
            g.fillOval(x - 3, y - 21, 6, 6);
            String nota = local.nota(i);
            etiqueta(g, nota.isEmpty() ? String.valueOf(i + 1) : nota, x + 10, y - 30);
        }
    }

    private static void etiqueta(Graphics2D g, String texto, int x, int y) {
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        int largura = g.getFontMetrics().stringWidth(texto) + 10;
        g.setColor(new Color(255, 255, 255, 235));
        g.fillRoundRect(x, y, largura, 18, 8, 8);
        g.setColor(VERDE);
        g.setStroke(new BasicStroke(1f));
        g.drawRoundRect(x, y, largura, 18, 8, 8);
        g.setColor(Color.BLACK);
        g.drawString(texto, x + 5, y + 13);
        // This restores the 2.5 stroke that desenhar expects for the shapes after a label.
        g.setStroke(new BasicStroke(2.5f));
    }

    /** Atribuição do OpenStreetMap no canto inferior direito da área. */
    public static void creditos(Graphics2D g, int largura, int altura) {
        g.setColor(new Color(255, 255, 255, 210));
        g.fillRect(largura - 176, altura - 16, 176, 16);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        g.drawString("© colaboradores do OpenStreetMap", largura - 172, altura - 4);
    }

    /** Rasteriza o mapa do local em resolução dobrada, baixando os quadros que faltarem. */
    public static BufferedImage imagem(Local local, int largura, int altura) {
        // Pixels are doubled, and scale(2,2) keeps every drawing call in logical units of largura
        // × altura.
        BufferedImage img = new BufferedImage(largura * 2, altura * 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.scale(2, 2);
        g.setColor(FUNDO);
        g.fillRect(0, 0, largura, altura);
        double[] enq = enquadramento(local, largura, altura);
        if (enq != null) {
            int zoom = (int) enq[2];
            double[] centro = mundo(enq[0], enq[1], zoom);
            // Offsets put the framing center at the middle of the image.
            double dx = centro[0] - largura / 2.0, dy = centro[1] - altura / 2.0;
            // The null callback forces the synchronous path, so this call may block until the
            // tiles are downloaded.
            quadros(g, zoom, dx, dy, largura, altura, true, null);
            desenhar(g, zoom, dx, dy, local);
        }
        creditos(g, largura, altura);
        g.dispose();
        return img;
    }
}
