package com.cysaria.desktop.model.dados;

import com.cysaria.desktop.App;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gerador mínimo de PDF. Não usa biblioteca de PDF: uma página é só operadores de desenho e as fontes
 * padrão Helvetica e Helvetica-Bold.
 *
 * As coordenadas chegam com origem no canto SUPERIOR esquerdo (como no Java2D) e são
 * convertidas para o sistema do PDF (origem inferior) na hora de escrever.
 */
public final class Pdf {

    public static final float LARGURA = 595f;   // A4 retrato, em pontos tipográficos
    public static final float ALTURA = 842f;

    // WinAnsiEncoding (Windows-1252), a codificação declarada nas fontes.
    private static final Charset WIN = Charset.forName("windows-1252");

    private final List<StringBuilder> paginas = new ArrayList<>();
    private final List<byte[]> imagens = new ArrayList<>();      // JPEGs, DCT cru (vão direto ao stream)
    private final List<int[]> tamanhos = new ArrayList<>();      // {largura, altura} em px de cada imagem
    private StringBuilder atual;

    public void pagina() {
        // Every drawing call appends to atual, so pagina() must come before the first one.
        atual = new StringBuilder();
        paginas.add(atual);
        // fundo branco explícito
        retangulo(0, 0, LARGURA, ALTURA, Color.WHITE, null);
    }

    public int paginaAtual() {
        return paginas.size();
    }

    /** Formata um número com duas casas decimais e ponto como separador. */
    private static String n(float v) {
        // Locale.US guarantees a decimal point. In a locale with a decimal comma the operators
        // would break.
        return String.format(Locale.US, "%.2f", v);
    }

    private void cor(Color c, boolean preenchimento) {
        atual.append(n(c.getRed() / 255f)).append(' ').append(n(c.getGreen() / 255f)).append(' ')
                .append(n(c.getBlue() / 255f)).append(preenchimento ? " rg\n" : " RG\n");
    }

    /** Texto de linha única. {@code tamanho} em pontos; (x, y) é o início da linha de base, y medido do topo. */
    public void texto(float x, float y, float tamanho, boolean negrito, Color c, String s) {
        cor(c, true);
        atual.append("BT /").append(negrito ? "F2" : "F1").append(' ').append(n(tamanho)).append(" Tf ")
                .append(n(x)).append(' ').append(n(ALTURA - y)).append(" Td (")
                .append(escapar(s)).append(") Tj ET\n");
    }

    public void linha(float x1, float y1, float x2, float y2, float espessura, Color c) {
        cor(c, false);
        atual.append(n(espessura)).append(" w ").append(n(x1)).append(' ').append(n(ALTURA - y1))
                .append(" m ").append(n(x2)).append(' ').append(n(ALTURA - y2)).append(" l S\n");
    }

    public void retangulo(float x, float y, float w, float h, Color preencher, Color borda) {
        if (preencher != null) {
            cor(preencher, true);
            // The PDF re operator takes the lower-left corner, hence ALTURA - y - h. For y = 0 and
            // h = 842 the result is 0.
            atual.append(n(x)).append(' ').append(n(ALTURA - y - h)).append(' ').append(n(w)).append(' ')
                    .append(n(h)).append(" re f\n");
        }
        if (borda != null) {
            cor(borda, false);
            atual.append("0.6 w ").append(n(x)).append(' ').append(n(ALTURA - y - h)).append(' ')
                    .append(n(w)).append(' ').append(n(h)).append(" re S\n");
        }
    }

    /** Imagem JPEG (`/DCTDecode`) desenhada no retângulo (x,y,w,h) em pontos, origem canto superior esquerdo. */
    public void jpeg(byte[] dados, int larguraPx, int alturaPx, float x, float y, float w, float h) {
        int idx = imagens.size();
        imagens.add(dados);
        tamanhos.add(new int[]{larguraPx, alturaPx});
        atual.append("q ").append(n(w)).append(" 0 0 ").append(n(h)).append(' ').append(n(x)).append(' ')
                .append(n(ALTURA - y - h)).append(" cm /Im").append(idx + 1).append(" Do Q\n");
    }

    /** Largura estimada de uma string na fonte e tamanho dados (Helvetica, média por glifo). Aproximação
     *  que basta para quebrar linha sem estourar a margem. */
    public static float largura(String s, float tamanho, boolean negrito) {
        float soma = 0f;
        for (char c : s.toCharArray()) {
            soma += "il.,;:'|!".indexOf(c) >= 0 ? 0.28f
                    : "mwMW@".indexOf(c) >= 0 ? 0.85f
                    : Character.isUpperCase(c) ? 0.66f
                    : c == ' ' ? 0.28f : 0.53f;
        }
        // Widths are fractions of the font size: "Ab" at 10 pt gives (0.66 + 0.53) × 10 = 11.9.
        return soma * tamanho * (negrito ? 1.05f : 1.0f);
    }

    /** Quebra um texto em linhas que cabem em {@code largura} pontos, respeitando as quebras explícitas. */
    public static List<String> quebrar(String s, float tamanho, boolean negrito, float largura) {
        List<String> linhas = new ArrayList<>();
        for (String paragrafo : (s == null ? "" : s).split("\n")) {
            StringBuilder atualLinha = new StringBuilder();
            for (String palavra : paragrafo.split(" ")) {
                String tentativa = atualLinha.length() == 0 ? palavra : atualLinha + " " + palavra;
                // A word wider than the limit stays alone on its line, unbroken. Empty or null
                // text yields one empty line.
                if (largura(tentativa, tamanho, negrito) > largura && atualLinha.length() > 0) {
                    linhas.add(atualLinha.toString());
                    atualLinha = new StringBuilder(palavra);
                } else {
                    atualLinha = new StringBuilder(tentativa);
                }
            }
            linhas.add(atualLinha.toString());
        }
        return linhas;
    }

