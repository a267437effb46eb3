/*
 * Covers the flow report and the stress test. The report tests pick a day on
 * RelatorioInspectorFragment, open RelatorioFragment and read its columns through coluna. Some
 * tests point "wslink" at a server from servidorQueResponde only after navigating, so just the
 * following requests reach it. The stress tests start a timed run from the button, read the call
 * count through consumos and check how the run ended: finished, stopped by an answer that is not
 * JSON, or cancelled by a second tap.
 */
package br.com.norvirix.cineflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The report and the stress test. */
public class ReportStressTest extends AppHarness {

    /** The texts of a report column, one line per row (a row's lines joined by spaces). */
    private String coluna(int id) {
        // Child 0 is skipped. Each later child is one row, either a TextView or a LinearLayout of
        // TextViews.
        LinearLayout col = (LinearLayout) view(id);
        StringBuilder s = new StringBuilder();
        for (int i = 1; i < col.getChildCount(); i++) {
            if (col.getChildAt(i) instanceof TextView) {
                s.append(((TextView) col.getChildAt(i)).getText());
            } else {
                LinearLayout row = (LinearLayout) col.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    // A multi-line row's parts are trimmed and joined with single spaces, so the
                    // session regex can match them.
                    s.append(((TextView) row.getChildAt(j)).getText().toString().trim()).append(j < row.getChildCount() - 1 ? " " : "");
                }
            }
            s.append(i < col.getChildCount() - 1 ? "|" : "");
        }
        // The two replaceAll calls drop the spaces left beside each "|", for example "60 | 380"
        // becomes "60|380".
        return s.toString().trim().replaceAll(" +\\|", "|").replaceAll("\\| +", "|");
    }

    private void escolheDia(Calendar dia) {
        // Clicking the field opens DatePickerFragment's dialog. The settle lets it show before it
        // is fetched as the latest dialog.
        view(R.id.editData).performClick();
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as updateDate expects, so the values pass straight
        // through.
        picker.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void reportOfTodayWithOccupancyAndTotals() {
        loggedIn("CARLA", "5555");
        // CARLA passes the group check that refuses BRUNO.
        assertTrue(nav(R.id.nav_relatorio));
        assertEquals("Relatório", tela());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()),
                ((EditText) view(R.id.editData)).getText().toString());
        view(R.id.btGerarRelatorio).performClick();
        settle();
        assertEquals("Relatório de controle de fluxo", tela());
        assertTrue(coluna(R.id.layRelSess), coluna(R.id.layRelSess).matches(
                "A VIAGEM \\(DUB\\) ../.. ..:.. SALA 1\\|O FAROL \\(LEG\\) .* SALA 1\\|NOITE CLARA .* SALA 2\\|O FAROL \\(DUB\\) .* SALA 3\\|Totais"));
        // The last cell of each column is the totals row: 120+120+80+60 = 380 seats, 37+12+11+0 =
        // 60 sold, and 20+0+5+0 = 25 confirmed. For SALA 2, 5 of 80 gives 6.25%.
        assertEquals("120|120|80|60|380", coluna(R.id.layRelLugar));
        assertEquals("37|12|11|0|60", coluna(R.id.layRelVendi));
        assertEquals("20|0|5|0|25", coluna(R.id.layRelConfir));
        // 20 of 120 and 25 of 380, truncated to two decimals
        assertEquals("16.66%|0%|6.25%|0%|6.57%", coluna(R.id.layRelOcup));
        LinearLayout lugares = (LinearLayout) view(R.id.layRelLugar);
        TextView total = (TextView) lugares.getChildAt(lugares.getChildCount() - 1);
        // Only the totals cell is checked for the bold typeface.
        assertEquals(Typeface.BOLD, total.getTypeface().getStyle());

        // A wrong service password on refresh brings up the error dialog and hides the progress
        // bar. The refresh icon stays visible for another try.
        prefs().edit().putString("wspwd", "errada").commit();
        pai.ivRefresh.performClick();
        settle();
        assertEquals("Erro do WebService", shadowOf(dialog()).getTitle().toString());
        assertEquals(View.GONE, pai.pbMain.getVisibility());
        assertEquals(View.VISIBLE, pai.ivRefresh.getVisibility());

        // Back from the report returns to the day chooser.
        pai.onBackPressed();
        settle();
        assertEquals("Relatório", tela());
    }

    @Test
    public void reportOfAnEarlierDayAndFutureRefused() {
        loggedIn("ANA", "1234");
        nav(R.id.nav_relatorio);
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DATE, -1);
        escolheDia(ontem);
        String dia = new SimpleDateFormat("dd/MM/yyyy").format(ontem.getTime());
        assertEquals(dia, ((EditText) view(R.id.editData)).getText().toString());

        Calendar amanha = Calendar.getInstance();
        amanha.add(Calendar.DATE, 1);
        // A future day is refused with a toast, and the field keeps yesterday's date.
        escolheDia(amanha);
        assertEquals("Data inválida, não pode ser no futuro.", toast());
        assertEquals(dia, ((EditText) view(R.id.editData)).getText().toString());

        view(R.id.btGerarRelatorio).performClick();
        settle();
        // Yesterday has two sessions: 80 of 120 is 66.66%, 40 of 80 is 50%, and 120 of 200 is 60%.
        assertEquals("120|80|200", coluna(R.id.layRelLugar));
        assertEquals("90|40|130", coluna(R.id.layRelVendi));
        assertEquals("80|40|120", coluna(R.id.layRelConfir));
        assertEquals("66.66%|50%|60%", coluna(R.id.layRelOcup));
    }

    @Test
    public void sessionWithoutConfirmedCountKeepsTheColumnsInLine() throws Exception {
        loggedIn("CARLA", "5555");
        nav(R.id.nav_relatorio);
        // The body has two sessions, and only the second carries CPOE.
        prefs().edit().putString("wslink", servidorQueResponde("{\"ReturnOfGet_Cinema_Programacao\": {\"ERROS\": [], \"PROGS\": ["
                + "{\"IDFILME_DESC\": \"A\", \"DATASESSAO\": \"2026-12-17T10:00:00\", \"CODSALA_DESC\": \"SALA 1\", \"CPOC\": 100, \"CPOU\": 10},"
                + "{\"IDFILME_DESC\": \"B\", \"DATASESSAO\": \"2026-12-17T12:00:00\", \"CODSALA_DESC\": \"SALA 2\", \"CPOC\": 100, \"CPOU\": 8, \"CPOE\": 5}]}}")).commit();
        view(R.id.btGerarRelatorio).performClick();
        settle();
        assertEquals("100|100|200", coluna(R.id.layRelLugar));
        // Session A has no CPOE, so its confirmed and occupancy cells are empty but still present,
        // which keeps the rows in line. The totals count only B's 5: 5 of 100 is 5%, and 5 of 200
        // is 2.5%.
        assertEquals("|5|5", coluna(R.id.layRelConfir));
        assertEquals("|5%|2.5%", coluna(R.id.layRelOcup));
    }

    private int consumos() {
        // Fails the test when the result text has no count line.
        Matcher m = Pattern.compile("Qtd\\. de consumos: (\\d+)").matcher(((TextView) view(R.id.tvResultado)).getText());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void stressTestRunsForTheGivenSeconds() {
        loggedIn("CARLA", "5555");
        assertTrue(nav(R.id.nav_stress));
        assertEquals("Teste de Stress", tela());
        ((EditText) view(R.id.editTempo)).setText("");
        // An empty time is refused with a toast, and the button keeps its start label, so no run
        // began.
        view(R.id.btnBenchmark).performClick();
        assertEquals("Tempo inválido", toast());
        assertEquals("Iniciar teste", ((TextView) view(R.id.btnBenchmark)).getText().toString());

        ((EditText) view(R.id.editTempo)).setText("2");
        view(R.id.btnBenchmark).performClick();
        // The settle waits for the two-second run's task to finish.
        settle();
        String resultado = ((TextView) view(R.id.tvResultado)).getText().toString();
        assertTrue(resultado, resultado.contains("Testar banco de dados = false") && resultado.contains("Teste finalizado"));
        assertTrue(consumos() > 0);
        assertEquals("Iniciar teste", ((TextView) view(R.id.btnBenchmark)).getText().toString());
    }

    @Test
    public void stressTestStopsOnAnAnswerThatIsNotJson() throws Exception {
        loggedIn("CARLA", "5555");
        nav(R.id.nav_stress);
        // Every request now gets "<html>" half a second late. The 5-second run ends on the first
        // such answer, which fails to parse as JSON.
        prefs().edit().putString("wslink", servidorQueResponde("<html>")).commit();
        ((EditText) view(R.id.editTempo)).setText("5");
        view(R.id.btnBenchmark).performClick();
        passTime(100);
        settle();
        String resultado = ((TextView) view(R.id.tvResultado)).getText().toString();
        assertTrue(resultado, resultado.contains("Teste interrompido por erro de consumo de JSON") && resultado.contains("JSONException"));
    }

    @Test
    public void stressTestWithTheTestTicketStoppedEarly() throws Exception {
        loggedIn("ANA", "1234");
        nav(R.id.nav_stress);
        ((CheckBox) view(R.id.cbBD)).setChecked(true);
        ((EditText) view(R.id.editTempo)).setText("30");
        // A real one-second sleep lets the 30-second background run make some calls before the
        // second tap cancels it.
        view(R.id.btnBenchmark).performClick();
        Thread.sleep(1000);
        view(R.id.btnBenchmark).performClick();
        String resultado = ((TextView) view(R.id.tvResultado)).getText().toString();
        assertTrue(resultado, resultado.contains("Testar banco de dados = true") && resultado.contains("Teste cancelado"));
        assertTrue(consumos() > 0);
        assertEquals("Iniciar teste", ((TextView) view(R.id.btnBenchmark)).getText().toString());
        // Waits for the cancelled run's remaining queued work before the test ends.
        settle();
    }
}
