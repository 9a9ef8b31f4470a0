/*
 * STAND-IN for Firebase's servers (Auth and Realtime Database), which cannot be reached here. It is
 * not the real service: it keeps everything in memory and answers only the three calls the app
 * makes, doing their work for real:
 *   POST /v1/accounts:signInWithPassword  checks e-mail and password, issues an id and a refresh token;
 *   POST /v1/token                        checks the refresh token, issues a new id token;
 *   POST|GET /<path>.json?auth=<idToken>  with a live id token whose uid is a segment of the path,
 *                                         stores the body under a new key / lists what arrived.
 * Run: java stubs/FirebaseSubstituto.java PORTA email:senha [email:senha ...]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FirebaseSubstituto {

    private static final long VALIDADE_MS = 3600_000;

    private final HttpServer servidor;
    private final Map<String, String> senhas = new HashMap<>();      // e-mail → senha
    private final Map<String, String> uids = new HashMap<>();        // e-mail → uid
    private final Map<String, String> renovacao = new HashMap<>();   // refresh token → uid
    private final Map<String, String> idTokens = new HashMap<>();    // id token → uid
    private final Map<String, Long> vencimento = new HashMap<>();    // id token → fim da validade
    private final Map<String, Map<String, String>> dados = new HashMap<>(); // caminho → chave → JSON
    private int contador;

    /** Starts on 127.0.0.1 (port 0 picks a free one); each user is "email:senha". */
    public FirebaseSubstituto(int porta, String... usuarios) throws IOException {
        for (String u : usuarios) {
            int i = u.indexOf(':');
            senhas.put(u.substring(0, i), u.substring(i + 1));
            uids.put(u.substring(0, i), "uid" + uids.size());
        }
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public String endereco() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    private void atender(HttpExchange t) throws IOException {
        String caminho = t.getRequestURI().getPath();
        String corpo = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = t.getRequestMethod().equals("POST");
        int codigo = 200;
        String resposta;
        if (post && caminho.equals("/v1/accounts:signInWithPassword")) {
            String email = campo(corpo, "email");
            String senha = campo(corpo, "password");
            if (senha == null || !senha.equals(senhas.get(email))) {
                codigo = 400;
                resposta = "{\"error\":{\"code\":400,\"message\":\"INVALID_LOGIN_CREDENTIALS\"}}";
            } else {
                String uid = uids.get(email);
                String refresh = UUID.randomUUID().toString();
                renovacao.put(refresh, uid);
                resposta = "{\"localId\":" + q(uid) + ",\"email\":" + q(email) + ",\"idToken\":"
                        + q(novoIdToken(uid)) + ",\"refreshToken\":" + q(refresh) + ",\"expiresIn\":\"3600\"}";
            }
        } else if (post && caminho.equals("/v1/token")) {
            Map<String, String> form = formulario(corpo);
            String uid = renovacao.get(form.get("refresh_token"));
            if (!"refresh_token".equals(form.get("grant_type")) || uid == null) {
                codigo = 400;
                resposta = "{\"error\":{\"code\":400,\"message\":\"INVALID_REFRESH_TOKEN\"}}";
            } else {
                resposta = "{\"id_token\":" + q(novoIdToken(uid)) + ",\"refresh_token\":"
                        + q(form.get("refresh_token")) + ",\"expires_in\":\"3600\",\"user_id\":" + q(uid) + "}";
            }
        } else if (caminho.endsWith(".json")) {
            String token = formulario(t.getRequestURI().getRawQuery()).get("auth");
            String uid = idTokens.get(token);
            if (uid == null || vencimento.get(token) < System.currentTimeMillis()
                    || !Arrays.asList(caminho.split("/")).contains(uid)) {
                codigo = 401;
                resposta = "{\"error\":\"Permission denied\"}";
            } else if (post) {
                String chave = String.format("-%08d", ++contador);
                dados.computeIfAbsent(caminho, k -> new LinkedHashMap<>()).put(chave, corpo);
                resposta = "{\"name\":" + q(chave) + "}";
            } else {
                StringBuilder sb = new StringBuilder();
                dados.getOrDefault(caminho, Map.of()).forEach((k, v) ->
                        sb.append(sb.length() == 0 ? "{" : ",").append(q(k)).append(':').append(v));
                resposta = sb.length() == 0 ? "null" : sb.append('}').toString();
            }
        } else {
            codigo = 404;
            resposta = "{\"error\":\"Not Found\"}";
        }
        byte[] b = resposta.getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        t.sendResponseHeaders(codigo, b.length);
        try (OutputStream out = t.getResponseBody()) {
            out.write(b);
        }
    }

    private String novoIdToken(String uid) {
        String token = UUID.randomUUID().toString();
        idTokens.put(token, uid);
        vencimento.put(token, System.currentTimeMillis() + VALIDADE_MS);
        return token;
    }

    /** A string member of a flat JSON object, unescaped; null when absent. */
    private static String campo(String json, String nome) {
        Matcher m = Pattern.compile("\"" + nome + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static Map<String, String> formulario(String s) {
        Map<String, String> r = new HashMap<>();
        if (s == null) return r;
        for (String par : s.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) r.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        FirebaseSubstituto f = new FirebaseSubstituto(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Firebase substituto em " + f.endereco());
    }
}
