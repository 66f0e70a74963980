/*
 * Builds the whole project plan as a PDF by drawing onto a Pdf writer while keeping a vertical
 * cursor, y, that every drawing helper reads and then moves down. gerar makes a fresh report,
 * montar draws the heading and then the sections in a fixed order (summary, teams, resources,
 * periods, timeline, activities), and only after that are the bytes taken. Before drawing a block,
 * each helper calls cabe, which opens a new page when the block would cross FIM. Tables size each
 * row from the wrapped text of their cells, and activities may add a decoded photo and a rendered
 * map side by side.
 */
package com.cysaria.desktop.model.dados;

import com.cysaria.desktop.App;
import com.cysaria.desktop.model.Datas;
import com.cysaria.desktop.model.Projeto;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gera o arquivo plano-projeto.pdf: o plano do projeto inteiro -- resumo,
 * envolvidos, recursos, períodos, cronograma e todas as atividades.
 */
public final class Relatorio {

	/**
	 * The page is Pdf.LARGURA (595) wide: 595 - 96 leaves 499 usable points. y grows downward,
	 * and content must stay above 794, below which the footer sits.
	 */
	private static final float MARGEM = 48, UTIL = Pdf.LARGURA - 2 * MARGEM, FIM = 794;
	/**
	 * The darker green is used for section titles and their rules, the pale green fills table
	 * headers, month cells and activity bars, and BORDA outlines cells.
	 */
	private static final Color TEXTO = new Color(0x1C1917), CINZA = new Color(0x78716C),
			VERDE = new Color(0x006B00), VERDE_CLARO = new Color(0xDCFCE7), BORDA = new Color(0xD6D3D1);

	/**
	 * Each report gets its own Pdf, so gerar never shares pages between calls.
	 */
	private final Pdf pdf = new Pdf();
	private final Projeto p;
	/**
	 * Top of the next free block on the current page, in points from the top edge; novaPagina
	 * resets it to MARGEM.
	 */
	private float y;

	private Relatorio(Projeto projeto) {
		this.p = projeto;
	}

	public static byte[] gerar(Projeto projeto) {
		Relatorio r = new Relatorio(projeto);
		r.montar();
		// montar must have run before bytes is called. A title that is blank after trim is
		// replaced by "sem título".
		return r.pdf.bytes("Plano do projeto: "
				+ (projeto.titulo.trim().isEmpty() ? "sem título" : projeto.titulo));
	}

	private void novaPagina() {
		pdf.pagina();
		pdf.retangulo(0, 0, Pdf.LARGURA, 6, new Color(0x00A63E), null); // faixa no topo da página
		// The footer baseline at 818 lies below FIM, so body content never overlaps the page
		// number.
		pdf.texto(MARGEM, 818, 8, false, CINZA,
				"Cysaria Desktop " + App.VERSAO + " · plano-projeto.pdf · página " + pdf.paginaAtual());
		y = MARGEM;
	}

	private void cabe(float altura) {
		// Blocks are never split. For example, with y = 780 and a 16-point row, 796 > 794 moves
		// the row to a new page starting at y = 48.
		if (y + altura > FIM) {
			novaPagina();
		}
	}

	private void titulo(String texto) {
		// Reserves 40 points but advances 42 in total (10 gap, 22 text, 10 after the rule), and
		// 547 is MARGEM + UTIL, the right margin.
		cabe(40);
		y += 10;
		pdf.texto(MARGEM, y + 14, 15, true, VERDE, texto);
		y += 22;
		pdf.linha(MARGEM, y, 547, y, 0.8f, VERDE);
		y += 10;
	}

	private void paragrafo(String texto, float tamanho, boolean negrito, Color cor) {
		for (String linha : Pdf.quebrar(texto, tamanho, negrito, UTIL)) {
			// Each wrapped line is checked on its own, so a long paragraph can continue on the
			// next page. The line pitch is size + 4, for example 15 points at 11 pt.
			cabe(tamanho + 5);
			pdf.texto(MARGEM, y + tamanho, tamanho, negrito, cor, linha);
			y += tamanho + 4;
		}
	}

