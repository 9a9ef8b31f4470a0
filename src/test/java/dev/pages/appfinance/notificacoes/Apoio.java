package dev.pages.appfinance.notificacoes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** What the tests and the start runner share: the host's part of posting and waiting. */
final class Apoio {

    /** Points every Firebase setting at the given address (the stand-in, or a closed port). */
    static void apontar(String endereco) {
        for (String k : new String[]{"contas", "token", "banco"}) System.setProperty("firebase." + k, endereco);
        System.setProperty("firebase.apiKey", "chave-local");
    }

    /** Hands the service a real Notification with title and text, as the system does. */
    static void postar(NotificacaoService s, String pkg, String titulo, String texto, long quando) {
        Notification n = new Notification.Builder(s, "banco")
                .setContentTitle(titulo).setContentText(texto).build();
        s.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                Process.myUserHandle(), null, quando));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("não aconteceu em 10 s");
    }

    /** What the database holds for the signed-in user (GET, as a second client would read it). */
    static String recebido(String endereco, Context ctx) throws IOException {
        try (InputStream in = new URL(endereco + "/usuarios/" + Store.get(ctx, "uid")
                + "/lancamentos.json?auth=" + Store.get(ctx, "idToken")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
