/*
 * Lets the user pick which cinema rooms to scan. A background task refreshes the programme from
 * the web service, and the result is grouped by room description into one switch per room, with
 * that room's sessions for today listed under it. Toggling a switch adds or removes the room in
 * the host activity's `salas` map and adds or removes its sessions in `sessoesSelecionadas`, keyed
 * by IDPROG. A snapshot of that selection is the rollback point: Cancel and onDetach write it back
 * into the activity, and Start Scan first replaces it with the current selection so the choice
 * survives.
 */
package br.com.norvirix.cineflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalaFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Host activity, cast in onCreateView; every button handler and task callback reads or writes
     * its shared selection, so it must be set before any of them runs.
     */
    public MainActivity pai;
    public LinearLayout salasHolder;
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    private Snackbar snack;
    /**
     * One switch per room from the last load that built the list; cleared and refilled there, so
     * Select All only touches the rows on screen.
     */
    private ArrayList<Switch> switches = new ArrayList<>();
    private Button btSelectAll;
    private Button btStartScan;
    private Button btCancel;
    /**
     * Passed to doRefreshProgramacao; only the refresh icon sets it true, and it goes back to
     * false once a load gets past the connection and parse checks.
     */
    private Boolean force = false;
    /**
     * Set false in onDetach; onPostExecute returns at once when it is false, so a task that
     * finishes late leaves the views and the selection alone.
     */
    private boolean ativo = true;
    /**
     * Shallow copy of the activity's selection; the JSONObject values are shared with the
     * activity's map.
     */
    private HashMap<String, JSONObject> sessoesSelecionadasOld = new HashMap<>();

    public SalaFragment() {
    }

    public static SalaFragment newInstance(String param1, String param2) {
        SalaFragment fragment = new SalaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sala, container, false);
        pai = (MainActivity) getActivity();
        pai.tvNomeTela.setText("Seleção de salas");
        pai.tvNomeTela.setVisibility(View.VISIBLE);
        pai.ivRefresh.setVisibility(View.GONE);

        salasHolder = (LinearLayout) v.findViewById(R.id.salasHolder);
        // Taken before any switch can change the selection, so Cancel restores the selection as it
        // was on entry.
        sessoesSelecionadasOld = new HashMap<>(pai.sessoesSelecionadas);
        btSelectAll = (Button) v.findViewById(R.id.btSelectAll);
        // All three buttons stay disabled until onPostExecute reaches its end, so they cannot act
        // before the room list exists.
        btSelectAll.setEnabled(false);
        btSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setChecked only notifies when the state changes, so only switches that are off
                // run their listener and add their room's sessions.
                for (Switch swi : switches) {
                    swi.setChecked(true);
                }
            }
        });
        btStartScan = (Button) v.findViewById(R.id.btStartScan);
        btStartScan.setEnabled(false);
        btStartScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pai.sessoesSelecionadas.size() == 0) {
                    Toast.makeText(pai, "Selecione ao menos uma sala", Toast.LENGTH_LONG).show();
                    return;
                }
                // Committing the snapshot matters because onDetach writes it back into the
                // activity; if this fragment is detached on the way to the scan screen, a stale
                // snapshot would undo the selection just made.
                sessoesSelecionadasOld = new HashMap<>(pai.sessoesSelecionadas);
                pai.ivRefresh.setVisibility(View.GONE);
                pai.openFragment(pai.scanFragment);
            }
        });
        btCancel = (Button) v.findViewById(R.id.btCancel);
        btCancel.setEnabled(false);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pai.sessoesSelecionadas = new HashMap<>(sessoesSelecionadasOld);
                pai.fragmentGoBack();
            }
        });

        // Each view creation starts its own load, and the result builds rows into this inflation's
        // salasHolder.
        new PopularSalas().execute();

        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        // pai is only set in onCreateView, so on the first attach it is null and the snapshot from
        // the field initializer is kept; on a later attach the snapshot follows the activity's
        // current selection.
        if (pai != null) {
            sessoesSelecionadasOld = new HashMap<>(pai.sessoesSelecionadas);
        }
        this.ativo = true;
        super.onAttach(context);
        // A host that does not implement the listener interface cannot attach this fragment.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Same snapshot and flag reset as onAttach(Context), for callers of this overload.
        if (pai != null) {
            sessoesSelecionadasOld = new HashMap<>(pai.sessoesSelecionadas);
        }
        this.ativo = true;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        this.ativo = false;
        // Leaving by any route, such as back navigation, discards switch changes made since the
        // last snapshot.
        pai.sessoesSelecionadas = new HashMap<String, JSONObject>(sessoesSelecionadasOld);
        if (snack != null) {
            snack.dismiss();
        }
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The background step only refreshes the service data. All parsing and view building happen in
     * onPostExecute on the UI thread. The task returns either an object holding the ___ERROMSG key
     * or the activity's ws.programacao.
     */
    private class PopularSalas extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            pai.pbMain.setVisibility(View.VISIBLE);
            pai.ivRefresh.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject retorno;
            try {
                // Only refreshes; on success the data is read afterwards from pai.ws.programacao.
                pai.ws.doRefreshProgramacao(force);
            } catch (IOException e) {
                e.printStackTrace();
                // The exception is turned into a marker object because onPostExecute only receives
                // the return value; the ___ERROMSG key carries the message shown to the user.
                retorno = new JSONObject();
                try {
                    retorno.put("___ERROMSG", "Erro de conexão");
                } catch (JSONException e1) {
                }
                ResUtil.getInstance().log("sala", "exception", "Erro de conexão:\n" + e.getMessage());
                return retorno;
            } catch (JSONException e) {
                e.printStackTrace();
                retorno = new JSONObject();
                try {
                    retorno.put("___ERROMSG", "Erro de WebService (JSON inválido)");
                } catch (JSONException e1) {
                }
                ResUtil.getInstance().log("sala", "exception", "Erro de WebService (JSON inválido):\n" + e.getMessage());
                return retorno;
            }

            return pai.ws.programacao;
        }

        @Override
        protected void onPostExecute(JSONObject retorno) {
            if (!ativo) return;
            try {
                // On connection or parse failure the snackbar stays until it is dismissed, and
                // RECONECTAR reruns the task with force unchanged. The refresh icon stays hidden
                // and the buttons stay disabled because of the early return.
                if (retorno.has("___ERROMSG")) {
                    pai.pbMain.setVisibility(View.GONE);
                    if (snack != null) {
                        snack.dismiss();
                    }

                    snack = Snackbar.make(pai.findViewById(R.id.dynamicContent), retorno.getString("___ERROMSG"), Snackbar.LENGTH_INDEFINITE);
                    snack.setAction("RECONECTAR", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new PopularSalas().execute();
                        }
                    });
                    snack.show();
                    return;
                }

                // A service error below still ends the load here, so the refresh icon can retry.
                pai.pbMain.setVisibility(View.GONE);
                // From here on, the refresh icon reloads with force set to true.
                pai.ivRefresh.setVisibility(View.VISIBLE);
                pai.ivRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        force = true;
                        new PopularSalas().execute();
                    }
                });
                force = false;

                try {
                    // When the service reports errors, only the first ERRO_DESC is shown and the
                    // method returns before the list is rebuilt. Rows from an earlier load stay on
                    // screen, and the buttons are not enabled by this run.
                    if (retorno.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("ERROS").length() > 0) {
                        AlertDialog ad = new AlertDialog.Builder(pai)
                                .setTitle("Erro do WebService")
                                .setMessage(retorno.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC"))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).setCancelable(false).show();
                        ResUtil.getInstance().log("login", "erro", "Erro do WebService:\n" + retorno.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC"));
                        return;
                    }
                } catch (JSONException e) {
                    // Reached when ReturnOfGet_Cinema_Programacao or its ERROS array is missing.
                    AlertDialog ad = new AlertDialog.Builder(pai)
                            .setTitle("Erro do WebService")
                            .setMessage("JSON não tem estrutura esperada")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).setCancelable(false).show();
                    ResUtil.getInstance().log("login", "exception", "Erro de WebService (JSON inválido)\n" + "JSON não tem estrutura esperada.\n" + e.getMessage());
                    return;
                }

                // The TreeMap orders rooms by natural String order, and each LinkedHashSet keeps
                // the service's session order. For example, sessions A in "Sala 2", B in "Sala 1"
                // and C in "Sala 2" give Sala 1:[B] and Sala 2:[A, C].
                final Map<String, LinkedHashSet<JSONObject>> salas = new TreeMap<>();
                JSONArray sessoes = retorno.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("PROGS");
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                DateFormat df2 = new SimpleDateFormat("dd/MM");
                for (int i = 0; i < sessoes.length(); i++) {
                    JSONObject sessao = sessoes.getJSONObject(i);
                    sessao.put("__CHECKED", false);
                    // Groups each PROGS entry under its CODSALA_DESC, creating the set on a room's
                    // first appearance.
                    if (salas.containsKey(sessao.getString("CODSALA_DESC"))) {
                        salas.get(sessao.getString("CODSALA_DESC")).add(sessao);
                    } else {
                        salas.put(sessao.getString("CODSALA_DESC"), new LinkedHashSet<JSONObject>());
                        salas.get(sessao.getString("CODSALA_DESC")).add(sessao);
                    }
                }

                // Clearing first keeps a reload from duplicating rows or leaving old switches in
                // the list.
                salasHolder.removeAllViews();
                switches.clear();
                LayoutInflater inflater = (LayoutInflater) ResUtil.getInstance().mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (final String sala : salas.keySet()) {
                    View v = inflater.inflate(R.layout.fragment_sala_item, null);
                    TextView tvSala = (TextView) v.findViewById(R.id.tvSala);
                    LinearLayout laySessoes = (LinearLayout) v.findViewById(R.id.laySessoes);
                    final Switch sw = (Switch) v.findViewById(R.id.swiSala);
                    // The change listener is only attached further down, so the setChecked(true)
                    // below only reflects the existing selection and does not add sessions again.
                    // A room shows as on if any of its sessions is selected, including ones from
                    // other days.
                    sw.setChecked(false);
                    switches.add(sw);
                    tvSala.setText(sala);
                    for (final JSONObject sessao : salas.get(sala)) {
                        if (pai.sessoesSelecionadas.containsKey(sessao.optString("IDPROG"))) {
                            sw.setChecked(true);
                        }
                        // DATASESSAO must contain a 'T': the part before it is parsed as
                        // yyyy-MM-dd, and the first five characters after it give the HH:mm time
                        // shown.
                        String data = sessao.getString("DATASESSAO").split("T")[0];
                        String hora = sessao.getString("DATASESSAO").split("T")[1].substring(0, 5);
                        // Only today's sessions are listed
                        try {
                            // Only the display is filtered: the room switch still adds or removes
                            // every session of the room. An unparseable date keeps the session
                            // listed.
                            if (!DateUtils.isToday(df.parse(data).getTime())) {
                                continue;
                            }
                        } catch (ParseException e) {
                        }
                        TextView tvSessao = new TextView(pai);
                        tvSessao.setTextColor(getResources().getColor(R.color.colorConcrete));
                        String codLiberacao = "";
                        // A non-empty release code is appended in bold brackets through the HTML
                        // rendering below.
                        if (sessao.has("CHECKIN_CODLIBERACAO")) {
                            codLiberacao = sessao.optString("CHECKIN_CODLIBERACAO");
                            if (!codLiberacao.isEmpty()) {
                                codLiberacao = " <b>[" + codLiberacao + "]</b>";
                            }
                        }
                        // When present, CPOE is shown as the count of confirmed attendees.
                        if (sessao.has("CPOE")) {
                            tvSessao.setText(HtmlCompat.fromHtml(hora + " " + sessao.getString("IDFILMEPAI_DESC") + " (" + sessao.getInt("CPOE") + " confirmados)" + codLiberacao, HtmlCompat.FROM_HTML_MODE_COMPACT));
                        } else {
                            tvSessao.setText(HtmlCompat.fromHtml(hora + " " + sessao.getString("IDFILMEPAI_DESC") + codLiberacao, HtmlCompat.FROM_HTML_MODE_COMPACT));
                        }

                        laySessoes.addView(tvSessao);
                    }
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping anywhere on the row flips the switch, which then runs the
                            // listener below.
                            sw.setChecked(!sw.isChecked());
                        }
                    });
                    sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Unchecking drops the room and each of its sessions by IDPROG.
                            // Checking stores the room's set in pai.salas and adds only the
                            // sessions not yet selected, so sessions already chosen are not
                            // duplicated. A session without IDPROG makes getString throw and is
                            // skipped.
                            if (!isChecked) {
                                pai.salas.remove(sala);
                                for (final JSONObject sessao : salas.get(sala)) {
                                    try {
                                        if (pai.sessoesSelecionadas.containsKey(sessao.optString("IDPROG"))) {
                                            pai.sessoesSelecionadas.remove(sessao.getString("IDPROG"));
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            } else {
                                pai.salas.put(sala, salas.get(sala));
                                for (final JSONObject sessao : salas.get(sala)) {
                                    try {
                                        if (!pai.sessoesSelecionadas.containsKey(sessao.optString("IDPROG"))) {
                                            pai.sessoesSelecionadas.put(sessao.getString("IDPROG"), sessao);
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                    });
                    salasHolder.addView(v);
                }
            } catch (JSONException e) {
                // A JSON error inside the listing stops building further rows without a message,
                // but the buttons below are still enabled with a partial list.
                e.printStackTrace();
            }
            // Only the successful path reaches here; every error branch above returns first.
            btSelectAll.setEnabled(true);
            btStartScan.setEnabled(true);
            btCancel.setEnabled(true);
        }
    }
}
