/*
 * Drives the room-selection and reading screens through the AppHarness helpers and checks what the
 * operator sees after each action: room and session lists, toasts, dialogs, the reading border
 * colour and view visibility. Each test starts either logged in or already on the reading screen
 * for one room, then feeds ticket codes whose answers the asserts spell out (1001 valid in SALA 1,
 * 2001 from an uncontrolled session, 9999 unknown). Waits go through settle() and passTime(), so
 * assertions read the screen only after those calls.
 */
package br.com.norvirix.cineflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Room selection, reading a barcode, the reading screen, torch, power save. */
public class SalaScanTest extends AppHarness {

    /**
     * Joins the first two TextViews of row i of the session list with "|", so one string checks
     * both the left text (room and session) and the right text (the count), as in "...A VIAGEM
     * (DUB)\n|20"; the row must exist and be a RelativeLayout, or the casts and lookups fail.
     */
    private String sessao(int i) {
        RelativeLayout row = (RelativeLayout) ((LinearLayout) view(R.id.laySessScan)).getChildAt(i);
        return ((TextView) row.getChildAt(0)).getText() + "|" + ((TextView) row.getChildAt(1)).getText();
    }

    /**
     * Fails unless a dialog is showing, since it reads the message of whatever dialog() returns.
     */
    private String mensagem() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void roomSelection() {
        loggedIn("ANA", "1234");
        LinearLayout salasHolder = (LinearLayout) view(R.id.salasHolder);
        assertEquals(3, salasHolder.getChildCount());
        View sala1 = salasHolder.getChildAt(0);
        assertEquals("SALA 1", ((TextView) sala1.findViewById(R.id.tvSala)).getText().toString());
        LinearLayout sessoes = (LinearLayout) sala1.findViewById(R.id.laySessoes);
        assertEquals(2, sessoes.getChildCount());
        assertTrue(((TextView) sessoes.getChildAt(0)).getText().toString().endsWith(" A VIAGEM (20 confirmados) [X7]"));

        // With no room switched on, starting the scan gives only a toast and leaves the screen as
        // it is.
        view(R.id.btStartScan).performClick();
        assertEquals("Selecione ao menos uma sala", toast());

        view(R.id.btSelectAll).performClick();
        // Select-all picks 4 sessions in total over the three rooms, while SALA 1 alone has 2.
        assertEquals(4, pai.sessoesSelecionadas.size());
        view(R.id.btCancel).performClick();
        // Cancel clears the selection and returns to the login screen, so the test navigates back
        // to the rooms before going on.
        settle();
        assertEquals(0, pai.sessoesSelecionadas.size());
        assertEquals("Autenticação", tela());

        nav(R.id.nav_salas);
        ((LinearLayout) view(R.id.salasHolder)).getChildAt(0).performClick();
        assertTrue(((Switch) ((LinearLayout) view(R.id.salasHolder)).getChildAt(0).findViewById(R.id.swiSala)).isChecked());
        view(R.id.btStartScan).performClick();
        settle();
        assertEquals(pai.scanFragment, pai.fragmentAtual);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("101", "102")), pai.sessoesSelecionadas.keySet());
    }

    @Test
    public void readingTickets() {
        readyToScan("SALA 1");
        assertTrue(sessao(0), sessao(0).startsWith("SALA 1 [X7]\n") && sessao(0).endsWith(" A VIAGEM (DUB)\n|20"));
        scan("1001");
        // The count on the row stays at 20 after a good read and reaches 21 only after the refresh
        // icon reloads the sessions.
        assertEquals(VERDE, borderColor());
        view(R.id.ivRefreshScan).performClick();
        settle();
        assertTrue(sessao(0), sessao(0).endsWith("|21"));

        scan("1001");
        assertEquals(VERMELHO, borderColor());
        assertEquals("Ingresso já registrou entrada", mensagem());
        tap(android.app.AlertDialog.BUTTON_POSITIVE);

        // Clicking the entry box switches to exit mode for one read: 1001, inside after its entry,
        // exits green, the mode falls back to entry, and the next read is a fresh green entry.
        view(R.id.cbEntrada).performClick();
        scan("1001");
        assertEquals(VERDE, borderColor());
        assertTrue("back to entry after an exit", ((CheckBox) view(R.id.cbEntrada)).isChecked());
        scan("1001");
        assertEquals(VERDE, borderColor());

        scan("2001");
        assertEquals("Ingresso não pertence às sessões controladas", mensagem());
        scan("9999");
        assertEquals("Ingresso não encontrado", mensagem());
    }

    @Test
    public void ticketMessages() {
        readyToScan("SALA 1");
        scan("1004");
        TextView tvMensa = (TextView) view(R.id.tvMensa);
        // Ticket 1004 brings a short text in tvMensa that hides itself after 2.5 s, not a dialog.
        assertEquals("Cliente fidelidade.", tvMensa.getText().toString());
        assertEquals(View.VISIBLE, tvMensa.getVisibility());
        passTime(2500);
        assertEquals(View.INVISIBLE, tvMensa.getVisibility());

        scan("1002");
        assertEquals("Meia-entrada: confira o documento do cliente.", mensagem());
        tap(android.app.AlertDialog.BUTTON_POSITIVE);

        // Gives every media source a 200 ms length so ShadowMediaPlayer can prepare and play the
        // birthday sound instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(som -> new ShadowMediaPlayer.MediaInfo(200, 0));
        scan("1003");
        assertEquals("Feliz aniversário!", tvMensa.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.birthdayAnim).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.confettiAnim).getVisibility());
        // 9.5 s later the birthday animation is hidden again.
        passTime(9500);
        assertEquals(View.INVISIBLE, view(R.id.birthdayAnim).getVisibility());

        scan("1005");
        assertEquals("Entregar o brinde na saída.", tvMensa.getText().toString());
        // Ticket 1005 shows the close icon, and its text is still visible after the same 2.5 s
        // that hid the 1004 text.
        assertEquals(View.VISIBLE, view(R.id.ivCloseMensa).getVisibility());
        passTime(2500);
        assertEquals("stays until the operator closes it", View.VISIBLE, tvMensa.getVisibility());
    }

    @Test
    public void noSessionOpenNow() {
        // With a zero opening time no SALA 3 session counts as open now, so the list is empty and
        // any read is refused in red with a dialog title rather than a message.
        prefs().edit().putString("tempoabertura", "0").commit();
        readyToScan("SALA 3");
        assertEquals(0, ((LinearLayout) view(R.id.laySessScan)).getChildCount());
        scan("1001");
        assertEquals("Nenhuma sessão sendo controlada", shadowOf(dialog()).getTitle().toString());
        assertEquals(VERMELHO, borderColor());

        // the session opens "tempoabertura" minutes before it starts
        prefs().edit().putString("tempoabertura", "1440").commit();
        // Raising the opening time to 1440 minutes and refreshing brings the SALA 3 session into
        // the list.
        view(R.id.ivRefreshScan).performClick();
        settle();
        assertTrue(sessao(0), sessao(0).startsWith("SALA 3\n"));
    }

    @Test
    public void connectionErrorRetriesOnProtocol4() {
        readyToScan("SALA 1");
        // Stopping the test web service makes every request fail from here on.
        ws.stop();
        int antes = ResUtil.getInstance().log.size();
        scan("1001");
        assertEquals("Erro de conexão", mensagem());
        assertEquals(VERMELHO, borderColor());
        // One failed read adds exactly 10 log entries, so any change in how failures are retried
        // or logged changes this count.
        assertEquals(antes + 10, ResUtil.getInstance().log.size());

        tap(android.app.AlertDialog.BUTTON_POSITIVE);
        view(R.id.ivRefreshScan).performClick();
        settle();
        assertEquals("Erro de conexão", mensagem());
        // A failed refresh shows the same error and must restore the refresh icon rather than
        // leave it hidden.
        assertEquals("the refresh icon comes back", View.VISIBLE, view(R.id.ivRefreshScan).getVisibility());
    }

    @Test
    public void serviceErrorOnRefreshingRooms() {
        loggedIn("ANA", "1234");
        // A wrong web-service password yields the service's own auth message, and the refresh must
        // end with the progress bar gone and the icon back.
        prefs().edit().putString("wspwd", "errada").commit();
        pai.ivRefresh.performClick();
        settle();
        assertEquals("Usuário ou senha do WebService inválidos", mensagem());
        assertEquals(View.GONE, pai.pbMain.getVisibility());
        assertEquals(View.VISIBLE, pai.ivRefresh.getVisibility());
    }

    @Test
    public void readingScreenFlowSwitchTorchAndBack() {
        readyToScan("SALA 1");
        view(R.id.cbSaida).performClick();
        // The entry and exit boxes exclude each other.
        assertFalse(((CheckBox) view(R.id.cbEntrada)).isChecked());
        assertTrue(((CheckBox) view(R.id.cbSaida)).isChecked());

        assertTrue(pai.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(pai.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));

        view(R.id.veilIngresso).setVisibility(View.VISIBLE);
        // Back first closes the ticket veil and stays on the reading screen; only a second back
        // leaves for room selection.
        pai.onBackPressed();
        assertEquals(View.GONE, view(R.id.veilIngresso).getVisibility());
        assertEquals(pai.scanFragment, pai.fragmentAtual);
        pai.onBackPressed();
        settle();
        assertEquals("Seleção de salas", tela());
        assertFalse(pai.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void pendingReadBlocksLogoutAndBack() {
        readyToScan("SALA 1");
        passTime(1100);
        // handBarcode starts a read without settling, so it is still pending while logout and back
        // are tried and both are refused with toasts.
        handBarcode("1001");
        pai.findViewById(R.id.btnMenuLogout).performClick();
        assertEquals("Não é possível deslogar no momento", toast());
        pai.onBackPressed();
        assertEquals("Aguarde resposta da leitura", toast());
        // Settling finishes the read: the user is still logged in and the read is green.
        settle();
        assertEquals("ANA", pai.usuario);
        assertEquals(VERDE, borderColor());

        // the operator leaves the app while a read is pending: on return the screen is free again
        handBarcode("1004");
        // Pausing and resuming with a read pending must release the screen, so back then reaches
        // room selection.
        controller.pause();
        settle();
        controller.resume();
        pai.onBackPressed();
        settle();
        assertEquals(pai.salaFragment, pai.fragmentAtual);
    }

    @Test
    public void powerSave() {
        readyToScan("SALA 1");
        View aviso = view(R.id.powerSaveWarn);
        // After 30 s without touch the power-save warning shows while the wake lock is still held;
        // a touch hides it, and 60 s more without touch release the lock.
        passTime(30_000);
        assertEquals(View.VISIBLE, aviso.getVisibility());
        assertTrue(pai.wakeLock.isHeld());
        long agora = SystemClock.uptimeMillis();
        pai.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, aviso.getVisibility());
        passTime(60_000);
        assertFalse(pai.wakeLock.isHeld());
    }
}
