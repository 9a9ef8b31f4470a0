package dev.pages.appfinance.notificacoes;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lê as notificações das apps de banco e vira lançamentos no AppFinance.
 *
 * Fluxo: notificação → Parser decide → Store enfileira (offline, não perde
 * nada) → Firebase envia (agora ou quando a internet voltar).
 *
 * Preferimos errar para o lado de perder uma anotação a errar com lançamento
 * falso: o Parser ignora fatura, código, crédito recusado, etc.
 */
public class NotificacaoService extends NotificationListenerService {

    /**
     * Single-thread executor shared by the whole class, so the enviarFila calls run one at a time
     * in submission order and never on the notification callback thread.
     */
    private static final ExecutorService REDE = Executors.newSingleThreadExecutor();

    /** Pacote → nome legível. Outros pacotes só entram com "todosApps" ativo. */
    public static String banco(String pkg) {
        // Mixes exact and prefix matches: "com.itau" or anything under "com.itau." maps to Itaú,
        // but "com.itaucard" matches neither and returns null. Null input and unknown packages
        // both return null, which processar treats as outside the curated list.
        if (pkg == null) return null;
        if (pkg.equals("com.nu.production")) return "Nubank";
        if (pkg.startsWith("br.com.gabba.Caixa") || pkg.startsWith("br.gov.caixa")
                || pkg.startsWith("br.com.caixa")) return "Caixa";
        if (pkg.startsWith("br.com.bb.")) return "Banco do Brasil";
        if (pkg.equals("br.com.intermedium")) return "Inter";
        if (pkg.equals("com.itau") || pkg.startsWith("com.itau.")) return "Itaú";
        if (pkg.startsWith("com.bradesco") || pkg.startsWith("br.com.bradesco")) return "Bradesco";
        if (pkg.startsWith("com.santander")) return "Santander";
        if (pkg.equals("com.c6bank.app")) return "C6";
        if (pkg.equals("com.picpay")) return "PicPay";
        if (pkg.equals("com.mercadopago.wallet")) return "Mercado Pago";
        return null;
    }

    @Override
    public void onListenerConnected() {
        Store.log(this, "🔔 Leitura de notificações ativa");
        // Sends whatever stayed queued while the listener was disconnected; the application
        // context is used because the lambda runs later on REDE.
        REDE.execute(() -> Firebase.enviarFila(getApplicationContext()));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Any exception from one notification is caught and only logged, so that entry is dropped
        // and later notifications are still processed.
        try {
            processar(sbn);
        } catch (Exception e) {
            Store.log(this, "Erro: " + e.getMessage());
        }
    }

    private void processar(StatusBarNotification sbn) throws JSONException {
        Context ctx = getApplicationContext();
        String pkg = sbn.getPackageName();

        // Nunca lê o próprio app.
        if (pkg.equals(getPackageName())) return;
        // Nothing is read while signed out, and notifications arriving then are never queued
        // afterwards.
        if (!Store.logado(ctx)) return;

        Notification n = sbn.getNotification();
        // Group summary notifications are skipped; only the individual notifications of a group
        // reach the parser.
        if (n == null || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;

        String banco = banco(pkg);
        if (banco == null) {
            // Fora da lista curada so passa quem ativou "ler todos os apps".
            if (!Store.todosApps(ctx)) return;
            // Label from PackageManager, or the raw package name if the lookup throws.
            banco = nomeApp(pkg);
        }

        Bundle ex = n.extras;
        String titulo = texto(ex, Notification.EXTRA_TITLE);
        // The expanded big text is preferred; EXTRA_TEXT is only used when it is missing or blank.
        String corpo = texto(ex, Notification.EXTRA_BIG_TEXT);
        if (corpo.isEmpty()) corpo = texto(ex, Notification.EXTRA_TEXT);
        // The newline between title and body also acts as a terminator for Parser's place
        // patterns, so a title never runs into the body.
        String texto = (titulo + "\n" + corpo).trim();

        // Parser's VALOR pattern also requires "R$", so this check changes no outcome, it only
        // skips the parsing work.
        if (!texto.contains("R$")) return; // filtro barato antes do Parser

        Parser.Resultado r = Parser.ler(texto);
        if (!r.ok) {
            Store.log(ctx, "⏭️ " + banco + ": ignorado (" + r.motivo + ")");
            return;
        }

        // Deduplicação: a mesma compra pode vir em duas notificações (ex.: "compra"
        // e logo "aprovado"). Chave = app + valor + lugar + tipo, janela de 5 min.
        String sig = pkg + "|" + r.valor + "|" + r.estabelecimento + "|" + r.tipo;
        // jaVisto records the signature even when it returns false, so
        // "com.nu.production|45.9|Padaria|saida" posted twice two minutes apart is queued only
        // once.
        if (Store.jaVisto(ctx, sig, System.currentTimeMillis())) return;

        // Description falls back from the extracted place to the notification title, then to a
        // fixed text.
        String desc = r.estabelecimento.isEmpty() ? (titulo.isEmpty() ? "Lançamento automático" : titulo)
                : r.estabelecimento;

        // "data" is the post time formatted in the device's default time zone; Locale.ROOT only
        // fixes the digits. textoOriginal is cut to 300 characters and criadoEm keeps the raw
        // epoch milliseconds.
        JSONObject o = new JSONObject()
                .put("valor", r.valor)
                .put("tipo", r.tipo)
                .put("desc", desc)
                .put("estabelecimento", r.estabelecimento)
                .put("banco", banco)
                .put("meio", r.meio)
                .put("data", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(sbn.getPostTime())))
                .put("textoOriginal", texto.length() > 300 ? texto.substring(0, 300) : texto)
                .put("app", pkg)
                .put("criadoEm", sbn.getPostTime());

        Store.enfileirar(ctx, o);
        Store.log(ctx, "📥 " + banco + ": "
                + ("entrada".equals(r.tipo) ? "+" : "-") + " R$ "
                + String.format(Locale.ROOT, "%.2f", r.valor) + " " + desc);

        // ctx is the application context, so the queued task holds no reference to this service
        // instance.
        REDE.execute(() -> Firebase.enviarFila(ctx));
    }

    /**
     * Returns "" for a missing bundle or key and trims the text, so callers never handle null.
     */
    private static String texto(Bundle ex, String chave) {
        if (ex == null) return "";
        CharSequence c = ex.getCharSequence(chave);
        return c == null ? "" : c.toString().trim();
    }

    private String nomeApp(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return pkg;
        }
    }
}
