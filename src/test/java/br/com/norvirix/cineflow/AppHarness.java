package br.com.norvirix.cineflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cinemaws.CinemaWebService;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as its users do: MainActivity launched from the launcher, against the web-service
 * stand-in of stubs/ started on a free port of 127.0.0.1 for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /** The reading screen's borders after an accepted and after a refused read. */
    protected static final int VERDE = Color.parseColor("#5516A085");
    protected static final int VERMELHO = Color.parseColor("#CCFF0000");

    protected CinemaWebService ws;
    protected MainActivity pai;
    protected ActivityController<MainActivity> controller;
    private HttpServer outroServidor;

    @Before
    public void startWebService() throws Exception {
        // Robolectric's clock starts near zero: the framework (DateUtils.isToday) is to see today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ws = CinemaWebService.start(0);
    }

    @After
    public void stopWebService() {
        ws.stop();
        if (outroServidor != null) {
            outroServidor.stop(0);
        }
    }

    /**
     * A server on 127.0.0.1 that answers every request with this body, half a second late (time
     * for the screen to be laid out meanwhile); returns its address.
     */
    protected String servidorQueResponde(String corpo) throws IOException {
        outroServidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        outroServidor.createContext("/", troca -> {
            troca.getRequestBody().readAllBytes();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] resposta = corpo.getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, resposta.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(resposta);
            }
        });
        outroServidor.start();
        return "http://127.0.0.1:" + outroServidor.getAddress().getPort() + "/";
    }

    protected SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Launches MainActivity with the given "wslink" saved (none when null). */
    protected MainActivity launch(String wslink) {
        if (wslink != null) {
            prefs().edit().putString("wslink", wslink).commit();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("br.com.norvirix.cineflow", MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        pai = controller.get();
        settle();
        return pai;
    }

    /** Waits for the AsyncTasks the app started and runs what they hand to the main thread. */
    protected void settle() {
        for (int i = 0; i < 4; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            try {
                latch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Chooses the user on the login screen, types the password and taps the button. */
    protected void login(String usuario, String senha) {
        Spinner usuarios = (Spinner) view(R.id.spinUsuario);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) usuarios.getAdapter();
        usuarios.setSelection(adapter.getPosition(usuario));
        ((EditText) view(R.id.editPwd)).setText(senha);
        view(R.id.btCheckLogin).performClick();
        settle();
    }

    /** Launches against the stand-in and logs in. */
    protected void loggedIn(String usuario, String senha) {
        launch(ws.url());
        login(usuario, senha);
    }

    /** Logs in as ANA, switches the named rooms on and starts reading. */
    protected void readyToScan(String... salas) {
        prefs().edit().putString("tempoleitura", "0").commit();
        loggedIn("ANA", "1234");
        LinearLayout salasHolder = (LinearLayout) view(R.id.salasHolder);
        for (String sala : salas) {
            for (int i = 0; i < salasHolder.getChildCount(); i++) {
                View row = salasHolder.getChildAt(i);
                if (((TextView) row.findViewById(R.id.tvSala)).getText().toString().equals(sala)) {
                    row.performClick();
                }
            }
        }
        view(R.id.btStartScan).performClick();
        settle();
    }

    /** Hands a decoded barcode to ScanFragment's BarcodeCallback, as the camera does. */
    protected void handBarcode(String code) {
        try {
            Field callback = ScanFragment.class.getDeclaredField("callback");
            callback.setAccessible(true);
            ((BarcodeCallback) callback.get(pai.scanFragment))
                    .barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.CODE_128), null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected void scan(String code) {
        handBarcode(code);
        settle();
    }

    protected int borderColor() {
        return ((ColorDrawable) view(R.id.scanLayoutTop).getBackground()).getColor();
    }

    protected boolean nav(int itemId) {
        boolean selected = pai.onNavigationItemSelected(pai.navigationView.getMenu().findItem(itemId));
        settle();
        return selected;
    }

    protected View view(int id) {
        return pai.fragmentAtual.getView().findViewById(id);
    }

    protected String tela() {
        return pai.tvNomeTela.getText().toString();
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the dialog's own view, an EditText, and taps its positive button. */
    protected void answer(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        tap(AlertDialog.BUTTON_POSITIVE);
    }

    protected void tap(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The value TextView of a settings entry (child 1 of its child 1). */
    protected String valor(int confId) {
        return ((TextView) ((LinearLayout) ((LinearLayout) view(confId)).getChildAt(1)).getChildAt(1)).getText().toString();
    }
}
