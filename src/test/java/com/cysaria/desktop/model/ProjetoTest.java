/*
 * Unit checks of Projeto and Local built from JSON. They cover a period's day count and bounds,
 * the next period and resource ids, and the people eligible through active teams. They also cover
 * default names, and the bounds, distance and rounding of map locations.
 */
package com.cysaria.desktop.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaria.desktop.model.dados.Json;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProjetoTest {

    @Test
    void periodoSemDiasEscolhidosVaiDoInicioAoFim() {
        Projeto p = Projeto.de(Json.objeto("{\"periodos\": [{\"id\": \"PD007\", \"nome\": \"Plantio\", "
                + "\"inicio\": \"2027-01-30\", \"fim\": \"2027-02-02\"}]}"));
        Projeto.Periodo per = p.periodo("PD007");
        // With no list of chosen days, 30 January to 2 February 2027 counts both ends: 30, 31, 1
        // and 2 gives 4 days.
        assertEquals(4, per.quantidadeDias());
        assertTrue(per.contem(LocalDate.of(2027, 2, 2)));
        assertFalse(per.contem(LocalDate.of(2027, 2, 3)));
        assertEquals("Plantio (30/01/2027 a 02/02/2027, 4 dias)", per.toString());
        assertEquals("PD008", p.proximoPeriodo());
    }

    @Test
    void pessoasElegiveisSoDasEquipesAtivasEIdsSeguintes() {
        Projeto p = new Projeto();
        p.pessoas = Json.objs(Json.ler("[{\"id\": 1, \"nome\": \"Ana\", \"grupos\": [11, 12]}, "
                + "{\"id\": 2, \"nome\": \"Bia\", \"grupos\": [13]}, {\"id\": 3, \"nome\": \"Caio\"}]"));
        p.equipesAtivas.addAll(List.of(12L, 11L));
        // Pairs are person id and team id. Ana yields [1,11] and [1,12]; Bia's team 13 is not
        // active, and Caio has no teams.
        List<long[]> pares = p.pessoasElegiveis();
        assertEquals(2, pares.size());
        assertArrayEquals(new long[]{1, 11}, pares.get(0));
        assertArrayEquals(new long[]{1, 12}, pares.get(1));
        // Unknown ids get a generic name with the number.
        assertEquals("Pessoa 9", p.pessoaNome(9));
        assertEquals("Grupo 11", p.grupoNome(11));

        for (String id : new String[]{"RC007", "RC012", "PD099", "RCx"}) {
            Projeto.Recurso r = new Projeto.Recurso();
            r.id = id;
            p.recursos.add(r);
        }
        // PD099 and RCx are ignored; the next id is the highest RC number plus one, RC012 to
        // RC013.
        assertEquals("RC013", p.proximoRecurso());
    }

    @Test
    void localLimitesEDistancia() {
        // A radius of 111,320 m gives bounds of exactly one degree each way, within 1e-9, so that
        // is the metres-per-degree figure the bounds use.
        Local l = Local.de(Map.of("circulo", Json.mapa("lat", 0.0, "lng", 0.0, "raio_m", 111_320.0)));
        assertArrayEquals(new double[]{-1, -1, 1, 1}, l.limites(), 1e-9);
        // One degree along a meridian is about 111,195 m, the arc length for an Earth radius near
        // 6,371 km; 111,320 m would fail this tolerance of 1.
        assertEquals(111_195, Local.distancia(new double[]{0, 0}, new double[]{1, 0}), 1);
        Local pontos = new Local();
        pontos.pontos.add(new double[]{1.23456789, 2});
        // Coordinates are rounded to six decimals, 1.23456789 to 1.234568, and a point with no
        // note gets the name Ponto 1.
        assertEquals(Json.mapa("lat", 1.234568, "lng", 2.0, "nome", "Ponto 1"),
                Json.objs(pontos.json().get("pontos")).get(0));
    }
}
