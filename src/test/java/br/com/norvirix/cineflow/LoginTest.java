/*
 * Covers the login screen: the user list loaded from the web service, refused logins, connection
 * and web-service errors with their retry paths, line breaking of messages, and logout. Each test
 * launches MainActivity through AppHarness, mostly with the local service's link saved as
 * "wslink".
 */
package br.com.norvirix.cineflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import cinemaws.CinemaWebService;

import java.net.URI;

import org.junit.Test;

/** Login and logout. */
public class LoginTest extends AppHarness {

    private String status() {
        return ((TextView) view(R.id.tvLoginStatus)).getText().toString();
    }

    /**
     * Snackbar views belong to the activity, not the current fragment, so they are looked up from
     * pai.
     */
    private String snackbar(int id) {
        return ((TextView) pai.findViewById(id)).getText().toString();
    }

    @Test
    public void loginFillsUsersAndOpensRoomSelection() {
        // A lastUser saved beforehand comes back preselected. The list holds 4 entries: a prompt
        // at position 0 plus three users.
        prefs().edit().putString("lastUser", "BRUNO").commit();
        launch(ws.url());
        Spinner usuarios = (Spinner) view(R.id.spinUsuario);
        assertEquals(4, usuarios.getAdapter().getCount());
        assertEquals("Selecione um usuário", usuarios.getAdapter().getItem(0));
        assertEquals("BRUNO", usuarios.getSelectedItem());
        assertEquals(4, pai.versaoProtocolo);

        // A good login moves to room selection, shows ANA and the logout button in the menu, and
        // saves ANA as lastUser.
        login("ANA", "1234");
        assertEquals("Seleção de salas", tela());
        assertEquals("ANA", ((TextView) pai.findViewById(R.id.tvMenuUsuario)).getText().toString());
        assertEquals(View.VISIBLE, pai.findViewById(R.id.btnMenuLogout).getVisibility());
        assertEquals("ANA", prefs().getString("lastUser", null));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        launch(ws.url());
        // A click with nothing chosen and a login with an empty password give the same message.
        // Only a filled but wrong password reaches "Senha não confere", and usuario stays empty
        // throughout.
        view(R.id.btCheckLogin).performClick();
        assertEquals("Todos os campos devem ser preenchidos", status());
        login("ANA", "");
        assertEquals("Todos os campos devem ser preenchidos", status());
        login("ANA", "4321");
        assertEquals("Senha não confere", status());
        assertEquals("Autenticação", tela());
        assertEquals("", pai.usuario);
    }

    @Test
    public void connectionErrorOffersReconnect() throws Exception {
        String url = ws.url();
        // Stopping the service before launch makes the first load fail. Restarting on the same
        // port lets the snackbar's reconnect action load the users.
        ws.stop();
        launch(url);
        assertEquals("Erro de conexão", snackbar(com.google.android.material.R.id.snackbar_text));
        assertEquals("RECONECTAR", snackbar(com.google.android.material.R.id.snackbar_action));

        ws = CinemaWebService.start(URI.create(url).getPort());
        pai.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        settle();
        assertEquals(4, ((Spinner) view(R.id.spinUsuario)).getAdapter().getCount());
    }

    @Test
    public void webServiceErrorShowsDialog() {
        // A wrong "wspwd" preference makes the service answer with an error, shown as a dialog
        // with the progress bar hidden. Removing the preference and tapping refresh recovers.
        prefs().edit().putString("wspwd", "errada").commit();
        launch(ws.url());
        assertEquals("Erro do WebService", shadowOf(dialog()).getTitle().toString());
        assertEquals("Usuário ou senha do WebService inválidos", shadowOf(dialog()).getMessage().toString());
        assertEquals(View.GONE, pai.pbMain.getVisibility());

        prefs().edit().remove("wspwd").commit();
        pai.ivRefresh.performClick();
        settle();
        assertEquals(4, ((Spinner) view(R.id.spinUsuario)).getAdapter().getCount());
    }

    @Test
    public void lineBreaksKeepTheSpacesBetweenWords() {
        // With width 13, "Erro de" plus " conexão" would make 15 characters, so the line breaks
        // there. "conexão com o" is exactly 13 and fits. The space at each break turns into the
        // newline.
        assertEquals("Erro de\nconexão com o\nservidor", new ConsumoWS().addLinebreaks("Erro de conexão com o servidor", 13));
    }

    @Test
    public void refreshIconReloadsFromTheWebService() {
        launch(ws.url());
        // Stopping the service after a successful launch makes only the refresh's reload fail.
        ws.stop();
        pai.ivRefresh.performClick();
        settle();
        assertEquals("Erro de conexão", snackbar(com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void logoutReturnsToLoginAndDropsHistory() {
        loggedIn("ANA", "1234");
        passTime(1100);
        // Logout shows a toast, returns to login, clears usuario and the menu label, hides the
        // logout button and empties fragmentStack.
        pai.findViewById(R.id.btnMenuLogout).performClick();
        settle();
        assertEquals("Usuário deslogado", toast());
        assertEquals("Autenticação", tela());
        assertEquals("", pai.usuario);
        assertEquals("Não autenticado", ((TextView) pai.findViewById(R.id.tvMenuUsuario)).getText().toString());
        assertEquals(View.INVISIBLE, pai.findViewById(R.id.btnMenuLogout).getVisibility());
        assertTrue(pai.fragmentStack.isEmpty());
    }
}