	/** Desenha uma tabela simples; colunas com largura proporcional. */
	private void tabela(String[] cabecalho, float[] proporcoes, List<String[]> linhas) {
		float altura = 16;
		// Needs room for the header plus one single-line row, so a header is never left alone at
		// the bottom of a page.
		cabe(altura * 2);
		float x = MARGEM;
		pdf.retangulo(MARGEM, y, UTIL, altura, VERDE_CLARO, BORDA);
		for (int i = 0; i < cabecalho.length; i++) {
			pdf.texto(x + 4, y + 11.5f, 8.5f, true, TEXTO, cabecalho[i]);
			// In every call the proportions add up to 1, so the last column ends exactly at the
			// right margin.
			x += proporcoes[i] * UTIL;
		}
		y += altura;
		for (String[] linha : linhas) {
			// primeiro quebra o texto de cada célula para definir a altura da linha
			List<List<String>> celulas = new java.util.ArrayList<>();
			int linhasTexto = 1;
			for (int i = 0; i < linha.length; i++) {
				// Subtracts 8 for the 4-point padding on each side of the cell.
				List<String> quebras = Pdf.quebrar(linha[i], 8.5f, false, proporcoes[i] * UTIL - 8);
				celulas.add(quebras);
				linhasTexto = Math.max(linhasTexto, quebras.size());
			}
			// For example, a row whose tallest cell wraps to 3 lines is 6 + 33 = 39 points high.
			float alturaLinha = 6 + linhasTexto * 11;
			// Measured before drawing so the whole row moves to the next page; the header is not
			// repeated there.
			cabe(alturaLinha);
			pdf.retangulo(MARGEM, y, UTIL, alturaLinha, null, BORDA);
			x = MARGEM;
			for (int i = 0; i < linha.length; i++) {
				float yTexto = y + 11;
				for (String s : celulas.get(i)) {
					pdf.texto(x + 4, yTexto, 8.5f, false, TEXTO, s);
					yTexto += 11;
				}
				x += proporcoes[i] * UTIL;
			}
			y += alturaLinha;
		}
		y += 8;
	}

	private void montar() {
		novaPagina();
		pdf.texto(MARGEM, y + 12, 10, true, CINZA, "PLANO DO PROJETO");
		y += 18;
		paragrafo(p.titulo.trim().isEmpty() ? "Programa sem título" : p.titulo, 22, true, TEXTO);
		y += 4;
		if (!p.descricao.trim().isEmpty()) {
			paragrafo(p.descricao, 11, false, TEXTO);
		}
		y += 4;
		paragrafo("Gerado em " + LocalDateTime.now().format(
				DateTimeFormatter.ofPattern("dd/MM/yyyy 'às' HH:mm")) + " pelo Cysaria Desktop "
				+ App.VERSAO + ".", 9, false, CINZA);

		resumo();
		envolvidos();
		recursos();
		periodos();
		cronograma();
		atividades();
	}

	private void resumo() {
		titulo("Resumo");
		LocalDate inicio = null, fim = null;
		for (Projeto.Periodo per : p.periodos) {
			// Earliest start and latest end across all periods; both stay null when there are no
			// periods, and a dash is shown instead.
			inicio = inicio == null || per.inicio.isBefore(inicio) ? per.inicio : inicio;
			fim = fim == null || per.fim.isAfter(fim) ? per.fim : fim;
		}
		long finalizadas = p.atividades.stream().filter(a -> "finalizada".equals(a.situacao)).count();
		tabela(new String[] { "Item", "Quantidade" }, new float[] { 0.6f, 0.4f }, java.util.Arrays.asList(
				new String[] { "Equipes ativas", String.valueOf(p.equipesAtivas.size()) },
				new String[] { "Pessoas com atividades",
						String.valueOf(p.atividades.stream().map(a -> a.pessoa).distinct().count()) },
				new String[] { "Recursos", String.valueOf(p.recursos.size()) },
				new String[] { "Períodos", String.valueOf(p.periodos.size()) },
				new String[] { "Atividades (finalizadas)",
						p.atividades.size() + " (" + finalizadas + ")" },
				new String[] { "Datas do programa",
						inicio == null ? "—" : Datas.curta(inicio) + " a " + Datas.curta(fim) }));
	}

	private void envolvidos() {
		titulo("Envolvidos");
		List<String[]> linhas = new java.util.ArrayList<>();
		for (long id : p.equipesAtivas) {
			StringBuilder nomes = new StringBuilder();
			for (Map<String, Object> pessoa : p.pessoas) {
				Object grupos = pessoa.get("grupos");
				if (grupos instanceof List
						&& ((List<?>) grupos).stream().anyMatch(g -> ((Number) g).longValue() == id)) {
					if (nomes.length() > 0) {
						nomes.append(", ");
					}
					nomes.append(Json.txt(pessoa, "nome"));
				}
			}
			linhas.add(new String[] { p.grupoNome(id),
					nomes.length() == 0 ? "Nenhuma pessoa do convite" : nomes.toString() });
		}
		if (linhas.isEmpty()) {
			paragrafo("Nenhuma equipe ativa (escolha em Equipe).", 10, false, CINZA);
		} else {
			tabela(new String[] { "Equipe", "Pessoas do convite" }, new float[] { 0.35f, 0.65f }, linhas);
		}
	}

