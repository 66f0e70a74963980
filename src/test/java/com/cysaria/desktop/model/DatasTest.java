/*
 * Checks the date helpers. In each tested month, weeks 1 to 4 run from the 1st to the last day
 * with no gap or overlap. The short and ISO forms, the weekend test and the Portuguese name tables
 * must give the expected values.
 */
package com.cysaria.desktop.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.YearMonth;

import org.junit.jupiter.api.Test;

class DatasTest {

    @Test
    void asQuatroSemanasCobremOMesInteiroSemRepetirDia() {
        // Leap February 2028, plain February 2027, 30-day April and 31-day December, so the fourth
        // week must end on day 29, 28, 30 or 31.
        for (YearMonth m : new YearMonth[]{YearMonth.of(2028, 2), YearMonth.of(2027, 2),
                YearMonth.of(2026, 4), YearMonth.of(2026, 12)}) {
            LocalDate esperado = m.atDay(1);
            for (int n = 1; n <= 4; n++) {
                assertEquals(esperado, Datas.inicioDaSemana(m.getYear(), m.getMonthValue(), n));
                // The next week must start the day after this one ends.
                esperado = Datas.fimDaSemana(m.getYear(), m.getMonthValue(), n).plusDays(1);
            }
            assertEquals(m.atEndOfMonth().plusDays(1), esperado, m.toString());
        }
    }

    @Test
    void formasDeData() {
        assertEquals("21/12/2026", Datas.curta(LocalDate.of(2026, 12, 21)));
        assertEquals("20/12/2026", Datas.iso("2026-12-20"));
        assertEquals("20/12/2026", Datas.iso("2026-12-20T10:00:00Z"));
        assertEquals("", Datas.iso(""));
        // 19 and 20 December 2026 are a Saturday and a Sunday; the 21st is a Monday.
        assertTrue(Datas.fimDeSemana(LocalDate.of(2026, 12, 19)));
        assertTrue(Datas.fimDeSemana(LocalDate.of(2026, 12, 20)));
        assertFalse(Datas.fimDeSemana(LocalDate.of(2026, 12, 21)));
        assertEquals("Dom", Datas.DIAS[0]);
        assertEquals("Dezembro", Datas.MESES[11]);
        assertEquals("Jan", Datas.MESES_CURTOS[0]);
    }
}
