package com.cysaria.desktop.model.dados;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void lerEscreverEAcessoTolerante() {
        Map<String, Object> m = Json.objeto("{\"t\": \"a\\\"b\\\\c\\n\\u00e7\", \"id\": 9007199254740993, "
                + "\"q\": 1.5, \"l\": [true, null, {}], \"v\": {}}");
        assertEquals("a\"b\\c\nç", m.get("t"));
        assertEquals(9007199254740993L, m.get("id"));
        assertEquals(42.0, Json.ler("4.2e1"));
        assertEquals(m, Json.objeto(Json.escrever(m)));
        assertEquals(m, Json.objeto(Json.bonito(m)));
        assertEquals("{\"n\":12,\"c\":\"\\u0001\"}", Json.escrever(Json.mapa("n", 12.0, "c", "\u0001")));

        assertEquals("8", Json.txt(Map.of("n", 8.0), "n"));
        assertEquals(3.5, Json.dec(Map.of("q", "3,5"), "q"));
        assertEquals(0L, Json.num(Map.of("q", "3.5"), "q"));
        assertEquals(List.of(Map.of()), Json.objs(m.get("l")));

        assertThrows(IllegalArgumentException.class, () -> Json.ler("{} x"));
        assertThrows(IllegalArgumentException.class, () -> Json.ler("[tru]"));
    }
}
