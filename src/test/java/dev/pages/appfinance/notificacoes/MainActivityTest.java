package dev.pages.appfinance.notificacoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.FirebaseSubstituto;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void entrarLigarTodosAppsESair() throws Exception {
        FirebaseSubstituto servidor = new FirebaseSubstituto(0, "ana@exemplo.com:segredo");
        Apoio.apontar(servidor.endereco());
        try {
            // setup() runs onResume, so the signed-out form exists and its fields are set.
            MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
            tela.entrar.performClick();
            assertEquals("Preencha e-mail e senha", tela.aviso.getText().toString());

            tela.email.setText("ana@exemplo.com");
            tela.senha.setText("errada");
            tela.entrar.performClick();
            // The answer arrives from the worker thread through runOnUiThread, so the main looper
            // runs until the text changes.
            Apoio.esperar(() -> tela.aviso.getText().toString().startsWith("Não foi possível entrar: "));
            assertTrue(tela.aviso.getText().toString().endsWith("E-mail ou senha incorretos"));

            tela.senha.setText("segredo");
            tela.entrar.performClick();
            // sair is assigned only when the signed-in panel is built.
            Apoio.esperar(() -> tela.sair != null);
            assertTrue(Store.logado(tela));
            assertEquals(Store.logTexto(tela), tela.log.getText().toString());

            tela.todosApps.performClick();
            assertTrue(Store.todosApps(tela));
            ((android.view.ViewGroup) tela.todosApps.getParent()).getChildAt(1).performClick();
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                    shadowOf(tela).getNextStartedActivity().getAction());

            tela.sair.performClick();
            assertFalse(Store.logado(tela));
            // The e-mail field was rebuilt, so this is a new view, shown in the signed-out form.
            assertTrue(tela.email.isShown());
        } finally {
            servidor.parar();
        }
    }
}
