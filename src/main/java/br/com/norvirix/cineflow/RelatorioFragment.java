/*
 * Shows a flow-control report for a date range. The two dd/MM/yyyy dates come in through the
 * arguments bundle. Each time the view is built or refresh is pressed, an AsyncTask fetches the
 * programme for that range from the host activity's web service. The task clears five side-by-side
 * column layouts down to their header, then fills one row per session: session details, CPOC,
 * CPOU, CPOE and an occupancy percentage, followed by bold totals. Connection and parse failures
 * come back as a JSON object with an error key and open a retry snackbar, while errors reported by
 * the service open a dialog.
 */
package br.com.norvirix.cineflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatorioFragment extends Fragment {

    /**
     * Five columns laid side by side; each keeps its first child as a header and gets one
     * three-line block per session, so block i in every column belongs to the same session.
     */
    private LinearLayout layRelSess, layRelLugar, layRelVendi, layRelConfir, layRelOcup;
    private static final String ARG_PARAM1 = "dataini";
    private static final String ARG_PARAM2 = "datafin";
    /**
     * Report range as dd/MM/yyyy strings read from the arguments in onCreate; they stay null when
     * no arguments were set.
     */
    private String DATAINI, DATAFIN;
    /**
     * Host activity, cast in onCreateView; the task uses it for the web service, the shared
     * spinner and refresh icon, and as the context for every view it creates.
     */
    public MainActivity pai;
    private OnFragmentInteractionListener mListener;
    /**
     * False between onDetach and the next attach; onPostExecute drops its result while it is
     * false, so a late task does not touch the activity's views.
     */
    private boolean ativo = true;
    /**
     * Last error snackbar, kept so a new error can dismiss it before showing another.
     */
    private Snackbar snack;

    public RelatorioFragment() {
    }

    // Removes every child except the first 'exceto' ones (the headers)
    public void limpaViewGroup(ViewGroup vg, int exceto) {
        // With exceto 1 and six children, removes five views starting at index 1, leaving the
        // header.
        vg.removeViews(exceto, vg.getChildCount() - exceto);
    }

    /**
     * Both values must match dd/MM/yyyy, the pattern doInBackground parses.
     */
    public static RelatorioFragment newInstance(String param1, String param2) {
        RelatorioFragment fragment = new RelatorioFragment();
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
            DATAINI = getArguments().getString(ARG_PARAM1);
            DATAFIN = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_relatorio, container, false);

        // The host must be MainActivity, or the cast throws. Its title bar is reused: the spinner
        // is hidden until a fetch starts, and each click on the refresh icon launches a new task.
        pai = (MainActivity) getActivity();
        pai.tvNomeTela.setVisibility(View.VISIBLE);
        pai.tvNomeTela.setText("Relatório de controle de fluxo");
        pai.pbMain.setVisibility(View.GONE);
        pai.ivRefresh.setVisibility(View.VISIBLE);
        pai.ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AtualizarSessoes().execute();
            }
        });

        layRelSess = (LinearLayout) view.findViewById(R.id.layRelSess);
        layRelLugar = (LinearLayout) view.findViewById(R.id.layRelLugar);
        layRelVendi = (LinearLayout) view.findViewById(R.id.layRelVendi);
        layRelConfir = (LinearLayout) view.findViewById(R.id.layRelConfir);
        layRelOcup = (LinearLayout) view.findViewById(R.id.layRelOcup);

        // Initial load; each new view created for this fragment fetches again.
        new AtualizarSessoes().execute();

        return view;
    }

    /**
     * Fetches off the main thread and rebuilds the five columns on it; onPreExecute removes the
     * previous rows first, so a new result is not appended below an old one.
     */
    private class AtualizarSessoes extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            // The refresh icon stays hidden while a fetch runs. On a connection error it is not
            // shown again, which leaves the snackbar action as the way to retry.
            pai.pbMain.setVisibility(View.VISIBLE);
            pai.ivRefresh.setVisibility(View.GONE);
            limpaViewGroup(layRelConfir, 1);
            limpaViewGroup(layRelLugar, 1);
            limpaViewGroup(layRelOcup, 1);
            limpaViewGroup(layRelSess, 1);
            limpaViewGroup(layRelVendi, 1);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Remains null if either date fails the pattern, because ParseException is caught
            // without setting a result.
            JSONObject jso = null;
            try {
                // dd/MM/yyyy -> yyyy-MM-dd
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // Passes the range in yyyy-MM-dd form; IOException and JSONException from the
                    // call are turned into an error object below.
                    jso = pai.ws.getProgramacao(outputFormat.format(sdf.parse(DATAINI)), outputFormat.format(sdf.parse(DATAFIN)));
                } catch (ParseException e) {

                }
            } catch (IOException x) {
                x.printStackTrace();
                // An object carrying only the ___ERROMSG key sends onPostExecute to the retry
                // snackbar instead of the report.
                jso = new JSONObject();
                try {
                    jso.put("___ERROMSG", "Erro de conexão");
                } catch (JSONException y) {
                }
                // Logged to the in-memory ResUtil list, which keeps only the newest 50 entries.
                ResUtil.getInstance().log("sala", "exception", "Erro de conexão:\n" + x.getMessage());
            } catch (JSONException x) {
                x.printStackTrace();
                jso = new JSONObject();
                try {
                    jso.put("___ERROMSG", "Erro de WebService (JSON inválido)");
                } catch (JSONException y) {
                }
                ResUtil.getInstance().log("sala", "exception", "Erro de WebService (JSON inválido):\n" + x.getMessage());
            }
            return jso;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {

            if (!ativo) {
                return;
            }

            try {
                if (result.has("___ERROMSG")) {
                    pai.pbMain.setVisibility(View.GONE);
                    if (snack != null) {
                        snack.dismiss();
                    }
                    // Indefinite, so the message stays until it is replaced or acted on;
                    // RECONECTAR starts a new task with the same dates.
                    snack = Snackbar.make(pai.findViewById(R.id.dynamicContent), result.getString("___ERROMSG"),
                            Snackbar.LENGTH_INDEFINITE);
                    snack.setAction("RECONECTAR", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AtualizarSessoes().execute();
                        }
                    });
                    snack.show();
                    return;
                }
            } catch (JSONException x) {
            }

            // Reached by a service error, a full build and a mid-loop JSON failure alike, so the
            // spinner is cleared and the refresh icon shown in each case.
            pai.pbMain.setVisibility(View.GONE);
            pai.ivRefresh.setVisibility(View.VISIBLE);

            try {
                // A non-empty ERROS array means the service answered with errors; only the first
                // ERRO_DESC is shown and logged, and no rows are built. A response lacking the
                // ReturnOfGet_Cinema_Programacao or ERROS structure lands in the catch below.
                if (result.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("ERROS").length() > 0) {
                    new AlertDialog.Builder(pai)
                            .setTitle("Erro do WebService")
                            .setMessage(result.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false).show();
                    ResUtil.getInstance().log("login", "erro", "Erro do WebService:\n" + result.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC"));
                    return;
                }
            } catch (JSONException x) {
                new AlertDialog.Builder(pai)
                        .setTitle("Erro do WebService")
                        .setMessage("JSON não tem estrutura esperada")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setCancelable(false).show();
                ResUtil.getInstance().log("login", "exception", "Erro de WebService (JSON inválido)\nJSON não tem estrutura esperada.\n" + x.getMessage());
                return;
            }

            try {
                int tempLugar = 0;
                int tempVendi = 0;
                int tempConfir = 0;
                // Truncates to at most two decimals: 37 of 120 gives 30.8333 and prints 30.83,
                // never rounded up; the decimal separator follows the default locale.
                DecimalFormat df = new DecimalFormat("##.##");
                df.setRoundingMode(RoundingMode.DOWN);
                // Set once any session carries CPOE; decides whether the confirmed and occupancy
                // columns get totals.
                boolean pegaOcupacao = false;
                // DATASESSAO is read as an ISO date-time and printed as day/month and time,
                // without the year.
                DateTimeFormatter format = ISODateTimeFormat.dateTimeParser();
                DateTimeFormatter fmt2 = DateTimeFormat.forPattern("dd/MM HH:mm");
                // A JSONException inside the loop jumps to the final catch, leaving the rows built
                // so far on screen with no totals row.
                for (int i = 0; i < result.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("PROGS").length(); i++) {

                    final JSONObject obj = result.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("PROGS").getJSONObject(i);

                    final TextView tvFilme = new TextView(pai);
                    final TextView tvData = new TextView(pai);
                    final TextView tvSala = new TextView(pai);

                    tvFilme.setMaxLines(1);
                    tvData.setMaxLines(1);
                    tvSala.setMaxLines(1);
                    tvFilme.setTextSize(12);
                    tvData.setTextSize(12);
                    tvSala.setTextSize(12);
                    tvFilme.setTextColor(Color.parseColor("#000000"));
                    tvData.setTextColor(Color.parseColor("#000000"));
                    tvSala.setTextColor(Color.parseColor("#000000"));
                    tvFilme.setEllipsize(TextUtils.TruncateAt.END);
                    tvData.setEllipsize(TextUtils.TruncateAt.END);
                    tvSala.setEllipsize(TextUtils.TruncateAt.END);

                    tvFilme.setText(obj.getString("IDFILME_DESC"));
                    tvData.setText(fmt2.print(format.parseDateTime(obj.getString("DATASESSAO"))));
                    tvSala.setText(obj.getString("CODSALA_DESC"));

                    // Session block: three single-line, ellipsized texts with 30px bottom padding.
                    // The numeric columns mirror it with a blank line, the value and another blank
                    // line, so every block has the same height and rows line up across columns.
                    final LinearLayout layFinal = new LinearLayout(pai);
                    layFinal.setOrientation(LinearLayout.VERTICAL);
                    layFinal.addView(tvFilme);
                    layFinal.addView(tvData);
                    layFinal.addView(tvSala);
                    layFinal.setPadding(0, 0, 0, 30);
                    layRelSess.addView(layFinal);

                    final TextView tvAcima = new TextView(pai);
                    tvAcima.setText(" ");
                    tvAcima.setTextSize(12);

                    final TextView tvAbaixo = new TextView(pai);
                    tvAbaixo.setText(" ");
                    tvAbaixo.setTextSize(12);

                    final TextView tvLugar = new TextView(pai);
                    tvLugar.setText(String.valueOf(obj.getInt("CPOC")));
                    tvLugar.setTextSize(12);
                    tvLugar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    final LinearLayout layTotLugar = new LinearLayout(pai);
                    layTotLugar.setOrientation(LinearLayout.VERTICAL);
                    layTotLugar.addView(tvAcima);
                    layTotLugar.addView(tvLugar);
                    layTotLugar.addView(tvAbaixo);
                    layTotLugar.setPadding(0, 0, 0, 30);
                    layRelLugar.addView(layTotLugar);

                    // Running totals over all sessions; tempLugar also feeds the overall occupancy
                    // denominator.
                    tempLugar += obj.getInt("CPOC");

                    final TextView tvAcima2 = new TextView(pai);
                    tvAcima2.setText(" ");
                    tvAcima2.setTextSize(12);

                    final TextView tvAbaixo2 = new TextView(pai);
                    tvAbaixo2.setText(" ");
                    tvAbaixo2.setTextSize(12);

                    final TextView tvVendi = new TextView(pai);
                    tvVendi.setText(String.valueOf(obj.getInt("CPOU")));
                    tvVendi.setTextSize(12);
                    tvVendi.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    final LinearLayout layTotVendi = new LinearLayout(pai);
                    layTotVendi.setOrientation(LinearLayout.VERTICAL);
                    layTotVendi.addView(tvAcima2);
                    layTotVendi.addView(tvVendi);
                    layTotVendi.addView(tvAbaixo2);
                    layTotVendi.setPadding(0, 0, 0, 30);
                    layRelVendi.addView(layTotVendi);

                    tempVendi += obj.getInt("CPOU");

                    // Confirmed and occupancy rows show the entry's CPOE; an entry without it gets
                    // blank rows there, so every column keeps one row per session.
                    if (obj.has("CPOE")) {
                        final TextView tvAcima3 = new TextView(pai);
                        tvAcima3.setText(" ");
                        tvAcima3.setTextSize(12);

                        final TextView tvAbaixo3 = new TextView(pai);
                        tvAbaixo3.setText(" ");
                        tvAbaixo3.setTextSize(12);

                        final TextView tvConfir = new TextView(pai);
                        tvConfir.setText(String.valueOf(obj.getInt("CPOE")));
                        tvConfir.setTextSize(12);
                        tvConfir.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        final LinearLayout layTotConfir = new LinearLayout(pai);
                        layTotConfir.setOrientation(LinearLayout.VERTICAL);
                        layTotConfir.addView(tvAcima3);
                        layTotConfir.addView(tvConfir);
                        layTotConfir.addView(tvAbaixo3);
                        layTotConfir.setPadding(0, 0, 0, 30);
                        layRelConfir.addView(layTotConfir);

                        tempConfir += obj.getInt("CPOE");

                        final TextView tvAcima4 = new TextView(pai);
                        tvAcima4.setText(" ");
                        tvAcima4.setTextSize(12);

                        final TextView tvAbaixo4 = new TextView(pai);
                        tvAbaixo4.setText(" ");
                        tvAbaixo4.setTextSize(12);

                        final TextView tvOcup = new TextView(pai);
                        // Per-session percentage of CPOE over CPOC, computed in float and
                        // truncated by df.
                        tvOcup.setText(String.valueOf(df.format(((float) obj.getInt("CPOE") / (float) obj.getInt("CPOC")) * 100.0)) + "%");
                        tvOcup.setTextSize(12);
                        tvOcup.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        final LinearLayout layTotOcup = new LinearLayout(pai);
                        layTotOcup.setOrientation(LinearLayout.VERTICAL);
                        layTotOcup.addView(tvAcima4);
                        layTotOcup.addView(tvOcup);
                        layTotOcup.addView(tvAbaixo4);
                        layTotOcup.setPadding(0, 0, 0, 30);
                        layRelOcup.addView(layTotOcup);

                        pegaOcupacao = true;
                    } else {
                        // Three blank lines with the same padding fill the slot in both columns,
                        // so later sessions stay aligned.
                        for (LinearLayout coluna : new LinearLayout[] {layRelConfir, layRelOcup}) {
                            final LinearLayout layVazio = new LinearLayout(pai);
                            layVazio.setOrientation(LinearLayout.VERTICAL);
                            for (int linha = 0; linha < 3; linha++) {
                                final TextView tvVazio = new TextView(pai);
                                tvVazio.setText(" ");
                                tvVazio.setTextSize(12);
                                layVazio.addView(tvVazio);
                            }
                            layVazio.setPadding(0, 0, 0, 30);
                            coluna.addView(layVazio);
                        }
                    }
                }

                // Totals go after the last session in each column; with no PROGS entries only this
                // row appears, showing zeros.
                final TextView tvFil = new TextView(pai);
                tvFil.setText("Totais");
                tvFil.setTypeface(null, Typeface.BOLD);
                layRelSess.addView(tvFil);

                final TextView tvTotLugar = new TextView(pai);
                tvTotLugar.setText(String.valueOf(tempLugar));
                tvTotLugar.setTypeface(null, Typeface.BOLD);
                tvTotLugar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                layRelLugar.addView(tvTotLugar);

                final TextView tvTotVendi = new TextView(pai);
                tvTotVendi.setText(String.valueOf(tempVendi));
                tvTotVendi.setTypeface(null, Typeface.BOLD);
                tvTotVendi.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                layRelVendi.addView(tvTotVendi);

                // Only when some session had CPOE. The overall percentage divides the CPOE sum by
                // the CPOC sum of every session, including those without CPOE: CPOE 30 of 100 plus
                // a 50-seat session without CPOE gives 30/150, shown as 20%.
                if (pegaOcupacao) {
                    final TextView tvTotConfir = new TextView(pai);
                    tvTotConfir.setText(String.valueOf(tempConfir));
                    tvTotConfir.setTypeface(null, Typeface.BOLD);
                    tvTotConfir.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    layRelConfir.addView(tvTotConfir);

                    final TextView tvTotOcup = new TextView(pai);
                    tvTotOcup.setText(String.valueOf(df.format(((float) tempConfir / (float) tempLugar) * 100.0)) + "%");
                    tvTotOcup.setTypeface(null, Typeface.BOLD);
                    tvTotOcup.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    layRelOcup.addView(tvTotOcup);
                }
            } catch (JSONException x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Forwards to the listener stored in onAttach(Context); does nothing after onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        // The host must implement OnFragmentInteractionListener, or attaching fails with a
        // RuntimeException.
        ativo = true;
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // Also sets ativo here, covering platform versions that call only this overload.
        ativo = true;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared before the task's result can arrive, so onPostExecute returns early; the
        // listener is dropped with it.
        ativo = false;
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
