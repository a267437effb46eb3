/*
 * Drives the internet-ticket lookup and the possible-fraud questions through the reading screen,
 * against the CinemaWebService started for each test. Small helpers open the lookup dialogs, read
 * the question from a dialog's title, pick list items, fill the manager dialog and read back the
 * answers the service recorded in historicoFraude. That history starts empty in each test because
 * AppHarness starts a new service before each one. Every test first calls readyToScan, so
 * ScanFragment is reading with SALA 1 switched on.
 */
package br.com.norvirix.cineflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cinemaws.CinemaWebService;

import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;

/** Internet tickets, and the possible-fraud questions. */
public class InternetFraudTest extends AppHarness {

    /**
     * Taps the lookup button, picks how to search with one of the first dialog's buttons (positive
     * and neutral are used here), then types the code into the next dialog and confirms it.
     */
    private void internet(int botao, String codigo) {
        view(R.id.btnNET).performClick();
        tap(botao);
        answer(codigo);
    }

    /**
     * Reads one TextView of the ticket row at the given position in holderIngressos.
     */
    private String texto(int ingresso, int id) {
        return ((TextView) ((LinearLayout) view(R.id.holderIngressos)).getChildAt(ingresso).findViewById(id)).getText().toString();
    }

    /** The question or warning in a dialog's custom title (title, then message). */
    private String pergunta() {
        // The custom title is a LinearLayout whose child 1 holds the text read here.
        return ((TextView) ((LinearLayout) shadowOf(dialog()).getCustomTitleView()).getChildAt(1)).getText().toString();
    }

    private void escolhe(int opcao) {
        // The first settle lets the previous request finish, so the list dialog is the latest one
        // when clicked. Clicking an item starts another request, which the second settle waits
        // for.
        settle();
        shadowOf(dialog()).clickOnItem(opcao);
        settle();
    }

