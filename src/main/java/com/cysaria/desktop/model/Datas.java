package com.cysaria.desktop.model;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/** Nomes de dias e meses e as formas curtas de data usadas nas telas e no relatório. */
public final class Datas
{
    /** Dias da semana abreviados; o índice 0 é o domingo. */
    public static final String[] DIAS = { "Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "Sáb" };

    public static final String[] MESES = { "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
            "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro" };

    public static final String[] MESES_CURTOS =
            { "Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez" };

    private static final DateTimeFormatter CURTA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private Datas()
    {
    }

    /** Data curta: 21/12/2026. */
    public static String curta(LocalDate data)
    {
        return data.format(CURTA);
    }

    /** Data ISO ("2026-12-20" ou "2026-12-20T10:00:00Z") na forma curta; o que não for data fica como veio. */
    public static String iso(String texto)
    {
        if (texto.length() < 10) return texto;
        try
        {
            return curta(LocalDate.parse(texto.substring(0, 10)));
        }
        catch (DateTimeParseException e)
        {
            return texto;
        }
    }

    public static boolean fimDeSemana(LocalDate data)
    {
        return data.getDayOfWeek() == DayOfWeek.SATURDAY || data.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    /** Primeiro dia da célula de semana n (1 a 4) do mês: dias 1, 8, 15 e 22. */
    public static LocalDate inicioDaSemana(int ano, int mes, int n)
    {
        return LocalDate.of(ano, mes, 1 + (n - 1) * 7);
    }

    /** Último dia da célula de semana n: a quarta vai até o fim do mês. */
    public static LocalDate fimDaSemana(int ano, int mes, int n)
    {
        LocalDate inicio = inicioDaSemana(ano, mes, n);
        return n >= 4 ? inicio.withDayOfMonth(inicio.lengthOfMonth()) : inicio.plusDays(6);
    }
}
