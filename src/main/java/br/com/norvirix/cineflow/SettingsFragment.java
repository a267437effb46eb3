/*
 * Shows a settings screen with four stored preferences: the web service link, the notification
 * types, the interval between readings and how long before a session entry opens. Each can be
 * edited through a dialog. onCreateView inflates the layout, adjusts the header widgets shared
 * with the host MainActivity and fills each row's value text from ResUtil preferences. It then
 * attaches one click listener per row. Each listener opens an AlertDialog; on confirm it validates
 * the input, writes it back through ResUtil and rewrites that row's value text, so the screen
 * matches storage without being rebuilt. Editing the link first requires a numeric password.
 */
package br.com.norvirix.cineflow;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SettingsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment {
    /**
     * Bundle keys used by newInstance to store the two optional string arguments and by onCreate
     * to read them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments in onCreate when they exist; otherwise stays null.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached; onButtonPressed checks for null before using it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Host activity, cast in onCreateView; it serves as the Context for every dialog, EditText and
     * most toasts, and its header widgets are changed directly. The cast fails if the host is any
     * other activity.
     */
    private MainActivity pai;
    /**
     * Row containers from the layout; each row's value TextView is reached as child 1 of child 1,
     * and the click handlers use these fields to refresh that text after saving.
     */
    private LinearLayout confLink;
    private LinearLayout confAlertas;
    private LinearLayout confTempoLeitura;
    private LinearLayout confAberturaSessao;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        // Arguments go into a Bundle rather than fields so the framework can restore them when it
        // recreates the fragment.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        pai = (MainActivity)getActivity();
        // Hides the host's progress bar and refresh icon and shows this screen's title, since
        // those header views are shared across screens.
        pai.pbMain.setVisibility(View.GONE);
        pai.tvNomeTela.setText("Configurações");
        pai.tvNomeTela.setVisibility(View.VISIBLE);
        pai.ivRefresh.setVisibility(View.GONE);

        confLink = (LinearLayout)v.findViewById(R.id.confLink);
        confAlertas = (LinearLayout)v.findViewById(R.id.confAlertas);
        confTempoLeitura = (LinearLayout)v.findViewById(R.id.confTempoLeitura);
        confAberturaSessao = (LinearLayout)v.findViewById(R.id.confAberturaSess);

        // Relies on a fixed layout shape in which the second child of each row is a LinearLayout
        // whose second child is the value TextView; reordering the layout breaks these casts and
        // every refresh in the handlers below.
        TextView itemConf = (TextView)((LinearLayout)confLink.getChildAt(1)).getChildAt(1);
        // Shown defaults when nothing is stored: "Indefinido" for the link, "1000" ms for the
        // reading interval and "15" minutes for session opening.
        itemConf.setText(ResUtil.getInstance().getPref("wslink", "Indefinido"));
        itemConf = (TextView)((LinearLayout)confAlertas.getChildAt(1)).getChildAt(1);
        itemConf.setText(ResUtil.getInstance().getMultiPrefConcat("tpNotificacoes"));
        itemConf = (TextView)((LinearLayout)confTempoLeitura.getChildAt(1)).getChildAt(1);
        itemConf.setText(ResUtil.getInstance().getPref("tempoleitura","1000")+" (ms)");
        itemConf = (TextView)((LinearLayout)confAberturaSessao.getChildAt(1)).getChildAt(1);
        itemConf.setText(ResUtil.getInstance().getPref("tempoabertura","15")+" min. antes da sessão");

        confLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Numeric-only field with masked characters, used as the password prompt before
                // the link can be edited.
                final EditText txtPwd = new EditText(pai);
                txtPwd.setInputType(InputType.TYPE_CLASS_NUMBER);
                txtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                txtPwd.setMaxLines(1);
                txtPwd.setHint("Senha");
                txtPwd.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                new AlertDialog.Builder(pai)
                        .setTitle("Senha de configuração")
                        .setView(txtPwd)
                        .setPositiveButton("Editar Link", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Valida senha de configuração
                                SimpleDateFormat formatMes = new SimpleDateFormat("MM");
                                SimpleDateFormat formatDia = new SimpleDateFormat("dd");
                                Date now = Calendar.getInstance().getTime();
                                // The fallback password is built from the current month and day of
                                // the month: the decimal text of (month + day + 1) followed
                                // directly by the decimal text of (month × day + 1). It therefore
                                // changes every day.
                                String senhaPadrao = String.valueOf(Integer.valueOf(formatMes.format(now))+
                                           Integer.valueOf(formatDia.format(now)) + 1)+
                                           String.valueOf(Integer.valueOf(formatMes.format(now)) *
                                           Integer.valueOf(formatDia.format(now)) + 1);
                                // A stored "masterpwd" preference, when present, replaces the
                                // date-derived fallback; otherwise the typed text must match the
                                // fallback exactly.
                                if (txtPwd.getText().toString().equals(ResUtil.getInstance().getPref("masterpwd", senhaPadrao))) {
                                    // Prefilled with the current link so the user edits the
                                    // existing value rather than retyping it.
                                    final EditText txtUrl = new EditText(pai);
                                    txtUrl.setHint("URL");
                                    txtUrl.setText(ResUtil.getInstance().getPref("wslink", ""));
                                    txtUrl.setMaxLines(1);
                                    txtUrl.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    txtUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

                                    new AlertDialog.Builder(pai)
                                            .setTitle("Configuração de Link")
                                            .setMessage("Insira o endereço completo do WebService")
                                            .setView(txtUrl)
                                            .setPositiveButton("Testar e Gravar", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    String link = txtUrl.getText().toString();
                                                    //Não salva pois URL é vazia
                                                    if (link.length() == 0) return;
                                                    // The length check above guarantees charAt(length -
                                                    // 1) has a character to read.
                                                    if (link.charAt(link.length() - 1) != '/') link += "/";
                                                    if (!link.startsWith("http")) link = "http://" + link;
                                                    ResUtil.getInstance().writePref("wslink", link);
                                                    // Refreshes the row text with the normalised link
                                                    // that was just stored, not the raw input.
                                                    TextView itemConf = (TextView) ((LinearLayout)confLink.getChildAt(1)).getChildAt(1);
                                                    itemConf.setText(link);
                                                }
                                            })
                                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    //Não faz nada
                                                }
                                            }).show();
                                }
                                else
                                {
                                    // This toast uses ResUtil's context, unlike the other toasts,
                                    // which use the activity.
                                    Toast.makeText(ResUtil.getInstance().mContext,"Senha inválida", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Não faz nada
                            }
                        }).show();
            }
        });

        confAlertas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: the index in this array is also the index into the checked-state
                // array and the "which" value passed to the multi-choice listener.
                final CharSequence[] items = {
                        "Som",
                        "Vibração"
                };

                final ArrayList mSelectedItems = new ArrayList();
                final ArrayList selectedItemsNames = new ArrayList();

                // Working copy of the stored notification types. It is changed only in memory
                // while the dialog is open, so Cancel leaves storage unchanged.
                selectedItemsNames.addAll(ResUtil.getInstance().getMultiPref("tpNotificacoes"));

                // Length 2 matches the two entries in items; adding an option means changing both.
                boolean[] cheks = new boolean[2];

                for (int i = 0;i < cheks.length;i++)
                {
                    // Pre-checks each option whose label is already stored. The labels are String
                    // literals, so contains compares them by text against the stored strings.
                    if (selectedItemsNames.contains(items[i]))
                        cheks[i] = true;
                    else
                        cheks[i] = false;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(pai);
                builder.setTitle("Selecione os tipos de notificação de leitura")
                        .setMultiChoiceItems(items, cheks,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which, boolean isChecked) {
                                        // Checking appends the label and unchecking removes one
                                        // occurrence. Since the initial checks mirror the list,
                                        // toggling does not normally leave duplicates.
                                        if (isChecked) {
                                            // If the user checked the item, add it to the selected items
                                            selectedItemsNames.add(items[which]);
                                        } else if (selectedItemsNames.contains(items[which])) {
                                            // Else, if the item is already in the array, remove it
                                            selectedItemsNames.remove(selectedItemsNames.indexOf(items[which]));
                                        }
                                    }
                                })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Copying into a HashSet removes any duplicates before saving. The
                                // row is then refreshed from storage so it shows the stored,
                                // concatenated form.
                                ResUtil.getInstance().writeMultiPref("tpNotificacoes", new HashSet<String>(selectedItemsNames));
                                TextView itemConf = (TextView) ((LinearLayout)confAlertas.getChildAt(1)).getChildAt(1);
                                itemConf.setText(ResUtil.getInstance().getMultiPrefConcat("tpNotificacoes"));
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //Não faz nada
                            }
                        });
                builder.create().show();
            }
        });
        confTempoLeitura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefilled with the stored interval, or left empty if none is stored, in which
                // case the hint shows.
                final EditText txtTempo = new EditText(pai);
                txtTempo.setHint("Tempo (ms)");
                txtTempo.setInputType(InputType.TYPE_CLASS_NUMBER);
                txtTempo.setText(ResUtil.getInstance().getPref("tempoleitura", ""));
                txtTempo.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                new AlertDialog.Builder(pai)
                        .setTitle("Intervalo entre leituras (ms)")
                        .setMessage("Insira o tempo mínimo de espera entre uma leitura e outra em milissegundos")
                        .setView(txtTempo)
                        .setPositiveButton("Gravar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Saves only text that parses as an int from 0 to 10000. Empty
                                // input closes silently. Text that is out of range or does not
                                // parse shows a toast and nothing is saved.
                                String texto = txtTempo.getText().toString();
                                //Não salva pois o tempo é vazio
                                if (texto.length() == 0) return;

                                //Valida número introduzido pelo usuário
                                try
                                {
                                    // For example, "20000" parses and fails the upper bound.
                                    // "99999999999" exceeds the int range, throws
                                    // NumberFormatException and gets the same over-limit message.
                                    if (Integer.parseInt(texto) < 0)
                                    {
                                        Toast.makeText(pai,"Tempo não pode ser negativo",Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (Integer.parseInt(texto) > 10000)
                                    {
                                        Toast.makeText(pai,"Tempo não pode passar de 10.000 ms",Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                                catch (NumberFormatException ex)
                                {
                                    Toast.makeText(pai,"Tempo não pode passar de 10.000 ms",Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Stores the text as typed, not the parsed number, so "0500" is
                                // saved and shown as "0500".
                                ResUtil.getInstance().writePref("tempoleitura", texto);
                                TextView itemConf = (TextView) ((LinearLayout)confTempoLeitura.getChildAt(1)).getChildAt(1);
                                itemConf.setText(texto+" (ms)");
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Não faz nada
                            }
                        }).show();
            }
        });
        confAberturaSessao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the reading interval, but in minutes with a stored default of "15"
                // prefilled and an allowed range of 0 to 1440.
                final EditText txtTempo = new EditText(pai);
                txtTempo.setHint("Tempo (minutos)");
                txtTempo.setInputType(InputType.TYPE_CLASS_NUMBER);
                txtTempo.setText(ResUtil.getInstance().getPref("tempoabertura", "15"));
                txtTempo.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                new AlertDialog.Builder(pai)
                        .setTitle("Tempo para permissão de entrada")
                        .setMessage("Insira o tempo (em minutos) em que será permitido entrada antes de uma sessão começar.")
                        .setView(txtTempo)
                        .setPositiveButton("Gravar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Empty input closes the dialog without saving and leaves the
                                // stored value unchanged.
                                String texto = txtTempo.getText().toString();
                                //Não salva pois o tempo é vazio
                                if (texto.length() == 0) return;

                                //Valida número introduzido pelo usuário
                                try
                                {
                                    if (Integer.parseInt(texto) < 0)
                                    {
                                        Toast.makeText(pai,"Tempo não pode ser negativo",Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // 1440 is the number of minutes in one day. Values above it,
                                    // and values too large to parse as an int (caught below), show
                                    // the same long toast.
                                    if (Integer.parseInt(texto) > 1440)
                                    {
                                        Toast.makeText(pai,"Tempo não pode ser maior que 1440 minutos (um dia)",Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                catch (NumberFormatException ex)
                                {
                                    Toast.makeText(pai,"Tempo não pode ser maior que 1440 minutos (um dia)",Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // Stored as the raw text, like the reading interval; the row label
                                // then appends the "min. antes da sessão" suffix.
                                ResUtil.getInstance().writePref("tempoabertura", texto);
                                TextView itemConf = (TextView) ((LinearLayout)confAberturaSessao.getChildAt(1)).getChildAt(1);
                                itemConf.setText(texto+" min. antes da sessão");
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Não faz nada
                            }
                        }).show();
            }
        });
        return v;
    }

    /**
     * Forwards a Uri to the host only while attached; before onAttach or after onDetach the call
     * is silently dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the fragment is attached to a context that does not implement the
        // callback interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the detached activity is not called back or held by this
        // fragment.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callback the host activity implements to receive a Uri from this fragment through
         * onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
