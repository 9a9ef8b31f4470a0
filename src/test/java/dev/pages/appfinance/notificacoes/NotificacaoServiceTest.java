/*
 * Feeds notifications to NotificacaoService and checks what Store queues and logs. Also covers
 * Store's dedup window, its log limit and the package-to-bank table. Every send fails on purpose,
 * so queued items stay put and the queue can be checked right after each post.
 */
package dev.pages.appfinance.notificacoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificacaoServiceTest {

    /**
     * A fixed posting time in epoch milliseconds. The expected "data" is formatted from it in the
     * default time zone rather than written out.
     */
    private static final long QUANDO = 1_780_000_000_000L;

    private Context ctx;
    private NotificacaoService servico;

    @Before
    public void preparar() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Signed in, with Firebase on a closed loopback port: every send fails and the queue stays.
        Store.set(ctx, "refreshToken", "r");
        // A ServerSocket on port 0 grabs a free port and is closed at once, so the address points
        // at a port where nothing listens and every send is refused.
        try (java.net.ServerSocket livre = new java.net.ServerSocket(0)) {
            Apoio.apontar("http://127.0.0.1:" + livre.getLocalPort());
        }
        servico = Robolectric.setupService(NotificacaoService.class);
    }

    @Test
    public void compraDoBancoViraUmItemNaFila() throws Exception {
        Apoio.postar(servico, "com.nu.production", "Compra aprovada",
                "Compra de R$ 1.234,56 em PADARIA CENTRAL aprovada", QUANDO);

        JSONArray fila = Store.fila(ctx);
        assertEquals(1, fila.length());
        JSONObject o = fila.getJSONObject(0);
        // In "1.234,56" the dot is read as a thousands separator and the comma as the decimal
        // mark, giving 1234.56.
        assertEquals(1234.56, o.getDouble("valor"), 0.001);
        assertEquals("saida", o.getString("tipo"));
        // A plain purchase with no débito word is expected to be Crédito.
        assertEquals("Crédito", o.getString("meio"));
        assertEquals("Padaria Central", o.getString("estabelecimento"));
        assertEquals("Padaria Central", o.getString("desc"));
        assertEquals("Nubank", o.getString("banco"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(QUANDO)), o.getString("data"));
        assertEquals("com.nu.production", o.getString("app"));
        assertEquals(QUANDO, o.getLong("criadoEm"));
        // The log line shows the value with a dot decimal and no thousands separator, and a minus
        // sign for a saída.
        assertTrue(Store.logTexto(ctx).contains("📥 Nubank: - R$ 1234.56 Padaria Central"));
    }

    @Test
    public void avisoQueNaoELancamentoEIgnorado() {
        // The first two posts are expected to be skipped as warnings and the third as not a
        // transaction, so all three leave the queue empty.
        Apoio.postar(servico, "com.nu.production", "Fatura", "Sua fatura de R$ 500,00 fecha amanhã", QUANDO);
        Apoio.postar(servico, "com.nu.production", "Compra negada", "Compra negada de R$ 10,00", QUANDO);
        Apoio.postar(servico, "com.nu.production", "Pix", "Pix de R$ 20,00 na sua chave", QUANDO);

        assertEquals(0, Store.fila(ctx).length());
        String log = Store.logTexto(ctx);
        assertTrue(log.contains("⏭️ Nubank: ignorado (aviso que não é lançamento)"));
        assertTrue(log.contains("⏭️ Nubank: ignorado (não parece Pix/compra)"));
    }

    @Test
    public void mesmaCompraDuasVezesEntraUmaVez() {
        Apoio.postar(servico, "com.nu.production", "Compra aprovada", "Compra de R$ 45,90 em Padaria", QUANDO);
        // The same text under another title and 1 ms later still counts as the same purchase, so
        // only one item is queued.
        Apoio.postar(servico, "com.nu.production", "Aprovado", "Compra de R$ 45,90 em Padaria", QUANDO + 1);
        assertEquals(1, Store.fila(ctx).length());
    }

    @Test
    public void appForaDaListaSoComTodosApps() throws Exception {
        PackageInfo loja = new PackageInfo();
        loja.packageName = "com.loja.app";
        loja.applicationInfo = new ApplicationInfo();
        loja.applicationInfo.packageName = "com.loja.app";
        loja.applicationInfo.nonLocalizedLabel = "Loja X";
        // Installing the package gives it the label "Loja X", which becomes the banco name.
        shadowOf(ctx.getPackageManager()).installPackage(loja);

        Apoio.postar(servico, "com.loja.app", "Pix recebido", "Você recebeu R$ 30,00 de Maria", QUANDO);
        assertEquals(0, Store.fila(ctx).length());

        Store.setTodosApps(ctx, true);
        Apoio.postar(servico, "com.loja.app", "Pix recebido", "Você recebeu R$ 30,00 de Maria", QUANDO);
        Apoio.postar(servico, "com.sem.rotulo", "Pix enviado", "Pix de R$ 12,00 enviado para Joao", QUANDO);
        JSONArray fila = Store.fila(ctx);
        assertEquals(2, fila.length());
        assertEquals("Loja X", fila.getJSONObject(0).getString("banco"));
        // A package that is not installed has no label, so its package name is used as banco.
        assertEquals("com.sem.rotulo", fila.getJSONObject(1).getString("banco"));
    }

    @Test
    public void desconectadoNadaELidoEFilaELogFicam() throws Exception {
        Apoio.postar(servico, "com.nu.production", "Compra aprovada", "Compra de R$ 5,00 em Bar", QUANDO);
        // The failed send runs in the background and then logs "na fila". Waiting for it stops
        // that write from landing after the log snapshot taken below.
        Apoio.esperar(() -> Store.logTexto(ctx).contains("na fila"));
        Store.sair(ctx);
        String log = Store.logTexto(ctx);

        // Once signed out, a new post adds nothing: the queue keeps its 1 item and the log is
        // unchanged.
        Apoio.postar(servico, "com.nu.production", "Compra aprovada", "Compra de R$ 7,00 em Cafe", QUANDO);
        assertFalse(Store.logado(ctx));
        assertEquals(1, Store.fila(ctx).length());
        assertEquals(log, Store.logTexto(ctx));
    }

    @Test
    public void logGuardaAs40MaisNovasPrimeiro() {
        // An empty log reads "Nada lido ainda.".
        assertEquals("Nada lido ainda.", Store.logTexto(ctx));
        for (int i = 0; i < 45; i++) Store.log(ctx, "linha " + i);
        String[] linhas = Store.logTexto(ctx).split("\n");
        assertEquals(40, linhas.length);
        assertTrue(linhas[0].endsWith("  linha 44"));
        assertTrue(linhas[39].endsWith("  linha 5"));
    }

    @Test
    public void dedupJanelaDe5MinRecomecaACadaVez() {
        assertFalse(Store.jaVisto(ctx, "a", 0));
        // Each sighting restarts the window. 299 999 after 0 is still seen, and 599 998 is 299 999
        // after that. 899 998 is exactly 300 000 after the last sighting, which counts as new.
        assertTrue(Store.jaVisto(ctx, "a", 299_999));
        assertTrue(Store.jaVisto(ctx, "a", 599_998));
        assertFalse(Store.jaVisto(ctx, "a", 899_998));
        // Keys are tracked separately, so "b" is new at the same moment.
        assertFalse(Store.jaVisto(ctx, "b", 899_998));
    }

    @Test
    public void bancoPorPacote() {
        assertEquals("Itaú", NotificacaoService.banco("com.itau"));
        assertEquals("Itaú", NotificacaoService.banco("com.itau.pf"));
        // com.itau.pf maps like com.itau, but com.itaucard is no match. com.nu.production.beta
        // gives null even though com.nu.production is Nubank, and null input gives null.
        assertNull(NotificacaoService.banco("com.itaucard"));
        assertEquals("Banco do Brasil", NotificacaoService.banco("br.com.bb.android"));
        assertEquals("Caixa", NotificacaoService.banco("br.gov.caixa.tem"));
        assertNull(NotificacaoService.banco("com.nu.production.beta"));
        assertNull(NotificacaoService.banco(null));
    }
}
