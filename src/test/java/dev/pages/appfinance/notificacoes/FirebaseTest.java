package dev.pages.appfinance.notificacoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FirebaseSubstituto;

/**
 * Robolectric supplies the Android Context that Store and the service need.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    private Context ctx;
    private FirebaseSubstituto servidor;

    @Before
    public void preparar() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port; Apoio.apontar then points every Firebase
        // address, Auth and database, at it.
        servidor = new FirebaseSubstituto(0, "ana@exemplo.com:segredo");
        Apoio.apontar(servidor.endereco());
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void filaChegaNaContaESaiDaFila() throws Exception {
        Firebase.entrar(ctx, "ana@exemplo.com", "segredo");
        assertTrue(Store.logado(ctx));
        NotificacaoService s = Robolectric.setupService(NotificacaoService.class);
        Apoio.postar(s, "com.nu.production", "Compra aprovada", "Compra de R$ 45,90 em PADARIA CENTRAL", 1L);

        // The service sends in the background, so the test polls until the queue is empty. The
        // uppercase "PADARIA CENTRAL" is expected back title-cased.
        Apoio.esperar(() -> Store.fila(ctx).length() == 0);
        String recebido = Apoio.recebido(servidor.endereco(), ctx);
        assertTrue(recebido, recebido.contains("\"estabelecimento\":\"Padaria Central\""));
        assertTrue(Store.logTexto(ctx).contains("📤 1 enviado(s)"));
    }

    @Test
    public void semServidorFicaNaFila() throws Exception {
        Firebase.entrar(ctx, "ana@exemplo.com", "segredo");
        // With the server down, the POST fails with a connection error rather than an HTTP code.
        // enviarFila therefore sends 0, keeps the 1 item and logs "⏳ 1 na fila: " followed by the
        // message.
        servidor.parar();
        Store.enfileirar(ctx, new JSONObject().put("valor", 1));
        Firebase.enviarFila(ctx);
        assertEquals(1, Store.fila(ctx).length());
        assertTrue(Store.logTexto(ctx).contains("⏳ 1 na fila: "));
    }

    @Test
    public void idTokenVencidoERenovadoAntes() throws Exception {
        Firebase.entrar(ctx, "ana@exemplo.com", "segredo");
        Store.set(ctx, "idToken", "vencido");
        // An expiry of 0 is always in the past, so idToken() must refresh through /v1/token before
        // the POST. The server would refuse "vencido" with 401.
        Store.setLong(ctx, "idTokenExp", 0);
        Store.enfileirar(ctx, new JSONObject().put("valor", 2));
        Firebase.enviarFila(ctx);
        assertEquals(0, Store.fila(ctx).length());
        assertNotEquals("vencido", Store.get(ctx, "idToken"));
        assertTrue(Store.getLong(ctx, "idTokenExp") > System.currentTimeMillis());
        assertTrue(Apoio.recebido(servidor.endereco(), ctx).contains("\"valor\":2"));
    }

    @Test
    public void senhaErradaNaoEntra() throws Exception {
        try {
            // The server answers 400 for a wrong password, which Firebase.entrar turns into this
            // message. guardar is never reached, so nothing is stored.
            Firebase.entrar(ctx, "ana@exemplo.com", "errada");
            fail();
        } catch (IOException e) {
            assertEquals("E-mail ou senha incorretos", e.getMessage());
        }
        assertFalse(Store.logado(ctx));
        assertEquals("", Store.get(ctx, "uid"));
    }
}
