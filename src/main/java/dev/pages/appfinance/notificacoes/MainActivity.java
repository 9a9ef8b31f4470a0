/*
 * Builds the app's single screen in code and rebuilds it from Store on every onResume and after
 * each sign-in or sign-out. mostrar chooses between the signed-out form and the signed-in panel
 * using Store.logado. It keeps the widgets in package fields, which the tests read and click
 * directly. Sign-in calls Firebase.entrar on a worker thread, then returns to the main thread to
 * rebuild the screen or show the error.
 */
package dev.pages.appfinance.notificacoes;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Tela única. Desconectado: e-mail, senha e "Entrar". Conectado: a conta, o acesso às
 * notificações, "Ler todos os apps", a fila, o log de diagnóstico e "Sair".
 */
public class MainActivity extends Activity {

    /**
     * These fields are package-visible so tests can type into and click them. Each is assigned
     * only when mostrar builds the branch that uses it, so the form fields stay null until the
     * form is built. sair stays null until the signed-in panel is built, which is what the tests
     * wait on.
     */
    EditText email, senha;
    Button entrar, sair;
    Switch todosApps;
    TextView aviso, log;

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each return, so the queue and the log shown are current.
        mostrar();
    }

    /**
     * Builds a fresh view tree each time and replaces the content view, so every value shown is a
     * snapshot of Store at that moment. Fields set by the other branch are left as they were.
     */
    void mostrar() {
        LinearLayout tela = new LinearLayout(this);
        tela.setOrientation(LinearLayout.VERTICAL);
        tela.setPadding(32, 32, 32, 32);
        if (!Store.logado(this)) {
            email = new EditText(this);
            email.setHint("E-mail");
            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            senha = new EditText(this);
            senha.setHint("Senha");
            // The password variation masks the typed characters.
            senha.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            entrar = botao("Entrar", v -> entrar());
            aviso = new TextView(this);
            adicionar(tela, email, senha, entrar, aviso);
        } else {
            // Opens the system screen where the user grants this app notification access; nothing
            // here checks whether access was granted.
            Button acesso = botao("Permitir leitura de notificações",
                    v -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
            todosApps = new Switch(this);
            todosApps.setText("Ler todos os apps");
            // The saved state is applied before the listener is attached, so building the screen
            // does not write it back to Store.
            todosApps.setChecked(Store.todosApps(this));
            todosApps.setOnCheckedChangeListener((v, ligado) -> Store.setTodosApps(this, ligado));
            TextView fila = texto(Store.fila(this).length() + " na fila para enviar");
            log = texto(Store.logTexto(this));
            sair = botao("Sair", v -> {
                // Store is cleared first so the rebuild takes the signed-out branch.
                Store.sair(this);
                mostrar();
            });
            // The argument order fixes the child indices: e-mail label 0, access button 1, switch
            // 2. MainActivityTest reaches the access button as index 1.
            adicionar(tela, texto(Store.get(this, "email")), acesso, todosApps, fila, log, sair);
        }
        // A ScrollView takes a single child, so the whole column goes in and a long log can
        // scroll.
        ScrollView rolagem = new ScrollView(this);
        rolagem.addView(tela);
        setContentView(rolagem);
    }

    private void entrar() {
        // Only the e-mail is trimmed; the password is sent exactly as typed.
        String e = email.getText().toString().trim();
        String s = senha.getText().toString();
        // Blank input stops here, before any thread or network call.
        if (e.isEmpty() || s.isEmpty()) {
            aviso.setText("Preencha e-mail e senha");
            return;
        }
        aviso.setText("Entrando…");
        // The network call runs off the main thread; the screen is updated back on it.
        new Thread(() -> {
            try {
                Firebase.entrar(this, e, s);
                // Firebase.entrar has stored the sign-in in Store by now, so this rebuild takes
                // the signed-in branch.
                runOnUiThread(this::mostrar);
            } catch (Exception ex) {
                // A wrong password shows "E-mail ou senha incorretos", the message Firebase.entrar
                // builds from HTTP 400.
                runOnUiThread(() -> aviso.setText("Não foi possível entrar: " + ex.getMessage()));
            }
        }).start();
    }

    private Button botao(String rotulo, View.OnClickListener acao) {
        Button b = new Button(this);
        b.setText(rotulo);
        b.setOnClickListener(acao);
        return b;
    }

    private TextView texto(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        return t;
    }

    /**
     * Views are added in argument order.
     */
    private static void adicionar(LinearLayout tela, View... views) {
        for (View v : views) tela.addView(v);
    }
}
