/*
 * Checks Parser.ler on single notification texts: how R$ values are read, and the reason given
 * when a text is rejected. Also covers the order in which ignore, entrada and saída rules and
 * payment kinds are tried, and how the place name is picked and cleaned.
 */
package dev.pages.appfinance.notificacoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParserTest {

    @Test
    public void valores() {
        // No space after R$ and no thousands separator still reads as 1234.56.
        assertEquals(1234.56, Parser.ler("Compra de R$1234,56 em Loja").valor, 0.001);
        assertEquals("valor zero", Parser.ler("Compra de R$ 0,00 em Loja").motivo);
        assertEquals("sem valor em R$", Parser.ler("Compra de 10,00 em Loja").motivo);
        assertEquals("sem texto", Parser.ler("  ").motivo);
    }

    @Test
    public void ignorarAntesDeSaidaEEntradaAntesDeSaida() {
        Parser.Resultado negada = Parser.ler("Compra negada de R$ 10,00");
        assertFalse(negada.ok);
        assertEquals("aviso que não é lançamento", negada.motivo);
        // The ignore rule also catches the uppercase, accented form.
        assertFalse(Parser.ler("Compra NÃO APROVADA de R$ 10,00").ok);

        Parser.Resultado r = Parser.ler("Pix recebido de R$ 50,00 referente ao pagamento");
        assertTrue(r.ok);
        assertEquals("entrada", r.tipo);
        // "Pix de" with no word for sent or received is rejected.
        assertEquals("não parece Pix/compra", Parser.ler("Pix de R$ 20,00 na sua chave").motivo);
    }

    @Test
    public void ordemDoMeio() {
        // Pix wins even though the text also says compra.
        assertEquals("Pix", Parser.ler("Pix enviado: compra de R$ 5,00").meio);
        assertEquals("Débito", Parser.ler("Compra aprovada no débito de R$ 5,00").meio);
        assertEquals("Crédito", Parser.ler("Compra aprovada de R$ 5,00").meio);
        assertEquals("Transferência", Parser.ler("Transferência realizada de R$ 5,00").meio);
        assertEquals("Saque", Parser.ler("Saque de R$ 5,00 realizado").meio);
        // With no payment word, meio is empty.
        assertEquals("", Parser.ler("Pagamento de R$ 5,00 efetuado").meio);
    }

    @Test
    public void lugarPelaDirecaoELimpar() {
        // Saída tenta "em" antes de "para"; entrada tenta "de" antes de "em".
        assertEquals("Mercado Bom", Parser.ler("Compra de R$ 9,00 em MERCADO BOM para o cartão final 1").estabelecimento);
        // Entrada tries "de" first, giving "Ana" with the final dot dropped.
        assertEquals("Ana", Parser.ler("Você recebeu R$ 9,00 em Pix de Ana.").estabelecimento);
        // The name stops before "com sucesso".
        assertEquals("Loja ABC", Parser.ler("Pix de R$ 9,00 enviado para Loja ABC com sucesso").estabelecimento);
        // Nada depois do valor: procura no texto inteiro.
        assertEquals("Bar Do Ze", Parser.ler("Compra em BAR DO ZE -\nR$ 9,00").estabelecimento);
        // "de R$" e "o cartão" não são lugar.
        assertEquals("", Parser.ler("Compra de R$ 9,00 aprovada no seu cartão").estabelecimento);
        String longo = Parser.ler("Compra de R$ 9,00 em " + "Loja Com Um Nome Muito Comprido Demais Mesmo").estabelecimento;
        // Names are cut to 40 characters, ending at the "M" of "Mesmo".
        assertEquals("Loja Com Um Nome Muito Comprido Demais M", longo);
    }
}
