/*
 * Checks the start screen and the settings screen: which screen opens with or without a saved
 * web-service link, and how each setting is asked, checked, stored in preferences and shown.
 * Settings that change the link need a password first, either the day password computed here from
 * the clock or the "masterpwd" preference when set.
 */
package br.com.norvirix.cineflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import java.util.Calendar;

import org.junit.Test;

/** Start, and the settings screen. */
public class StartSettingsTest extends AppHarness {

    /**
     * Builds the day password from the device clock as (month + day + 1) followed by (month × day
     * + 1); on 5 March that is 3+5+1 = 9 and 3×5+1 = 16, giving "916". A test run across midnight
     * can compute a different day than the app.
     */
    private static String senhaDoDia() {
        Calendar c = Calendar.getInstance();
        int mes = c.get(Calendar.MONTH) + 1;
        int dia = c.get(Calendar.DAY_OF_MONTH);
        return String.valueOf(mes + dia + 1) + (mes * dia + 1);
    }

    @Test
    public void startOpensSettingsWithoutLinkAsksCameraAndLogs() {
        // Without a link the app opens settings, asks for the camera permission and logs its start
        // as the first entry.
        launch(null);
        assertEquals("Configurações", tela());
        assertEquals(pai.settingsFragment, pai.fragmentAtual);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(pai).getLastRequestedPermission().requestedPermissions);
        assertEquals("Aplicativo iniciado.", ResUtil.getInstance().log.get(0).message);
    }

    @Test
    public void startOpensLoginWithLink() {
        launch(ws.url());
        assertEquals("Autenticação", tela());
    }

    @Test
    public void linkNeedsTheDayPasswordAndIsNormalised() {
        launch(null);
        view(R.id.confLink).performClick();
        answer(senhaDoDia());
        answer("127.0.0.1:8080/ws");
        assertEquals("http://127.0.0.1:8080/ws/", prefs().getString("wslink", null));
        assertEquals("http://127.0.0.1:8080/ws/", valor(R.id.confLink));
    }

    @Test
    public void linkRules() {
        launch(null);
        view(R.id.confLink).performClick();
        // "0" can never be a day password, since the smallest one, on 1 January, is "3" followed
        // by "2", that is "32".
        answer("0");
        assertEquals("Senha inválida", toast());

        // the "masterpwd" preference replaces the date rule
        prefs().edit().putString("masterpwd", "777").commit();
        view(R.id.confLink).performClick();
        answer("777");
        // An empty link leaves the preference unset, and an https link is stored as given.
        answer("");
        assertNull(prefs().getString("wslink", null));
        view(R.id.confLink).performClick();
        answer("777");
        answer("https://cinema.example/ws/");
        assertEquals("https://cinema.example/ws/", prefs().getString("wslink", null));
    }

    @Test
    public void notificationTypes() {
        launch(null);
        assertEquals("Não configurado.", valor(R.id.confAlertas));
        view(R.id.confAlertas).performClick();
        settle();
        // Items 0 and 1 toggle sound and vibration; toggling them again turns both off and the
        // summary goes back to "Não configurado."
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1);
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Som; Vibração", valor(R.id.confAlertas));

        view(R.id.confAlertas).performClick();
        settle();
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1);
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Não configurado.", valor(R.id.confAlertas));
    }

    @Test
    public void readInterval() {
        launch(null);
        view(R.id.confTempoLeitura).performClick();
        answer("500");
        assertEquals("500", prefs().getString("tempoleitura", null));
        assertEquals("500 (ms)", valor(R.id.confTempoLeitura));

        view(R.id.confTempoLeitura).performClick();
        answer("-1");
        assertEquals("Tempo não pode ser negativo", toast());
        view(R.id.confTempoLeitura).performClick();
        answer("10001");
        assertEquals("Tempo não pode passar de 10.000 ms", toast());
        view(R.id.confTempoLeitura).performClick();
        // A value too large even for an int gets the same upper-bound toast as 10001, and every
        // refused value leaves the stored 500 in place.
        answer("99999999999");
        assertEquals("Tempo não pode passar de 10.000 ms", toast());
        assertEquals("500", prefs().getString("tempoleitura", null));
    }

    @Test
    public void openingTime() {
        launch(null);
        // The default opening time is 15 minutes; 1440 (one day) is the largest accepted, and 1441
        // is refused without changing it.
        assertEquals("15 min. antes da sessão", valor(R.id.confAberturaSess));
        view(R.id.confAberturaSess).performClick();
        answer("1440");
        assertEquals("1440 min. antes da sessão", valor(R.id.confAberturaSess));
        view(R.id.confAberturaSess).performClick();
        answer("1441");
        assertEquals("Tempo não pode ser maior que 1440 minutos (um dia)", toast());
        assertEquals("1440", prefs().getString("tempoabertura", null));
    }
}
