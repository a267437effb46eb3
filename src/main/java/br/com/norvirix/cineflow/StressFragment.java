/*
 * Runs a stress test against the ticket validation web service on the host MainActivity for a
 * user-entered number of seconds. The start/stop button launches a Benchmark AsyncTask that calls
 * validaTicket in a loop, then prints a summary of call counts, timings and grouped error
 * messages. The summary comes from onPostExecute when time runs out, or from the click handler
 * when the user stops. The background loop and the UI thread share the counter, timing, fluxo and
 * msgsErro fields, which onPreExecute resets before each run.
 */
package br.com.norvirix.cineflow;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StressFragment extends Fragment
{
    View v;
    MainActivity pai;
    Button btnIniciar;
    TextView tvResultado;
    EditText editTempo;
    CheckBox cbBD;
    /**
     * Set on each start: empty sends all-empty ticket parameters, otherwise the fixed test id is
     * sent with an alternating flow.
     */
    String idticket;
    /**
     * Test duration in whole seconds, compared against the difference of two truncated getTimeSec
     * values.
     */
    int timeToComplete;
    /**
     * startTime is in seconds; tmpAtual first holds the call's start in milliseconds, then that
     * call's duration.
     */
    Long startTime, tmpAtual;
    AsyncTask<Void, Long, Void> thread;
    /**
     * Set on attach and view creation, cleared on detach; onPostExecute checks it before writing
     * results.
     */
    boolean ativo = false;
    /**
     * Flips between "E" and "S" after every call that sends a ticket id, so consecutive calls
     * alternate the flow.
     */
    String fluxo = "E";
    int total = 0, validos = 0, erros = 0;
    /**
     * tmpMin starts at 10000000 so the first measured duration replaces it; tmpMedio stays null
     * when no call was counted.
     */
    Long tmpTotal = 0L, tmpMedio, tmpMax = 0L, tmpMin = 10000000L;
    /**
     * Counts IOException messages, keyed by message text; insertion order fixes the order of the
     * printed error list.
     */
    LinkedHashMap<String, Integer> msgsErro = new LinkedHashMap<String, Integer>();

    private String getDateTime()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return df.format(c.getTime());
    }

    public static void hideKeyboardFrom(Context context, View view)
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Appends a line after a CRLF, so output after setText("") begins with a line break; it
     * touches the TextView, so callers must be on the UI thread.
     */
    private void resultadoLog(String msg)
    {
        tvResultado.setText(tvResultado.getText() + "\r\n" + msg);
        return;
    }

    private Long getTimeMs()
    {
        return System.currentTimeMillis();
    }

    /**
     * Integer division truncates, so with a 10-second test the loop can end after a little over 9
     * real seconds if the start fell late in a second.
     */
    private Long getTimeSec()
    {
        return (System.currentTimeMillis() / 1000);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.fragment_stress, container, false);
        ativo = true;
        pai = (MainActivity) getActivity();
        pai.tvNomeTela.setText("Teste de Stress");
        pai.tvNomeTela.setVisibility(View.VISIBLE);
        pai.ivRefresh.setVisibility(View.GONE);
        pai.pbMain.setVisibility(View.GONE);
        btnIniciar = (Button) v.findViewById(R.id.btnBenchmark);
        tvResultado = (TextView) v.findViewById(R.id.tvResultado);
        editTempo = (EditText) v.findViewById(R.id.editTempo);
        cbBD = (CheckBox) v.findViewById(R.id.cbBD);
        btnIniciar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboardFrom(ResUtil.getInstance().mContext, editTempo);
                // The label is lowercased before the check, so "Iniciar teste" matches; "Parar
                // teste (x/y)" does not, and any such label takes the stop branch.
                if (btnIniciar.getText().toString().toLowerCase().equals("iniciar teste"))
                {
                    btnIniciar.setText("parar teste");
                    if (cbBD.isChecked())
                        idticket = "TESTEDESTRESSABCDEFG";
                    else
                        idticket = "";
                    // editTempo must hold a whole number of seconds; else nothing starts.
                    try
                    {
                        // Zero or negative values parse, and the task's loop then never runs, so
                        // the summary shows 0 calls and the 10000000 minimum seed.
                        timeToComplete = Integer.valueOf(editTempo.getText().toString());
                    }
                    catch (NumberFormatException ex)
                    {
                        btnIniciar.setText("Iniciar teste");
                        Toast.makeText(pai, "Tempo inválido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A fresh task per start, since an AsyncTask instance can execute only once.
                    thread = new Benchmark();
                    thread.execute();
                }
                else
                {
                    btnIniciar.setText("Iniciar teste");
                    // After cancel, AsyncTask skips onPostExecute, so this branch prints the
                    // summary itself.
                    thread.cancel(true);
                    pai.pbMain.setVisibility(View.GONE);
                    // Integer average, e.g. 1234 ms over 5 calls gives 246.
                    if (tmpTotal > 0 && total > 0)
                        tmpMedio = tmpTotal / total;
                    else
                        tmpMedio = null;
                    // If no call has finished, min, max and average print as "null" instead of the
                    // 10000000/0 seeds; the fields stay, since a call still running updates them.
                    Long min = tmpMin, max = tmpMax;
                    // No finished call means the min/max seeds would be meaningless, so they print
                    // as null.
                    if (validos == 0 && erros == 0)
                    {
                        min = null;
                        max = null;
                        tmpMedio = null;
                    }
                    resultadoLog("[" + getDateTime() + "] Teste cancelado");
                    resultadoLog("Qtd. de consumos: " + total);
                    resultadoLog("Qtd. de consumos válidos: " + validos);
                    resultadoLog("Qtd. de consumos com erro: " + erros);
                    resultadoLog("Tempo total: " +  tmpTotal + " ms");
                    resultadoLog("Tempo médio de consumo: " + tmpMedio + " ms");
                    resultadoLog("Tempo máx. de consumo: " + max + " ms");
                    resultadoLog("Tempo mín. de consumo: " + min + " ms");
                    if (msgsErro.size() > 0)
                    {
                        resultadoLog("Erros:");
                        for (String msgErro: msgsErro.keySet())
                        {
                            resultadoLog("-- " + msgErro + " (" + String.valueOf(msgsErro.get(msgErro)) + " vezes)");
                        }
                    }
                }
                return;
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context)
    {
        // Both onAttach overloads set the flag because different API levels call different ones.
        ativo = true;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        ativo = true;
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        ativo = false;
        super.onDetach();
    }

    private class Benchmark extends AsyncTask<Void, Long, Void>
    {
        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, so counters from a previous run are
            // cleared before any new call updates them.
            tvResultado.setText("");
            msgsErro.clear();
            resultadoLog("[" + getDateTime() + "] Teste iniciado");
            if (cbBD.isChecked())
                resultadoLog("Testar banco de dados = true");
            else
                resultadoLog("Testar banco de dados = false");
            startTime = getTimeSec();
            total = 0;
            validos = 0;
            erros = 0;
            tmpTotal = 0L;
            tmpMax = 0L;
            tmpMin = 10000000L;
            pai.pbMain.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Long... values)
        {
            // values[0] is the elapsed whole seconds published at the top of each loop iteration.
            btnIniciar.setText("Parar teste (" + values[0] + "/" + timeToComplete + ")");
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The loop checks cancellation only between calls, so a stop waits for the running
            // call to return or be interrupted.
            while (((getTimeSec() - startTime) < timeToComplete) && !isCancelled())
            {
                publishProgress(getTimeSec() - startTime);
                // Counted before the call, so total includes calls that later fail with either
                // exception.
                total++;
                tmpAtual = getTimeMs();
                try
                {
                    JSONObject r;
                    if (idticket.length() == 0)
                    {
                        r = pai.ws.validaTicket(pai.usuario, "", "", "", false, "CODBARRA", "");
                    }
                    else
                    {
                        r = pai.ws.validaTicket(pai.usuario, fluxo, "TESTEDESTRESS", idticket, false, "CODBARRA", "");
                        // Toggled only after validaTicket returns; a call that throws leaves fluxo
                        // unchanged for the next try.
                        if (fluxo.equals("E"))
                            fluxo = "S";
                        else
                            fluxo = "E";
                    }
                    try
                    {
                        // ERROS entries are only printed; a parse failure here is caught locally
                        // and the call still counts as valid.
                        if (r.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONArray("ERROS").length() > 0)
                            System.out.println("DEBUG: " + r.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC"));
                    }
                    catch (JSONException ex)
                    {
                        System.out.println("JSON inválido " + ex.getMessage());
                    }
                    // Any reply without an IOException counts as valid, even when the service
                    // reported errors in ERROS.
                    validos++;
                }
                catch (IOException ex)
                {
                    erros++;
                    // Repeated messages increment one entry, e.g. three identical timeouts print
                    // once with "3 vezes".
                    if (msgsErro.containsKey(ex.getMessage()))
                        msgsErro.put(ex.getMessage(), msgsErro.get(ex.getMessage()) + 1);
                    else
                        msgsErro.put(ex.getMessage(), 1);
                }
                catch (final JSONException ex)
                {
                    // A JSONException from the service call is reported on the UI thread; cancel
                    // stops the loop after this iteration's timing is recorded.
                    pai.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            resultadoLog("Teste interrompido por erro de consumo de JSON");
                            resultadoLog(Log.getStackTraceString(ex));
                        }
                    });
                    cancel(true);
                }
                // Duration covers the whole try, including failed calls and JSON handling, in
                // milliseconds.
                tmpAtual = getTimeMs() - tmpAtual;
                tmpTotal += tmpAtual;
                if (tmpAtual > tmpMax)
                    tmpMax = tmpAtual;
                if (tmpAtual < tmpMin)
                    tmpMin = tmpAtual;
            }
            // Computed on the background thread for onPostExecute; e.g. 5000 ms over 20 calls
            // gives 250.
            if (total > 0)
                tmpMedio = tmpTotal / total;
            else
                tmpMedio = null;
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            pai.pbMain.setVisibility(View.GONE);
            // If the fragment detached meanwhile, only the progress bar is hidden and no summary
            // is written.
            if (!ativo)
            {
                System.out.println("não ativo");
                return;
            }
            resultadoLog("[" + getDateTime() + "] Teste finalizado");
            resultadoLog("Qtd. de consumos: " + total);
            resultadoLog("Qtd. de consumos válidos: " + validos);
            resultadoLog("Qtd. de consumos com erro: " + erros);
            resultadoLog("Tempo total: " + tmpTotal + " ms");
            resultadoLog("Tempo médio de consumo: " + tmpMedio + " ms");
            resultadoLog("Tempo máx. de consumo: " + tmpMax + " ms");
            resultadoLog("Tempo mín. de consumo: " + tmpMin + " ms");
            if (msgsErro.size() > 0)
            {
                resultadoLog("Erros:");
                for (String msgErro: msgsErro.keySet())
                {
                    resultadoLog("-- " + msgErro + " (" + String.valueOf(msgsErro.get(msgErro)) + " vezes)");
                }
            }
            // Restores the start label so the next click takes the start branch.
            btnIniciar.setText("Iniciar teste");
            return;
        }
    }
}