	private void recursos() {
		titulo("Recursos");
		if (p.recursos.isEmpty()) {
			paragrafo("Nenhum recurso cadastrado.", 10, false, CINZA);
			return;
		}
		List<String[]> linhas = new java.util.ArrayList<>();
		// A LinkedHashMap keeps groups in first-appearance order while gathering their members.
		// For example, resources in groups A, B, A come out as A, A, B.
		Map<String, List<Projeto.Recurso>> porGrupo = new LinkedHashMap<>();
		for (Projeto.Recurso r : p.recursos) {
			porGrupo.computeIfAbsent(r.grupo, q -> new java.util.ArrayList<>()).add(r);
		}
		// mantém a ordem dos grupos como estão no programa
		porGrupo.forEach((grupo, lista) -> lista.forEach(r -> linhas.add(
				new String[] { r.id, r.nome, grupo, r.quantidadeTexto() })));
		tabela(new String[] { "ID", "Recurso", "Grupo", "Quantidade" }, new float[] { 0.13f, 0.42f, 0.22f, 0.23f },
				linhas);
	}

	private void periodos() {
		titulo("Períodos");
		if (p.periodos.isEmpty()) {
			paragrafo("Nenhum período criado (crie no Calendário).", 10, false, CINZA);
			return;
		}
		List<String[]> linhas = new java.util.ArrayList<>();
		for (Projeto.Periodo per : p.periodos) {
			// Counts the chosen days, like the activity rows; without them, both ends of the interval.
			long dias = per.quantidadeDias();
			// Counts the holiday dates that fall inside the period.
			long feriados = p.feriados.keySet().stream().filter(per::contem).count();
			linhas.add(new String[] { per.id, per.nome, Datas.curta(per.inicio), Datas.curta(per.fim),
					dias + (feriados > 0 ? " (" + feriados + " feriado" + (feriados > 1 ? "s" : "") + ")" : "") });
		}
		tabela(new String[] { "ID", "Nome", "Início", "Fim", "Dias" }, new float[] { 0.12f, 0.38f, 0.16f, 0.16f, 0.18f },
				linhas);
	}

	private void cronograma() {
		// Leaving out the section when there are no periods also guarantees that the min and max
		// below have a value for get().
		if (p.periodos.isEmpty()) {
			return;
		}
		titulo("Cronograma");
		LocalDate inicio = p.periodos.stream().map(q -> q.inicio).min(LocalDate::compareTo).get();
		LocalDate fim = p.periodos.stream().map(q -> q.fim).max(LocalDate::compareTo).get();
		LocalDate inicioEixo = inicio.withDayOfMonth(1);
		// The axis is widened to whole months. For example, 10 Mar to 5 May becomes 1 Mar to 31
		// May, which is 92 days.
		LocalDate fimEixo = fim.withDayOfMonth(fim.lengthOfMonth());
		double totalDias = ChronoUnit.DAYS.between(inicioEixo, fimEixo) + 1;
		// 150 points for the names column leaves 349 for the bars.
		float nomes = 150, faixa = UTIL - nomes;
		cabe(30);

		// eixo de meses
		for (LocalDate m = inicioEixo; !m.isAfter(fimEixo); m = m.plusMonths(1)) {
			// Horizontal positions are proportional to the day offset from inicioEixo, and widths
			// to the month length divided by totalDias.
			float mx = MARGEM + nomes + (float) (ChronoUnit.DAYS.between(inicioEixo, m) / totalDias * faixa);
			float largura = (float) (m.lengthOfMonth() / totalDias * faixa);
			pdf.retangulo(mx, y, largura, 14, VERDE_CLARO, BORDA);
			// A two-digit year is added only when the cell is wider than 40 points, and the label
			// is dropped entirely at 16 points or less.
			String nome = Datas.MESES_CURTOS[m.getMonthValue() - 1] + (largura > 40 ? "/" + m.getYear() % 100 : "");
			if (largura > 16) {
				pdf.texto(mx + 2, y + 10, 7, true, TEXTO, nome);
			}
		}
		y += 18;

		// barras dos períodos
		for (Projeto.Periodo per : p.periodos) {
			cabe(16);
			pdf.texto(MARGEM, y + 9, 8.5f, false, TEXTO,
					per.nome.length() > 30 ? per.nome.substring(0, 29) + "…" : per.nome);
			float bx = MARGEM + nomes + (float) (ChronoUnit.DAYS.between(inicioEixo, per.inicio) / totalDias * faixa);
			// Counts both ends of the period, and keeps at least 2 points so a one-day period
			// stays visible.
			float bl = Math.max(2, (float) ((ChronoUnit.DAYS.between(per.inicio, per.fim) + 1) / totalDias * faixa));
			pdf.retangulo(bx, y + 1, bl, 10, new Color(0x00A63E), null);
			y += 15;
		}
		y += 6;
	}

