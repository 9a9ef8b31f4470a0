package dev.pages.appfinance.notificacoes;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.FirebaseSubstituto;

/**
 * The start command (README): the app on Robolectric as its Android host, against the Firebase
 * stand-in. Signs in on the screen, posts each line "pacote | título | texto" of the file
 * -Dnotificacoes to the service, and prints the screen's log, the queue and what reached the account.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        String email = System.getProperty("email", "ana@exemplo.com");
        String senha = System.getProperty("senha", "segredo");
        FirebaseSubstituto servidor = new FirebaseSubstituto(0, email + ":" + senha);
        Apoio.apontar(servidor.endereco());
        try {
            MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
            tela.email.setText(email);
            tela.senha.setText(senha);
            tela.entrar.performClick();
            Apoio.esperar(() -> tela.sair != null || !tela.aviso.getText().toString().equals("Entrando…"));
            if (tela.sair == null) {
                System.out.println(tela.aviso.getText());
                return;
            }
            NotificacaoService servico = Robolectric.setupService(NotificacaoService.class);
            servico.onListenerConnected();
            for (String linha : Files.readAllLines(Paths.get(System.getProperty("notificacoes")))) {
                String[] p = linha.split("\\|", 3);
                if (p.length == 3) Apoio.postar(servico, p[0].trim(), p[1].trim(), p[2].trim(), System.currentTimeMillis());
            }
            Context ctx = tela.getApplicationContext();
            try {
                Apoio.esperar(() -> Store.fila(ctx).length() == 0);
            } catch (AssertionError ficouNaFila) { }
            tela.mostrar();
            System.out.println("== Log ==\n" + tela.log.getText());
            System.out.println("== Fila ==\n" + Store.fila(ctx));
            System.out.println("== Na conta (usuarios/" + Store.get(ctx, "uid") + "/lancamentos) ==\n"
                    + Apoio.recebido(servidor.endereco(), ctx));
        } finally {
            servidor.parar();
        }
    }
}