    private void gerente(String usuario, String senha) {
        // Children 2 and 3 of the manager dialog's view are the user and password fields.
        LinearLayout campos = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) campos.getChildAt(2)).setText(usuario);
        ((EditText) campos.getChildAt(3)).setText(senha);
        tap(AlertDialog.BUTTON_POSITIVE);
    }

    private String resposta(int i) throws Exception {
        // Index i counts answers in the order the service received them, one record per question
        // answered.
        JSONObject r = ws.historicoFraude.getJSONObject(i);
        return r.getString("IDMOV") + " " + r.getString("CodPergunta") + " " + r.getString("CodResposta") + " " + r.getString("Operador");
    }

    @Test
    public void ticketsByCpfAndConfirmOne() {
        readyToScan("SALA 1");
        internet(AlertDialog.BUTTON_POSITIVE, "11122233344");
        assertEquals(View.VISIBLE, view(R.id.veilIngresso).getVisibility());
        assertEquals("Fluxo: entrada", ((TextView) view(R.id.tvFluxo)).getText().toString());
        assertEquals(2, ((LinearLayout) view(R.id.holderIngressos)).getChildCount());
        assertEquals("A VIAGEM (DUB)", texto(0, R.id.tvIngrLabel));
        assertEquals("SALA 1 - Poltrona A2 (Setor VIP)", texto(1, R.id.tvIngrSalaLugar));
        assertEquals("Entrada permitida", texto(0, R.id.tvIngrStatus));

        // Confirming the first ticket shows its check mark and turns the reading border green.
        View primeiro = ((LinearLayout) view(R.id.holderIngressos)).getChildAt(0);
        primeiro.findViewById(R.id.btnConfirmar).performClick();
        settle();
        assertEquals(View.VISIBLE, primeiro.findViewById(R.id.ivIngrCheck).getVisibility());
        assertEquals(VERDE, borderColor());

        view(R.id.btSairVeil).performClick();
        assertEquals(View.GONE, view(R.id.veilIngresso).getVisibility());
        // Reading 1001 after the confirmation is refused as already entered, so the test expects
        // the confirmation to have been stored as that ticket's entry.
        scan("1001");
        assertEquals("Ingresso já registrou entrada", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void ticketsBySaleCode() {
        readyToScan("SALA 1");
        // The neutral button searches by the typed code. For 5003 three tickets come back with
        // three different statuses, and the returned ticket (row 1) has no confirm button.
        internet(AlertDialog.BUTTON_NEUTRAL, "5003");
        assertEquals(3, ((LinearLayout) view(R.id.holderIngressos)).getChildCount());
        assertEquals("Entrada permitida", texto(0, R.id.tvIngrStatus));
        assertEquals("Ingresso devolvido", texto(1, R.id.tvIngrStatus));
        assertEquals("Essa compra já realizou Check-in", texto(2, R.id.tvIngrStatus));
        assertEquals(View.GONE, ((LinearLayout) view(R.id.holderIngressos)).getChildAt(1).findViewById(R.id.btnConfirmar).getVisibility());

        view(R.id.btSairVeil).performClick();
        // A code with no matching tickets ends in this message dialog instead of the ticket list.
        internet(AlertDialog.BUTTON_NEUTRAL, "404");
        assertEquals("Nenhum ingresso encontrado (válido para as sessões sendo controladas)", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void fraudQuestionFreedByTheOperator() throws Exception {
        readyToScan("SALA 1");
        // Reading 1006 asks the photo-document question. Item 0 is the yes answer, recorded as
        // DOC_SIM by ANA on MOV1, and the read is then accepted with a green border.
        scan("1006");
        assertEquals("Possível fraude: o cliente apresentou um documento com foto?", pergunta());
        assertEquals("Sim, documento conferido", shadowOf(dialog()).getItems()[0].toString());
        escolhe(0);
        assertEquals("MOV1 DOC DOC_SIM ANA", resposta(0));
        assertEquals("Entrada liberada pelo operador.", pergunta());
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(VERDE, borderColor());
    }

    @Test
    public void fraudQuestionBlocked() throws Exception {
        readyToScan("SALA 1");
        scan("1006");
        // Refusing the document (item 1) leads to the manager question. Refusing that as well
        // blocks entry and is recorded at index 1 as GER_NAO. A new read of 1006 starts again from
        // the first question.
        escolhe(1);
        assertEquals("Chamar o gerente para liberar?", pergunta());
        escolhe(1);
        assertEquals("Entrada bloqueada.", pergunta());
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("MOV1 GER GER_NAO ANA", resposta(1));
        assertNotEquals(VERDE, borderColor());
        scan("1006");
        assertEquals("still a possible fraud", "Possível fraude: o cliente apresentou um documento com foto?", pergunta());
    }

    @Test
    public void fraudNeedsAManager() throws Exception {
        readyToScan("SALA 1");
        scan("1006");
        escolhe(1);
        escolhe(0);
        // Item 1 then item 0 mean the document was refused and the manager called. BRUNO fails the
        // manager check, recorded at index 2 with an empty operator.
        gerente("bruno", "4321");
        assertEquals("Operação não permitida: Usuário não é gerente ou a senha não confere", pergunta());
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("MOV1 AUT_GERENTE AUTGER_FALHA ", resposta(2));
        assertNotEquals(VERDE, borderColor());

        scan("1006");
        escolhe(1);
        escolhe(0);
        // Each round records three answers: the document question, the manager question and the
        // manager check. So this second round fills indices 3 to 5, and the third round's check
        // lands at 8. There it carries MOV3, because each read gets its own movement.
        gerente("ANA", "9999");
        tap(AlertDialog.BUTTON_POSITIVE);
        assertNotEquals(VERDE, borderColor());

        scan("1006");
        escolhe(1);
        escolhe(0);
        gerente("ANA", "1234");
        assertEquals("MOV3 AUT_GERENTE AUTGER_AUTORIZADO ANA", resposta(8));
        assertEquals("Entrada liberada pelo gerente.", pergunta());
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(VERDE, borderColor());
    }

    @Test
    public void managerCheckWithoutConnectionEndsTheQuestions() throws Exception {
        readyToScan("SALA 1");
        scan("1006");
        escolhe(1);
        escolhe(0);
        // The port is kept so the service can come back where the app's saved link already points.
        int porta = URI.create(ws.url()).getPort();
        ws.stop();
        // The manager check is sent while nothing is listening. Once the service is back, reading
        // 1006 asks the first question again, so the failed check closed the open question flow.
        gerente("ANA", "1234");
        ws = CinemaWebService.start(porta);
        scan("1006");
        assertEquals("reading again", "Possível fraude: o cliente apresentou um documento com foto?", pergunta());
    }
}
