package dev.pages.appfinance.notificacoes;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conta do usuário no Firebase, pela API REST (Auth + Realtime Database).
 *
 * Cada lançamento da fila vai por POST para usuarios/&lt;uid&gt;/lancamentos.json e só sai
 * da fila depois que o servidor aceitou; sem internet, fica pra próxima chamada.
 */
public final class Firebase {

    /**
     * Settings, read at each call from system properties: firebase.apiKey (Web API key),
     * firebase.banco (Realtime Database address), firebase.contas and firebase.token (bases of
     * the Auth addresses, the real ones by default).
     */
    static String config(String chave, String padrao) {
        return System.getProperty("firebase." + chave, padrao);
    }

    /** Entra com e-mail e senha; guarda as credenciais no Store. */
    public static void entrar(Context ctx, String email, String senha) throws IOException, JSONException {
        JSONObject r;
        try {
            r = post(config("contas", "https://identitytoolkit.googleapis.com")
                            + "/v1/accounts:signInWithPassword?key=" + config("apiKey", ""),
                    new JSONObject().put("email", email).put("password", senha)
                            .put("returnSecureToken", true).toString(), "application/json");
        } catch (IOException e) {
            // Auth answers 400 for a wrong e-mail or password.
            if (e.getMessage().startsWith("HTTP 400")) throw new IOException("E-mail ou senha incorretos");
            throw e;
        }
        guardar(ctx, r.getString("idToken"), r.getString("refreshToken"), r.getLong("expiresIn"));
        Store.set(ctx, "uid", r.getString("localId"));
        Store.set(ctx, "email", r.getString("email"));
    }

    /** Envia a fila inteira, na ordem; o que falhar fica na fila. */
    public static void enviarFila(Context ctx) {
        if (!Store.logado(ctx)) return;
        JSONArray fila = Store.fila(ctx);
        if (fila.length() == 0) return;
        int enviados = 0;
        String erro = null;
        try {
            String url = config("banco", "") + "/usuarios/" + Store.get(ctx, "uid")
                    + "/lancamentos.json?auth=" + idToken(ctx);
            for (; enviados < fila.length(); enviados++) {
                post(url, fila.getJSONObject(enviados).toString(), "application/json");
            }
        } catch (IOException | JSONException e) {
            erro = e.getMessage();
        }
        // The sent items are the head of the queue; anything queued meanwhile was appended after
        // them, so under Store's lock exactly those are dropped.
        synchronized (Store.class) {
            JSONArray atual = Store.fila(ctx);
            JSONArray resto = new JSONArray();
            for (int i = enviados; i < atual.length(); i++) resto.put(atual.opt(i));
            Store.salvarFila(ctx, resto);
        }
        if (enviados > 0) Store.log(ctx, "📤 " + enviados + " enviado(s)");
        if (erro != null) Store.log(ctx, "⏳ " + (fila.length() - enviados) + " na fila: " + erro);
    }

    /** idToken válido; renova com o refreshToken quando vazio ou vencido. */
    private static String idToken(Context ctx) throws IOException, JSONException {
        String token = Store.get(ctx, "idToken");
        if (!token.isEmpty() && System.currentTimeMillis() < Store.getLong(ctx, "idTokenExp")) return token;
        JSONObject r = post(config("token", "https://securetoken.googleapis.com")
                        + "/v1/token?key=" + config("apiKey", ""),
                "grant_type=refresh_token&refresh_token="
                        + URLEncoder.encode(Store.get(ctx, "refreshToken"), "UTF-8"),
                "application/x-www-form-urlencoded");
        guardar(ctx, r.getString("id_token"), r.getString("refresh_token"), r.getLong("expires_in"));
        return r.getString("id_token");
    }

    private static void guardar(Context ctx, String idToken, String refreshToken, long segundos) {
        Store.set(ctx, "idToken", idToken);
        Store.set(ctx, "refreshToken", refreshToken);
        Store.setLong(ctx, "idTokenExp", System.currentTimeMillis() + segundos * 1000);
    }

    /** POST; a resposta fora de 2xx vira IOException "HTTP código mensagem". */
    private static JSONObject post(String url, String corpo, String tipo) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(15_000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", tipo);
            try (OutputStream out = c.getOutputStream()) {
                out.write(corpo.getBytes(StandardCharsets.UTF_8));
            }
            int codigo = c.getResponseCode();
            boolean ok = codigo / 100 == 2;
            InputStream in = ok ? c.getInputStream() : c.getErrorStream();
            String resposta = "";
            if (in != null) {
                Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
                if (s.hasNext()) resposta = s.next();
            }
            if (!ok) {
                // Auth answers {"error":{"message":…}}, the database {"error":"…"}.
                String msg = "";
                try {
                    JSONObject e = new JSONObject(resposta);
                    JSONObject auth = e.optJSONObject("error");
                    msg = " " + (auth != null ? auth.optString("message") : e.optString("error"));
                } catch (JSONException semMensagem) { }
                throw new IOException("HTTP " + codigo + msg);
            }
            return new JSONObject(resposta);
        } finally {
            c.disconnect();
        }
    }
}