    private static String escapar(String s) {
        // Escapa parênteses/barra e cai em '?' para o que Windows-1252 não cobre (emoji, setas etc.).
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Parentheses and backslash delimit PDF literal strings, so they get a preceding
            // backslash.
            if (c == '(' || c == ')' || c == '\\') sb.append('\\');
            sb.append(WIN.newEncoder().canEncode(c) ? c : '?');
        }
        return sb.toString();
    }

    /** Serializa o PDF inteiro. As imagens JPEG entram como streams cru /DCTDecode, sem recodificar. */
    public byte[] bytes(String titulo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // offsets.get(i) = byte em que começa o objeto i + 1, para montar a tabela cruzada (xref)
        List<Integer> offsets = new ArrayList<>();

        // numeração fixa: 1 catálogo, 2 páginas, 3 fonte regular, 4 negrito, 5 info, depois imagens, conteúdos e páginas
        int catalogo = 1, paginasRaiz = 2, fonteRegular = 3, fonteNegrito = 4, info = 5;
        int primeiraImagem = 6;
        // Objects are numbered 1–5 fixed, then images, then page contents, then pages. With 2
        // images and 3 pages: images 6–7, contents 8–10, pages 11–13.
        int primeiraPagina = primeiraImagem + imagens.size() + paginas.size();
        int primeiroConteudo = primeiraImagem + imagens.size();

        // ISO-8859-1 writes each char as one byte. The second line has bytes above 127 so tools
        // treat the file as binary.
        escrever(out, "%PDF-1.4\n%âãÏÓ\n");

        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < paginas.size(); p++) kids.append(primeiraPagina + p).append(" 0 R ");

        objeto(out, offsets, catalogo, "<< /Type /Catalog /Pages " + paginasRaiz + " 0 R >>");
        objeto(out, offsets, paginasRaiz, "<< /Type /Pages /Kids [" + kids + "] /Count " + paginas.size() + " >>");
        objeto(out, offsets, fonteRegular,
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objeto(out, offsets, fonteNegrito,
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        objeto(out, offsets, info,
                "<< /Title (" + escapar(titulo) + ") /Creator (Cysaria Desktop " + App.VERSAO + ") >>");

        for (int i = 0; i < imagens.size(); i++) {
            byte[] dados = imagens.get(i);
            int[] tam = tamanhos.get(i);
            offsets.add(out.size());
            escrever(out, (primeiraImagem + i) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + tam[0]
                    + " /Height " + tam[1] + " /ColorSpace /DeviceRGB /BitsPerComponent 8 "
                    + "/Filter /DCTDecode /Length " + dados.length + " >>\nstream\n");
            escreverBytes(out, dados);
            escrever(out, "\nendstream\nendobj\n");
        }

        // cada página declara todas as imagens como recursos XObject
        StringBuilder xobjs = new StringBuilder();
        for (int i = 0; i < imagens.size(); i++) {
            xobjs.append("/Im").append(i + 1).append(' ').append(primeiraImagem + i).append(" 0 R ");
        }

        for (int p = 0; p < paginas.size(); p++) {
            // Windows-1252 here matches the WinAnsiEncoding declared in the fonts. escapar has
            // already turned what it cannot encode into '?'.
            byte[] conteudo = paginas.get(p).toString().getBytes(WIN);
            // Offsets must be added in ascending object number, because the xref lists them in
            // sequence. The image, content and page loops have to stay in this order.
            offsets.add(out.size());
            escrever(out, (primeiroConteudo + p) + " 0 obj\n<< /Length " + conteudo.length + " >>\nstream\n");
            escreverBytes(out, conteudo);
            escrever(out, "\nendstream\nendobj\n");
        }
        for (int p = 0; p < paginas.size(); p++) {
            objeto(out, offsets, primeiraPagina + p, "<< /Type /Page /Parent " + paginasRaiz + " 0 R "
                    + "/MediaBox [0 0 " + (int) LARGURA + " " + (int) ALTURA + "] "
                    + "/Resources << /Font << /F1 " + fonteRegular + " 0 R /F2 " + fonteNegrito + " 0 R >> "
                    + "/XObject << " + xobjs + ">> >> "
                    + "/Contents " + (primeiroConteudo + p) + " 0 R >>");
        }

        int xrefPos = out.size();
        int total = primeiraPagina + paginas.size(); // entradas 0..N
        // Each xref entry is exactly 20 bytes, counting the trailing space and newline. total
        // counts the free entry 0, so it is 14 in the example above.
        StringBuilder xref = new StringBuilder("xref\n0 " + total + "\n0000000000 65535 f \n");
        for (int offset : offsets) xref.append(String.format("%010d 00000 n \n", offset));
        xref.append("trailer\n<< /Size ").append(total).append(" /Root ").append(catalogo).append(" 0 R ")
                .append("/Info ").append(info).append(" 0 R >>\nstartxref\n").append(xrefPos).append("\n%%EOF\n");
        escrever(out, xref.toString());
        return out.toByteArray();
    }

    private static void objeto(ByteArrayOutputStream out, List<Integer> offsets, int numero, String dict) {
        offsets.add(out.size());
        escreverBytes(out, (numero + " 0 obj\n" + dict + "\nendobj\n").getBytes(WIN));
    }

    private static void escreverBytes(ByteArrayOutputStream out, byte[] dados) {
        out.write(dados, 0, dados.length);
    }

    private static void escrever(ByteArrayOutputStream out, String s) {
        escreverBytes(out, s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
