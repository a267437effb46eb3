/*
 * Checks drawer navigation: screens refused without a login, a group or a room, and the back
 * history kept in fragmentStack. It also checks that the log screen lists ResUtil's entries in
 * LogFragment's "[place] type" then message form.
 */
package br.com.norvirix.cineflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

/** Drawer navigation, back, and the log screen. */
public class NavigationLogTest extends AppHarness {

    @Test
    public void screenNeedingLoginSendsToLogin() {
        // Launching with no saved link leaves nobody logged in, so room selection is refused and
        // the app stays on login.
        launch(null);
        assertFalse(nav(R.id.nav_salas));
        assertEquals("Usuário/Senha não especificados", toast());
        assertEquals("Autenticação", tela());
        assertTrue(pai.fragmentStack.isEmpty());
    }

    @Test
    public void backFollowsHistory() {
        launch(null);
        assertTrue(nav(R.id.nav_log));
        assertEquals("Log", tela());
        // Back from Log returns to the settings screen opened at launch, checks its drawer item
        // and leaves the history empty.
        pai.onBackPressed();
        settle();
        assertEquals("Configurações", tela());
        assertEquals(R.id.nav_settings, pai.navigationView.getCheckedItem().getItemId());
        assertTrue(pai.fragmentStack.isEmpty());

        // a screen seen twice: each back goes one step further into the history
        nav(R.id.nav_log);
        nav(R.id.nav_settings);
        nav(R.id.nav_log);
        pai.onBackPressed();
        settle();
        assertEquals("Configurações", tela());
        pai.onBackPressed();
        settle();
        assertEquals("Log", tela());
    }

    @Test
    public void groupAndRoomChecks() {
        // BRUNO is in neither group the messages name, so the report and the stress test are
        // refused. Reading is refused while no room is switched on, and the screen stays on room
        // selection.
        loggedIn("BRUNO", "4321");
        assertFalse(nav(R.id.nav_relatorio));
        assertEquals("Responsável não pertence ao grupo CF_VISREL ou GERENTE", toast());
        assertFalse(nav(R.id.nav_stress));
        assertEquals("Responsável não pertence ao grupo CF_TESTE ou GERENTE", toast());
        assertFalse(nav(R.id.nav_leitura));
        assertEquals("Nenhuma sala selecionada", toast());
        assertEquals("Seleção de salas", tela());
    }

    @Test
    public void logScreenListsTheAppLog() {
        String url = ws.url();
        // Stopping the service makes the launch's load fail, which adds the login connection error
        // to the log.
        ws.stop();
        launch(url);
        nav(R.id.nav_log);
        assertEquals("Log", tela());
        LinearLayout layLog = (LinearLayout) view(R.id.layLog);
        StringBuilder texto = new StringBuilder();
        // Joins every entry's text with newlines, so each check can match a type and its message
        // across the entry's line break.
        for (int i = 0; i < layLog.getChildCount(); i++) {
            texto.append(((TextView) layLog.getChildAt(i)).getText()).append('\n');
        }
        assertTrue(texto.toString(), texto.toString().contains("[main] info\nAplicativo iniciado."));
        assertTrue(texto.toString(), texto.toString().contains("[login] exception\nErro de conexão"));
    }
}
