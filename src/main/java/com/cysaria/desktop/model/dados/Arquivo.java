/*
 * Reads and writes the project file, a ZIP holding projeto.json (the project written with
 * Json.bonito) and a PDF from Relatorio.gerar. salvar builds both byte arrays first, writes them
 * to a temporary file and moves it over the destination. abrir looks only at the JSON entry,
 * rebuilds the Projeto with Projeto.de and ignores the PDF. salvarPdf writes the same PDF straight
 * to disk.
 */
package com.cysaria.desktop.model.dados;

import com.cysaria.desktop.model.Projeto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Arquivo .mee — o projeto inteiro num ZIP. Guarda o PDF formatado e o
 * projeto.json; ao abrir, lemos o JSON.
 */
public final class Arquivo {

    public static final String EXTENSAO = ".mee";
    public static final String JSON = "projeto.json";
    public static final String PDF = "plano-projeto.pdf";

    private Arquivo() {}

    /**
     * Grava o .mee de forma ATÔMICA: escreve num temporário na mesma pasta e
     * move por cima. Se faltar disco no meio, o arquivo anterior continua
     * íntegro em vez de virar um ZIP pela metade.
     */
    public static void salvar(Projeto projeto, Path destino) throws IOException {
        // Both payloads are produced before any file is touched, so a failure while serializing or
        // rendering leaves the destination as it was.
        byte[] json = Json.bonito(projeto.json()).getBytes(StandardCharsets.UTF_8);
        byte[] pdf = Relatorio.gerar(projeto);

        // Creates the temporary file in the destination's own folder because ATOMIC_MOVE needs
        // source and target on the same file store. toAbsolutePath keeps getParent non-null for a
        // bare file name.
        Path tmp = Files.createTempFile(destino.toAbsolutePath().getParent(), "cysaria", ".tmp");
        try {
            try (OutputStream os = Files.newOutputStream(tmp);
                 ZipOutputStream zip = new ZipOutputStream(os)) {
                zip.putNextEntry(new ZipEntry(JSON));
                zip.write(json);
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry(PDF));
                zip.write(pdf);
                zip.closeEntry();
            }
            // The try block above has already closed the ZIP, so the archive is complete before it
            // replaces the destination.
            Files.move(tmp, destino, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // A failed write or move leaves no temporary file behind.
            Files.deleteIfExists(tmp);
            throw e;
        }
    }

    /** Lê o projeto.json de dentro do .mee. */
    public static Projeto abrir(Path origem) throws IOException {
        // Scans entries in any order and returns at the first one named projeto.json; the PDF and
        // any other entries are skipped.
        try (var zip = new ZipInputStream(Files.newInputStream(origem))) {
            ZipEntry entrada;
            while ((entrada = zip.getNextEntry()) != null) {
                if (!JSON.equals(entrada.getName())) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = zip.read(buf)) > 0) out.write(buf, 0, n);
                // ZIP válido mas com JSON com defeito: vira IOException com mensagem legível.
                try {
                    // Json.objeto throws ClassCastException when the top-level value is not an
                    // object, and it is caught here like any parse error.
                    return Projeto.de(Json.objeto(
                            new String(out.toByteArray(), StandardCharsets.UTF_8)));
                } catch (RuntimeException e) {
                    throw new IOException("O projeto.json dentro do arquivo está "
                            + "com defeito: " + e.getMessage());
                }
            }
        }
        // Reached when the archive ends without a projeto.json entry, including an empty archive.
        throw new IOException("Este arquivo não é um projeto do Cysaria (falta o projeto.json).");
    }

    /** Exporta só o PDF. */
    public static void salvarPdf(Projeto projeto, Path destino) throws IOException {
        // Writes straight over the destination, creating or truncating it, without the temporary
        // file that salvar uses.
        Files.write(destino, Relatorio.gerar(projeto));
    }
}