	private void atividades() {
		titulo("Atividades");
		if (p.atividades.isEmpty()) {
			paragrafo("Nenhuma atividade montada no Programa.", 10, false, CINZA);
			return;
		}
		for (Projeto.Atividade a : p.atividades) {
			// Keeps the activity banner together with the start of its table on the same page.
			cabe(60);
			pdf.retangulo(MARGEM, y, UTIL, 20, VERDE_CLARO, null);
			pdf.texto(MARGEM + 6, y + 14, 11, true, TEXTO, a.id + " · " + a.titulo);
			y += 26;
			Projeto.Periodo per = p.periodo(a.periodo);
			List<String> recursos = new java.util.ArrayList<>();
			for (String id : a.recursos) {
				Projeto.Recurso r = p.recurso(id);
				// A resource id that p.recurso does not resolve is printed as the raw id.
				recursos.add(r == null ? id : r.toString());
			}
			tabela(new String[] { "Campo", "Valor" }, new float[] { 0.25f, 0.75f }, java.util.Arrays.asList(
					new String[] { "Período", per == null ? "—" : per.toString() },
					new String[] { "Pessoa", a.pessoaNome + " (" + p.grupoNome(a.grupo) + ")" },
					new String[] { "Recursos", recursos.isEmpty() ? "—" : String.join("; ", recursos) },
					new String[] { "Situação", situacao(a) },
					new String[] { "Descrição", a.descricao }));
			if (!a.resultado.trim().isEmpty()) {
				paragrafo("Registro ao final: " + a.resultado, 10, false, TEXTO);
			}
			imagemEMapa(a);
			y += 10;
		}
	}

	/** Situação legível da atividade, com a data do status final quando houver. */
	public static String situacao(Projeto.Atividade a) {
		// With no situacao set, the text depends on whether the activity has a server id above
		// zero. A non-blank encerrada adds " em " and the date.
		String nome = a.situacao.isEmpty() ? (a.servidor > 0 ? "Enviada" : "Ainda não enviada")
				: Projeto.situacaoNome(a.situacao);
		return a.encerrada.trim().isEmpty() ? nome : nome + " em " + Datas.iso(a.encerrada);
	}

	/** Imagem e mapa da atividade, lado a lado, com notas debaixo de cada um. */
	private void imagemEMapa(Projeto.Atividade a) {
		// Either part may appear alone. When there is no image, the map takes the left slot,
		// because x only advances after an image is actually drawn.
		boolean imagem = !a.imagem.trim().isEmpty(), mapa = !a.local.vazio();
		if (!imagem && !mapa) {
			return;
		}
		// Each box is (499 - 10) / 2 = 244.5 points wide and about 161 high.
		float largura = (UTIL - 10) / 2, altura = largura * 0.66f;
		cabe(altura + 18);
		float x = MARGEM;
		if (imagem) {
			try {
				byte[] jpg = Base64.getDecoder().decode(a.imagem);
				BufferedImage bi = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpg));
				if (bi != null) {
					// Uses the smaller ratio so the photo keeps its aspect and fits inside the
					// box.
					float escala = Math.min(largura / bi.getWidth(), altura / bi.getHeight());
					pdf.jpeg(jpg, bi.getWidth(), bi.getHeight(), x, y, bi.getWidth() * escala,
							bi.getHeight() * escala);
					pdf.texto(x, y + altura + 11, 8, false, CINZA, "Imagem da atividade");
					x += largura + 10;
				}
			} catch (java.io.IOException | IllegalArgumentException e) {
				// a imagem não pode ser lida: o PDF segue sem ela
			}
		}
		// Bad Base64 raises IllegalArgumentException, a failed read raises IOException, and an
		// unsupported format makes read return null; in each case no image is drawn.
		if (mapa) {
			// 640×422 is close to the box ratio of 0.66, so stretching it to the box barely
			// distorts it.
			BufferedImage bi = MapaImagem.imagem(a.local, 640, 422);
			byte[] jpg = jpeg(bi);
			pdf.jpeg(jpg, bi.getWidth(), bi.getHeight(), x, y, largura, altura);
			pdf.texto(x, y + altura + 11, 8, false, CINZA,
					"Local no mapa: pontos, quadrado e círculo, com as anotações");
		}
		// Advances by the full box even when only one part, or none, was drawn.
		y += altura + 18;
	}

	static byte[] jpeg(BufferedImage bi) {
		java.io.ByteArrayOutputStream saida = new java.io.ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(bi, "jpg", saida);
		} catch (java.io.IOException e) {
			// Wraps the checked IOException so callers need no try block.
			throw new IllegalStateException(e);
		}
		return saida.toByteArray();
	}
}
