package dev.pages.appfinance.notificacoes;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Armazenamento em disco (SharedPreferences).
 *
 * - "fila": lançamentos lidos que ainda não foram enviados. Fica aqui até a
 *   internet voltar; assim o usuário não perde uma compra porque estava offline.
 * - "recentes": marcas de tempo do que já foi enfileirado, pra não duplicar a
 *   mesma notificação de um lançamento (os bancos costumam mandar duas: a da
 *   compra e a da aprovação).
 * - log: últimas 40 linhas, pra tela de diagnóstico mostrar o que foi lido.
 */
public final class Store {

    private static final String NOME = "appfinance_notif";
    private static final int MAX_LOG = 40;

    static SharedPreferences sp(Context ctx) {
        // Going through the application context means any Context passed in opens the same file.
        return ctx.getApplicationContext().getSharedPreferences(NOME, Context.MODE_PRIVATE);
    }

    public static String get(Context c, String k) {
        // Missing keys read as "", and getLong reads them as 0.
        return sp(c).getString(k, "");
    }

    public static void set(Context c, String k, String v) {
        sp(c).edit().putString(k, v).apply();
    }

    public static long getLong(Context c, String k) {
        return sp(c).getLong(k, 0);
    }

    public static void setLong(Context c, String k, long v) {
        sp(c).edit().putLong(k, v).apply();
    }

    public static boolean todosApps(Context c) {
        return sp(c).getBoolean("todosApps", false);
    }

    public static void setTodosApps(Context c, boolean v) {
        sp(c).edit().putBoolean("todosApps", v).apply();
    }

    public static boolean logado(Context c) {
        // Signed in means a non-empty refreshToken; after sair this returns false.
        return !get(c, "refreshToken").isEmpty();
    }

    /** Desconecta. Zera credenciais, mas mantém a fila e o histórico (log). */
    public static void sair(Context c) {
        sp(c).edit()
                .remove("refreshToken").remove("idToken").remove("idTokenExp")
                .remove("uid").remove("email")
                .apply();
    }

    // ---------- Fila de pendentes ----------

    public static synchronized JSONArray fila(Context c) {
        try {
            // A missing key yields an empty array, and so does corrupt JSON, which the next
            // enfileirar then overwrites with just the new item.
            return new JSONArray(sp(c).getString("fila", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static synchronized void salvarFila(Context c, JSONArray fila) {
        sp(c).edit().putString("fila", fila.toString()).apply();
    }

    public static synchronized void enfileirar(Context c, JSONObject item) {
        // The lock is held over read, append and write, so two concurrent enqueues cannot both
        // start from the same array and lose one item.
        JSONArray fila = fila(c);
        fila.put(item);
        salvarFila(c, fila);
    }

    // ---------- Deduplicação (evita notificar a mesma compra 2x) ----------

    /** @return true se este lançamento já foi visto há pouco tempo. */
    public static synchronized boolean jaVisto(Context c, String sig, long agora) {
        try {
            // Maps each signature to the milliseconds of its last sighting.
            JSONObject recentes = new JSONObject(sp(c).getString("recentes", "{}"));
            // Limpa entradas com mais de 5 min pra o campo não crescer pra sempre.
            JSONObject novo = new JSONObject();
            Iterator<String> it = recentes.keys();
            while (it.hasNext()) {
                String k = it.next();
                long quando = recentes.optLong(k);
                // Keeps entries younger than 300000 ms: seen at t, an entry is kept at t+299999
                // and dropped at t+300000.
                if (agora - quando < 5 * 60_000L) novo.put(k, quando);
            }
            boolean dup = novo.has(sig);
            // The time is refreshed even for a duplicate, so the window restarts at each sighting:
            // copies at 0, 4 and 8 minutes are all duplicates of the first.
            novo.put(sig, agora);
            sp(c).edit().putString("recentes", novo.toString()).apply();
            return dup;
        } catch (JSONException e) {
            // If the stored map cannot be read, the item is treated as new.
            return false;
        }
    }

    // ---------- Log de diagnóstico ----------

    public static synchronized void log(Context c, String msg) {
        try {
            JSONArray antigo = new JSONArray(sp(c).getString("log", "[]"));
            // Device local time, day/month and hour:minute.
            String hora = new SimpleDateFormat("dd/MM HH:mm", Locale.ROOT).format(new Date());
            JSONArray novo = new JSONArray();
            // Newest line first; older lines are copied until there are 40 in total, so the oldest
            // falls off.
            novo.put(hora + "  " + msg);
            for (int i = 0; i < antigo.length() && novo.length() < MAX_LOG; i++) {
                novo.put(antigo.getString(i));
            }
            sp(c).edit().putString("log", novo.toString()).apply();
        } catch (JSONException ignorar) { }
    }

    public static String logTexto(Context c) {
        try {
            JSONArray a = new JSONArray(sp(c).getString("log", "[]"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length(); i++) sb.append(a.getString(i)).append('\n');
            // An empty log shows a placeholder message, while corrupt JSON returns "".
            return sb.length() == 0 ? "Nada lido ainda." : sb.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
