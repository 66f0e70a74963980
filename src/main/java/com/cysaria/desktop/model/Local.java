/*
 * Holds the map marks of one activity: named points, an optional rectangle and an optional circle.
 * It converts them to and from a JSON-ready map. json() rounds coordinates to six decimals and
 * fills in default point names, and de() reads the same keys back, so key names must match in
 * both. limites() merges every shape into one bounding box for framing, and distancia() is a
 * separate great-circle helper.
 */
package com.cysaria.desktop.model;

import com.cysaria.desktop.model.dados.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pontos, retângulo e círculo anexados a uma atividade. */
public final class Local
{
    /** Cada ponto é {lat, lng}. notas.get(i) é o nome do ponto i. */
    public final List<double[]> pontos = new ArrayList<>();
    /**
     * Kept parallel to pontos by index. It may be shorter than pontos, which nota() treats as an
     * empty name.
     */
    public final List<String> notas = new ArrayList<>();
    /** {sul, oeste, norte, leste} */
    public double[] retangulo;
    public String notaRetangulo = "";
    /** {lat, lng, raio_m} */
    public double[] circulo;
    public String notaCirculo = "";

    /**
     * Only shapes count, so a Local that has notes but no shapes is still empty.
     */
    public boolean vazio() { return pontos.isEmpty() && retangulo == null && circulo == null; }

    public void limpar()
    {
        pontos.clear();
        notas.clear();
        retangulo = null;
        circulo = null;
        notaRetangulo = "";
        notaCirculo = "";
    }

    /**
     * Trims a label and caps it at 60 characters, so a 75-character text keeps its first 60. Null
     * becomes an empty string.
     */
    public static String limite(String texto)
    {
        String t = texto == null ? "" : texto.trim();
        return t.length() > 60 ? t.substring(0, 60) : t;
    }

    public String nota(int indice)
    {
        // Returns an empty name when notas has fewer entries than pontos.
        return indice < notas.size() ? notas.get(indice) : "";
    }

    public Map<String, Object> json()
    {
        LinkedHashMap<String, Object> loc = new LinkedHashMap<>();
        // Each key is written only when its shape exists, so an empty Local yields an empty map.
        if (!pontos.isEmpty())
        {
            List<Map<String, Object>> ps = new ArrayList<>();
            for (int i = 0; i < pontos.size(); i++)
            {
                double[] p = pontos.get(i);
                String nome = nota(i);
                // An unnamed point gets a 1-based default, so the third point (i = 2) is written
                // as "Ponto 3". A name is always written, so de() reads that default back as a
                // real note.
                ps.add(Json.mapa("lat", arred(p[0]), "lng", arred(p[1]),
                        "nome", nome.isEmpty() ? "Ponto " + (i + 1) : nome));
            }
            loc.put("pontos", ps);
        }
        if (retangulo != null)
        {
            Map<String, Object> r = Json.mapa("sul", arred(retangulo[0]), "oeste", arred(retangulo[1]),
                    "norte", arred(retangulo[2]), "leste", arred(retangulo[3]));
            if (!notaRetangulo.isEmpty()) r.put("nome", notaRetangulo);
            loc.put("retangulo", r);
        }
        if (circulo != null)
        {
            Map<String, Object> c = Json.mapa("lat", arred(circulo[0]), "lng", arred(circulo[1]),
                    "raio_m", (double) Math.max(1, Math.round(circulo[2])));
            if (!notaCirculo.isEmpty()) c.put("nome", notaCirculo);
            loc.put("circulo", c);
        }
        return loc;
    }

    /** Reconstrói a partir do JSON do local. */
    public static Local de(Map<String, Object> dados)
    {
        Local local = new Local();
        // A null map yields an empty Local instead of failing.
        if (dados == null) return local;

        for (Map<String, Object> p : Json.objs(dados.get("pontos")))
        {
            local.pontos.add(new double[] { Json.dec(p, "lat"), Json.dec(p, "lng") });
            local.notas.add(Json.txt(p, "nome"));
        }
        Map<String, Object> r = Json.obj(dados, "retangulo");
        if (r != null)
        {
            local.retangulo = new double[] { Json.dec(r, "sul"), Json.dec(r, "oeste"),
                    Json.dec(r, "norte"), Json.dec(r, "leste") };
            local.notaRetangulo = Json.txt(r, "nome");
        }
        Map<String, Object> c = Json.obj(dados, "circulo");
        if (c != null)
        {
            local.circulo = new double[] { Json.dec(c, "lat"), Json.dec(c, "lng"), Json.dec(c, "raio_m") };
            local.notaCirculo = Json.txt(c, "nome");
        }
        return local;
    }

    private static double arred(double valor)
    {
        // Rounds to six decimal places: -23.5505199 times 1e6 is -23550519.9, which rounds to
        // -23550520 and gives -23.55052.
        return Math.round(valor * 1_000_000d) / 1_000_000d;
    }

    /** Distância em metros entre dois pontos {lat, lng} (fórmula de haversine). */
    public static double distancia(double[] a, double[] b)
    {
        final double raioTerra = 6_371_000d;
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0]))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // 2·asin(√h) is the central angle in radians. Points one degree of latitude apart come out
        // at about 111,195 m.
        return raioTerra * 2 * Math.asin(Math.sqrt(h));
    }

    /** Retângulo envolvente de tudo, para enquadrar o mapa: {sul, oeste, norte, leste} ou null. */
    public double[] limites()
    {
        // Copies the points, so adding shape corners leaves pontos unchanged.
        List<double[]> todos = new ArrayList<>(pontos);
        if (retangulo != null)
        {
            todos.add(new double[] { retangulo[0], retangulo[1] });
            todos.add(new double[] { retangulo[2], retangulo[3] });
        }
        if (circulo != null)
        {
            // Converts the radius to degrees at about 111,320 m per degree of latitude. Longitude
            // degrees shrink by cos(lat), so at 60° a 1,000 m radius spans about 0.009° of
            // latitude and 0.018° of longitude.
            double grauLat = circulo[2] / 111_320d;
            double grauLng = circulo[2] / (111_320d * Math.cos(Math.toRadians(circulo[0])));
            todos.add(new double[] { circulo[0] - grauLat, circulo[1] - grauLng });
            todos.add(new double[] { circulo[0] + grauLat, circulo[1] + grauLng });
        }
        if (todos.isEmpty()) return null;

        // Starts from inverted extremes, so the first coordinate replaces each bound.
        double sul = 90, norte = -90, oeste = 180, leste = -180;
        for (double[] ponto : todos)
        {
            sul = Math.min(sul, ponto[0]);
            norte = Math.max(norte, ponto[0]);
            oeste = Math.min(oeste, ponto[1]);
            leste = Math.max(leste, ponto[1]);
        }
        return new double[] { sul, oeste, norte, leste };
    }
}
