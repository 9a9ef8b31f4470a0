/*
 * Decides from one notification text whether it is a real movement and fills a Resultado with
 * amount, direction, payment means and place, or ok=false with a reason. ler runs fixed stages in
 * order: amount from the raw text with VALOR, then the normalized text checked against IGNORAR,
 * ENTRADA and SAIDA, then the means by keyword, then extrair, which tries P_EM, P_PARA and P_DE in
 * an order chosen by direction and tidies each candidate with limpar. Keyword checks are plain
 * substring tests on normalized text, so every list entry must be lowercase and unaccented. The
 * class keeps no state between calls.
 */
package dev.pages.appfinance.notificacoes;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lê o TEXTO de uma notificação de banco e decide se é um lançamento REAL.
 *
 * Regra de ouro: na dúvida, ignora. Vários bancos escrevem "compra de R$..."
 * num aviso que é de crédito rejeitado, parcelamento sugerido ou atraso de
 * fatura. Um lançamento fantasma é pior que uma anotação perdida.
 *
 * Padrões ELIMINATÓRIOS → ignorar (mesmo que tenham palavra de compra):
 *   fatura, agendad*, código/token/senha, rendeu, oferta, promoção,
 *   empréstimo, negad*, recusad*, cancelad*, lembrete/vence, boleto disponível,
 *   pré-aprovado, disponível para você, parcel(ar)...
 * E só conta como lançamento se aparecer ao menos UMA palavra de confirmação
 * (pix recebido/enviad*, compra aprovada, pagamento, transferência, depósito).
 *
 * Texto sempre normalizado (minúsculas, sem acento) antes de comparar, então
 * "REJEITADA" acerta "rejeitada" sem duplicar palavras.
 */
public final class Parser {

    /**
     * Mutable result; ok stays false until ler reaches its end, and the string fields default to
     * "" so callers can concatenate without null checks. motivo is only set on rejection.
     */
    public static final class Resultado {
        public boolean ok;
        public double valor;
        public String motivo = "";
        public String tipo = ""; // "entrada" | "saida"
        public String meio = ""; // Pix, Crédito, Débito, Transferência, Saque
        public String estabelecimento = "";
    }

    /** "R$ 1.234,56" | "R$1234,56". Âncora: precisa do "R$". */
    private static final Pattern VALOR = Pattern.compile(
            "R\\$\\s?([\\d.]{1,12},\\d{2})");

    // Palavras-chave com raiz no início ("aprovad" cobre aprovada/aprovado).
    private static final String[] IGNORAR = {
            "fatura", "agendad", "codigo", "token", "senha",
            "rendeu", "rendimento", "oferta", "promoc", "emprestimo",
            "investiment", "cashback", "negad", "recusad", "nao aprovad",
            "nao autorizad", "cancelad", "lembrete", "vence", "vencimento",
            "boleto disponivel", "seguro", "pre-aprovad", "disponivel para voce",
            "parcelar", "convite", "pontos",
    };

    /**
     * Checked before SAIDA, so a text with words from both lists, such as "pix recebido" next to
     * "pagamento", becomes entrada.
     */
    private static final String[] ENTRADA = {
            "recebeu", "recebido", "recebida", "deposito", "estorno",
            "estornad", "credito em conta", "credito de salario", "salario",
    };

    /**
     * Only consulted when no ENTRADA word appears; IGNORAR runs first, so "nao aprovad" rejects a
     * text before the broad root "aprovad" here can count it.
     */
    private static final String[] SAIDA = {
            "compra", "pagamento", "pagou", "enviad", "enviou", "transferiu",
            "transferencia realizada", "pix realizado", "debito", "saque",
            "aprovad", "pago",
    };

    /** Tira acento e caixa, pra comparar "APROVADA" com "aprovad". */
    public static String normalizar(String s) {
        if (s == null) return "";
        // NFD splits an accented letter into base letter plus combining mark and \p{M} drops the
        // mark: "Crédito" becomes "Credito", then "credito".
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT);
    }

    private static boolean contem(String texto, String[] palavras) {
        // First hit wins; a root matches anywhere in the text, including inside longer words.
        for (String p : palavras) if (texto.contains(p)) return true;
        return false;
    }

    public static Resultado ler(String textoOriginal) {
        Resultado r = new Resultado();
        if (textoOriginal == null || textoOriginal.trim().isEmpty()) {
            r.motivo = "sem texto";
            return r;
        }

        // Only the first "R$" amount in the text is used. The match runs on the original text
        // because normalizar lowercases "R$" to "r$", which the case-sensitive VALOR would miss.
        Matcher m = VALOR.matcher(textoOriginal);
        if (!m.find()) {
            r.motivo = "sem valor em R$";
            return r;
        }
        try {
            // "1.234,56" loses the thousands dots to give "1234,56", then the comma becomes a dot:
            // "1234.56", parsed as 1234.56.
            r.valor = Double.parseDouble(
                    m.group(1).replace(".", "").replace(",", "."));
        } catch (NumberFormatException e) {
            r.motivo = "valor inválido";
            return r;
        }
        // "R$ 0,00" parses to 0.0 and is rejected here.
        if (r.valor <= 0) {
            r.motivo = "valor zero";
            return r;
        }

        String t = normalizar(textoOriginal);

        // Runs before direction, so "Compra negada de R$ 10,00" is rejected although "compra" is a
        // SAIDA word.
        if (contem(t, IGNORAR)) {
            r.motivo = "aviso que não é lançamento";
            return r;
        }

        boolean ent = contem(t, ENTRADA);
        boolean sai = contem(t, SAIDA);
        if (ent) r.tipo = "entrada";
        else if (sai) r.tipo = "saida";
        else {
            r.motivo = "não parece Pix/compra";
            return r;
        }

        // First matching keyword in this priority decides the means: "Compra aprovada no débito"
        // hits "debito" before the "compra" check and becomes Débito. With no keyword, meio stays
        // "".
        if (t.contains("pix")) r.meio = "Pix";
        else if (t.contains("debito")) r.meio = "Débito";
        else if (t.contains("credito") || t.contains("cartao") || t.contains("compra")) r.meio = "Crédito";
        else if (t.contains("transferencia") || t.contains("ted")) r.meio = "Transferência";
        else if (t.contains("saque")) r.meio = "Saque";

        // Searches first in the text after the amount, so phrases before the value (such as the
        // title) are only used when that part yields nothing.
        r.estabelecimento = extrair(textoOriginal.substring(m.end()), r.tipo);
        if (r.estabelecimento.isEmpty()) {
            r.estabelecimento = extrair(textoOriginal, r.tipo);
        }

        r.ok = true;
        return r;
    }

    // Ordem importa: saída tenta "em X" primeiro, entrada tenta "de X".
    // "em" e "para" ignoram caixa; "de" exige nome começando em maiúscula.
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    /**
     * Lazily captures after "em" up to the first stop phrase, punctuation, newline or end.
     * Example: " em PADARIA CENTRAL aprovada" captures "PADARIA CENTRAL", which limpar turns into
     * "Padaria Central".
     */
    private static final Pattern P_EM = Pattern.compile(
            "\\bem\\s+(.+?)(?:\\s+(?:foi|para\\s+o\\s+cart|no\\s+cart|com\\s+o\\s+cart"
                    + "|no\\s+d[eé]bito|no\\s+cr[eé]dito|aprovad|[àa]s\\s+\\d|em\\s+\\d"
                    + "|no\\s+valor)|[,.;!\\n]|$)", FLAGS);
    /**
     * Example: "para Loja ABC com sucesso" captures "Loja ABC".
     */
    private static final Pattern P_PARA = Pattern.compile(
            "\\bpara\\s+(.+?)(?:\\s+(?:foi|com\\s+sucesso|[àa]s\\s+\\d)|[,.;!\\n]|$)", FLAGS);
    /**
     * Case-sensitive, so both "de" and the capital first letter are required: "Pix recebido de
     * LOJA ABC." captures "LOJA ABC", while "De" at a sentence start never matches. "de R$ 45,90"
     * captures "R$ 45" and is then rejected by the "r$" filter in extrair.
     */
    private static final Pattern P_DE = Pattern.compile(
            "\\bde\\s+([A-ZÀ-Ú].+?)(?:\\s+(?:foi|com\\s+sucesso|[àa]s\\s+\\d)|[,.;!\\n]|$)",
            Pattern.UNICODE_CASE);

    private static String extrair(String texto, String tipo) {
        Pattern[] ordem = "entrada".equals(tipo)
                ? new Pattern[]{P_DE, P_EM, P_PARA}
                : new Pattern[]{P_EM, P_PARA, P_DE};
        for (Pattern p : ordem) {
            Matcher mm = p.matcher(texto);
            // Every match of one pattern is tried before moving to the next pattern.
            while (mm.find()) {
                String bruto = limpar(mm.group(1));
                String n = normalizar(bruto);
                // Length is checked on the cleaned text, so a capture of spaces and dashes is
                // discarded.
                if (bruto.length() < 2) continue;
                // Generic phrases about the card, the account, a transfer or a Pix, as well as
                // captures starting with "r$" or a digit, are skipped so the search continues with
                // the next match.
                if (n.startsWith("o cart") || n.startsWith("sua conta") || n.startsWith("a conta")
                        || n.startsWith("seu cart") || n.startsWith("r$")
                        || n.matches("^\\d.*") || n.startsWith("uma transfer")
                        || n.startsWith("um pix")) continue;
                return bruto;
            }
        }
        // "" means no candidate survived; ler then keeps the empty place and NotificacaoService
        // falls back to the title.
        return "";
    }

    /**
     * Collapses whitespace, strips trailing spaces, colons, en dashes and hyphens, caps the result
     * at 40 characters and then title-cases text written all in capitals.
     */
    private static String limpar(String s) {
        String r = s.replaceAll("\\s+", " ").trim()
                .replaceAll("[\\s:–-]+$", "");
        if (r.length() > 40) r = r.substring(0, 40).trim();

        // Only applies when there is no lowercase letter and at least one capital: "PADARIA
        // CENTRAL" becomes "Padaria Central", while "Loja X" and "123" stay unchanged.
        if (r.equals(r.toUpperCase(Locale.ROOT)) && r.matches(".*[A-ZÀ-Ú].*")) {
            StringBuilder out = new StringBuilder();
            for (String parte : r.toLowerCase(Locale.ROOT).split(" ")) {
                if (parte.isEmpty()) continue;
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(parte.charAt(0))).append(parte.substring(1));
            }
            r = out.toString();
        }
        return r;
    }
}
