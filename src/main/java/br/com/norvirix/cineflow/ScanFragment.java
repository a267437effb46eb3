/*
 * Runs a ticket-checking screen. An id comes from the camera's continuous decoder, from a typed
 * CPF or sale code, or from a row picked in a ticket list, and the Scan task sends it with the
 * entry/exit direction and the currently open sessions to the host activity's web service. The
 * reply drives border colors, messages, a ticket list or a chain of question dialogs. Fields such
 * as idticket, tipoTicket, lCpf, lNetID, lDireto and trocarFluxo carry one request's context from
 * its trigger to Scan.onPostExecute. Three Handlers, rearmed together by resetPwrSave, time the
 * neutral-border reset, the camera pause and the wake-lock release.
 */
package br.com.norvirix.cineflow;

import static android.util.TypedValue.COMPLEX_UNIT_DIP;
import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.victor.loading.rotate.RotateLoading;

import java.io.FileDescriptor;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Direction sent with every validation, either "E" or "S". The cbEntrada listener toggles it,
     * and mostraIngressos shows "E" as Entrada and any other value as Saída.
     */
    private String fluxo = "E";

    private TextView tvLblScan1;
    private TextView tvLblScan2;
    private LinearLayout holderIngressos;
    private TextView btnNET;
    private LottieAnimationView animBirthday;
    private LottieAnimationView animConfetti;
    private Button btSairVeil;
    private TextView tvMensa;
    private ImageView ivCloseMensa;
    private RelativeLayout veilIngresso;
    private View bottom;
    private TextView loadingText;
    private RelativeLayout powerSaveWarn;
    private ViewfinderView viewFinder;

    private TextView tvFluxo;
    private ImageView ivRefreshScan;
    private ProgressBar pbScan;

    /**
     * Set by the manual-entry dialogs before they start Scan. onPostExecute checks lCpf on the
     * validated branch (reply VERSAO must be at least 2) and lNetID on the rejected branch (VERSAO
     * at least 3). limparDados resets both.
     */
    private boolean lNetID, lCpf;

    /**
     * ivIngrCheck, pbIngresso and _tvIngrStatus point at the widgets of the ticket row whose
     * confirm button was pressed. onPostExecute updates them, and limparDados nulls them so a
     * later camera or manual read never touches a stale row.
     */
    ImageView ivIngrCheck;
    ProgressBar pbIngresso;
    private TextView _tvIngrStatus;
    Vibrator vib;

    /**
     * A single gate shared by every confirm button in the ticket list. It is false from a press
     * until Scan.onPostExecute starts, so a double tap launches only one Scan.
     */
    boolean btnConfirmarPermitirClick = true;
    /**
     * trocarFluxo false (set on the confirm-button path) stops a successful exit validation from
     * flipping back to entry. passou records that some row was confirmed in the current list.
     * tirarTvMensa false (message id 24) keeps tvMensa visible when borders return to neutral.
     */
    boolean trocarFluxo = true, passou = false, tirarTvMensa = true;

    /**
     * True for as long as a Scan task is running. resetPwrSave returns early while it is set, so
     * the power-save timers are not rearmed in the middle of a request.
     */
    public boolean lendo = false;

    /**
     * Host activity. onCreateView assigns it from getActivity the first time it finds it null;
     * most methods here dereference it without a null check.
     */
    public MainActivity pai;

    /**
     * The four border views that setCorBordas recolors as a group; filled in onCreateView.
     */
    private Set<View> bordas;

    private String idticket;
    /**
     * Set in onCreate from the FEATURE_CAMERA check; every BarcodeView call in this class is
     * guarded by it.
     */
    private boolean temCamera;

    public BarcodeView barcodeView;
    private CheckBox cbEntrada, cbSaida;
    /**
     * Time of the last barcode that passed the throttle in callback. It is updated before the
     * session check, so rejected reads also start a new quiet interval.
     */
    private long lastTime;
    private OnFragmentInteractionListener mListener;
    /**
     * True between onCreateView/onResume and onPause. The neutral-border handler, the dialog OK
     * buttons and the Scan/AtualizarSessoes results check it, so nothing is redrawn or rearmed
     * after the screen is paused.
     */
    private boolean ativo = true;

    /**
     * Used only for message id 23. It is both the delay before the borders turn neutral and an
     * extra gap added to the read throttle. The extra gap stays in tempoEsperaExtraCallback until
     * setCorBordas("neutro") zeroes it.
     */
    private int tempoEsperaAniversario = 9000;
    private int tempoEsperaExtraCallback = 0;

    /**
     * lDireto is true only on the ticket-list confirm path. tipoTicket is the label passed to
     * validaTicket: "CODBARRA" for camera and list reads, "CPF" or "NT_CODBAR" for manual entry,
     * and "" after limparDados.
     */
    private boolean lDireto = false;
    private String tipoTicket = "";

    private final int EVENT_BORDAS_NEUTRAS = 1;
    /**
     * Returns the borders to neutral when the message fires, but only while the screen is active.
     * Scan.onPostExecute schedules it after tempoEspera milliseconds.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (ativo) {
                setCorBordas("neutro");
            }
        };
    };

    private final int EVENT_POWR = 2;
    /**
     * Fires 30 s after the last resetPwrSave. It pauses the camera and shows powerSaveWarn; a
     * later resetPwrSave hides the warning and resumes decoding.
     */
    private Handler handlerPowerSave = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pauseScan();
            powerSaveWarn.setVisibility(View.VISIBLE);
        }
    };

    private final int EVENT_RELEASEWKLCK = 3;
    /**
     * Fires 60 s after the last resetPwrSave, 30 s after the camera pause. isHeld is checked first
     * because releasing a lock that is not held throws.
     */
    private Handler handlerReleaseWckLck = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (pai.wakeLock.isHeld()) {
                pai.wakeLock.release();
            }
        }
    };

    private BeepManager beepManager;
    /**
     * Last state name passed to setCorBordas. refreshSessoes reapplies it so freshly built session
     * rows get the matching text color.
     */
    private String lastCorBordas = "neutro";
    /**
     * Confirm button of the row being validated. It stays hidden while its Scan runs; the
     * fraud-dialog outcomes that block or deny show it again and clear this field.
     */
    Button btnConfirmar = null;

    /**
     * Plays a raw resource once through a new MediaPlayer that releases itself when playback
     * completes. The resource descriptor is closed once the data source is set. On IOException the
     * player is released at once and nothing plays.
     */
    private void tocarWav(int waveResourceID) {
        AssetFileDescriptor afd = pai.getResources().openRawResourceFd(waveResourceID);
        FileDescriptor fd = afd.getFileDescriptor();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(fd, afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.setLooping(false);
            mp.prepare();
            mp.start();
        } catch (IOException e) {
            // passou...
            mp.release();
        }
    }

    /**
     * Entry point of the question chain shown when the reply carries message id 9. The flag is set
     * before parsing so camera reads are ignored while the dialogs are open. RET_PERGUNTAS is a
     * semicolon-separated list of question codes, asked starting at index 0.
     */
    public void fluxoPossibilidadeFraude(String s) {
        try {
            noFluxoPossibilidadeFraude = true;
            jsonFraude = new JSONObject(s);
            perguntas = jsonFraude.optString("RET_PERGUNTAS", "").split(";");
            fluxoPossibilidadeFraude_mostrarPergunta(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the outcome of getAutorizacaoGerente: ok is true only after the server answers
     * ERRO_COD 200, and usuario is the uppercased login, or "" on failure.
     */
    private interface CallbackAutorizacaoGerente {
        void run(boolean ok, String usuario);
    }
    /**
     * Receives the typed credentials. Both are "" when the dialog is dismissed without OK.
     */
    private interface CallbackUsuSenha {
        void run(String usuario, String senha);
    }
    /**
     * A null or empty message runs the callback at once without any dialog, so callers can pass an
     * optional server text straight through. Otherwise a non-cancelable dialog runs the callback
     * only from its OK button.
     */
    private void showAlert(String msg, Runnable callback) {
        if (msg == null) {
            callback.run();
            return;
        }
        if (msg.length() == 0) {
            callback.run();
            return;
        }
        // Title and message are stacked in one layout and passed as the custom title, so the
        // dialog has no separate message area.
        TextView tvTitulo = new TextView(pai);
        tvTitulo.setText("Atenção");
        tvTitulo.setTextSize(COMPLEX_UNIT_SP, 20);
        tvTitulo.setTextColor(Color.parseColor("#E53935"));
        tvTitulo.setTypeface(null, Typeface.BOLD);

        TextView tvMensagem= new TextView(pai);
        tvMensagem.setText(msg);
        tvMensagem.setTextSize(COMPLEX_UNIT_DIP, 20);
        tvMensagem.setTextColor(Color.BLACK);
        tvMensagem.setPadding(0, convertDpToPx(10), 0, 0);

        LinearLayout layoutAlert = new LinearLayout(pai);
        layoutAlert.setOrientation(LinearLayout.VERTICAL);
        layoutAlert.setPadding(convertDpToPx(20), convertDpToPx(20), convertDpToPx(20), convertDpToPx(20));
        layoutAlert.addView(tvTitulo);
        layoutAlert.addView(tvMensagem);

        AlertDialog alert = new AlertDialog.Builder(pai)
                .setCustomTitle(layoutAlert)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }
    /**
     * Credential prompt built in code: the user field is uppercased by an AllCaps filter and again
     * on read, and the password field is masked. The callback runs exactly once, from OK or from
     * dismissal.
     */
    private void showAlertUsuSenha(String tituloAlerta, String msgAlerta, CallbackUsuSenha callback) {
        TextView tvTitulo = new TextView(pai);
        tvTitulo.setText(tituloAlerta);
        tvTitulo.setTextSize(COMPLEX_UNIT_SP, 20);
        tvTitulo.setTextColor(Color.parseColor("#E53935"));
        tvTitulo.setTypeface(null, Typeface.BOLD);

        TextView tvMensagem= new TextView(pai);
        tvMensagem.setText(msgAlerta);
        tvMensagem.setTextSize(COMPLEX_UNIT_DIP, 20);
        tvMensagem.setTextColor(Color.BLACK);
        tvMensagem.setPadding(0, convertDpToPx(10), 0, 0);

        // One LayoutParams object is shared by both fields. The side margins are raw pixels, while
        // the top margin goes through convertDpToPx.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, convertDpToPx(20), 10, 0);

        EditText editUsuario = new EditText(pai);
        editUsuario.setHint("Usuário");
        editUsuario.setHintTextColor(Color.parseColor("#bbbbbb"));
        editUsuario.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        editUsuario.setLayoutParams(lp);

        EditText editSenha = new EditText(pai);
        editSenha.setHint("Senha");
        editSenha.setHintTextColor(Color.parseColor("#bbbbbb"));
        editSenha.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editSenha.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editSenha.setEllipsize(TextUtils.TruncateAt.START);
        editSenha.setLayoutParams(lp);

        LinearLayout layoutAlert = new LinearLayout(pai);
        layoutAlert.setOrientation(LinearLayout.VERTICAL);
        layoutAlert.setPadding(convertDpToPx(20), convertDpToPx(20), convertDpToPx(20), convertDpToPx(20));
        layoutAlert.addView(tvTitulo);
        layoutAlert.addView(tvMensagem);
        layoutAlert.addView(editUsuario);
        layoutAlert.addView(editSenha);

        // One-element array so the anonymous listeners can change it. OK sets it before the dialog
        // dismisses, so the dismiss listener skips its ("","") call after a confirmed entry.
        final boolean[] confirmado = { false };

        AlertDialog alert = new AlertDialog.Builder(pai)
                .setView(layoutAlert)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmado[0] = true;
                        if (callback != null) {
                            callback.run(editUsuario.getText().toString().toUpperCase(), editSenha.getText().toString());
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // fechar sem usar o OK conta como cancelamento
                        if (callback != null && !confirmado[0]) {
                            callback.run("", "");
                        }
                    }
                })
                .show();
    }
    /**
     * Multiplies by the display density and truncates. For example, 20 dp at density 2.75 gives 55
     * px, and 10 dp at 1.5 gives 15 px.
     */
    public int convertDpToPx(float dp) {
        return (int) (dp * pai.getResources().getDisplayMetrics().density);
    }

    /**
     * Hex MD5 of the string's bytes in the platform default charset. BigInteger drops leading zero
     * nibbles, so %32s left-pads with spaces, which are then turned into zeros. A digest whose hex
     * starts with "0a" would otherwise come out 31 characters long.
     */
    public static String MD5_Hash(String s) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        m.update(s.getBytes());
        String hash = new BigInteger(1, m.digest()).toString(16);

        return String.format("%32s", hash).replace(" ", "0");
    }
    /**
     * Empty user or password fails at once, without a network call. Otherwise the credentials go
     * to validaTicket on a background thread, with type "AUT_GERENTE" and the password sent as its
     * MD5. Every outcome is delivered on the UI thread: success with the user name, a server
     * refusal after showing its ERRO_DESC, and I/O or JSON errors silently as false.
     */
    private void getAutorizacaoGerente(CallbackAutorizacaoGerente callback) {
        showAlertUsuSenha("Autorização de gerente", "Entre com as credenciais de gerente para permitir a passagem no fluxo",
                new CallbackUsuSenha() {
                    @Override
                    public void run(String usuario, String senha) {
                        if (usuario.length() == 0 || senha.length() == 0) {
                            callback.run(false, "");
                            return;
                        }
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject retval = pai.ws.validaTicket(pai.usuario, "x", "x",
                                            "Usuario=" + usuario + ";SenhaMD5=" + MD5_Hash(senha), false, "AUT_GERENTE", "");
                                    // Reads the first ERROS entry for both code and text. An empty
                                    // or missing array throws JSONException, which lands in the
                                    // catch below as a failure.
                                    int errocod = retval.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONArray("ERROS").getJSONObject(0).getInt("ERRO_COD");
                                    String fMsgErr = retval.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC");

                                    // 200 is the only code treated as authorization. Any other
                                    // code shows "Operação não permitida" with the server text
                                    // before the callback reports false.
                                    if (errocod == 200) {
                                        pai.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.run(true, usuario);
                                            }
                                        });
                                    } else {
                                        pai.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showAlert("Operação não permitida: " + fMsgErr, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        callback.run(false, "");
                                                    }
                                                });
                                            }
                                        });
                                    }
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                    pai.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.run(false, "");
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
    }
    /**
     * Shows question perguntas[idxpergunta]. Its answer keys come from "<code>_BTNS" split on ';',
     * each item label from "<answer>_MSG" ("??" if missing), and the prompt from "<code>_MSG". For
     * example, RET_PERGUNTAS "Q1;Q2" with Q1_BTNS "A;B" shows a two-item list labeled by A_MSG and
     * B_MSG.
     */
    private void fluxoPossibilidadeFraude_mostrarPergunta(int idxpergunta) {
        final String codPergunta = perguntas[idxpergunta];
        final String[] btns = jsonFraude.optString(codPergunta + "_BTNS", "").split(";");

        ArrayList<String> options = new ArrayList<String>();
        for (String s: btns) {
            options.add(jsonFraude.optString(s + "_MSG", "??"));
        }

        TextView tvTitulo = new TextView(pai);
        tvTitulo.setText("Atenção");
        tvTitulo.setTextSize(COMPLEX_UNIT_SP, 20);
        tvTitulo.setTextColor(Color.parseColor("#E53935"));
        tvTitulo.setTypeface(null, Typeface.BOLD);

        TextView tvMensagem= new TextView(pai);
        tvMensagem.setText(jsonFraude.optString(codPergunta + "_MSG", "???"));
        tvMensagem.setTextSize(COMPLEX_UNIT_DIP, 20);
        tvMensagem.setTextColor(Color.BLACK);
        tvMensagem.setPadding(0, convertDpToPx(10), 0, 0);

        LinearLayout layoutAlert = new LinearLayout(pai);
        layoutAlert.setOrientation(LinearLayout.VERTICAL);
        layoutAlert.setPadding(convertDpToPx(20), convertDpToPx(20), convertDpToPx(20), convertDpToPx(20));
        layoutAlert.addView(tvTitulo);
        layoutAlert.addView(tvMensagem);

        // Non-cancelable, so the chain can only go on through a list item.
        AlertDialog escolha = new AlertDialog.Builder(pai, R.style.AppCompatAlertDialogStyle)
                .setCustomTitle(layoutAlert)
                .setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alert, int which) {
                        // The chosen answer is logged to the server as REG_HIST_FRAUDE, together
                        // with ENV_IDMOV, the question code, the answer key and the operator. The
                        // log runs on a background thread and the dialog flow does not wait for
                        // it; its errors are only printed.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    pai.ws.validaTicket(pai.usuario, "x", "x", "IDMOV=" + jsonFraude.optString("ENV_IDMOV", "") +
                                            ";CodPergunta=" + codPergunta + ";CodResposta=" + btns[which] + ";Operador=" + pai.usuario +
                                            ";Origem=CineFlow", false, "REG_HIST_FRAUDE", "");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // The chosen answer's "<answer>_ACAO" value picks the next step, compared
                        // case-insensitively. A value matching none of the four branches does
                        // nothing further.
                        String acao = jsonFraude.optString(btns[which] + "_ACAO");

                        // BLOQUEAR: show the optional "<answer>_ACAO_MSG", then undo the row state
                        // and run limparDados. Scan.onPostExecute skipped that cleanup on this
                        // path so the request could be repeated.
                        if (acao.equalsIgnoreCase("BLOQUEAR")) {
                            showAlert(jsonFraude.optString(btns[which] + "_ACAO_MSG", ""), new Runnable() {
                                @Override
                                public void run() {
                                    noFluxoPossibilidadeFraude = false;
                                    if (pbIngresso != null) {
                                        pbIngresso.setVisibility(View.GONE);
                                        pbIngresso = null;
                                    }
                                    if (btnConfirmar != null) {
                                        btnConfirmar.setVisibility(View.VISIBLE);
                                        btnConfirmarPermitirClick = true;
                                        btnConfirmar = null;
                                    }
                                    limparDados();
                                }
                            });
                        } else if (acao.equalsIgnoreCase("PROXPERGUNTA")) {
                            // PROXPERGUNTA moves to the next code in perguntas, in the order given
                            // by RET_PERGUNTAS.
                            fluxoPossibilidadeFraude_mostrarPergunta(idxpergunta + 1);
                        } else if (acao.equalsIgnoreCase("LIBGERENTE")) {
                            // LIBGERENTE asks for manager credentials. Whatever the result, it
                            // logs a second REG_HIST_FRAUDE entry under question AUT_GERENTE, with
                            // the manager's login as operator.
                            getAutorizacaoGerente(new CallbackAutorizacaoGerente() {
                                @Override
                                public void run(final boolean autorizado, String gerente) {
                                    // aqui faz o log

                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                pai.ws.validaTicket(pai.usuario, "x", "x","IDMOV=" + jsonFraude.optString("ENV_IDMOV", "") +
                                                        ";CodPergunta=AUT_GERENTE;CodResposta=" + (autorizado ? "AUTGER_AUTORIZADO" : "AUTGER_FALHA") + ";Operador=" +
                                                        gerente + ";Origem=CineFlow", false, "REG_HIST_FRAUDE", "");
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    // Once the manager is authorized, the same Scan is repeated:
                                    // idticket, fluxo, tipoTicket and the row fields are still set
                                    // because limparDados was skipped. Otherwise the block cleanup
                                    // runs with no message.
                                    if (autorizado) {
                                        showAlert(jsonFraude.optString(btns[which] + "_ACAO_MSG", ""), new Runnable() {
                                            @Override
                                            public void run() {
                                                noFluxoPossibilidadeFraude = false;
                                                new Scan().execute();
                                            }
                                        });
                                    } else {
                                        noFluxoPossibilidadeFraude = false;
                                        if (pbIngresso != null) {
                                            pbIngresso.setVisibility(View.GONE);
                                            pbIngresso = null;
                                        }
                                        if (btnConfirmar != null) {
                                            btnConfirmar.setVisibility(View.VISIBLE);
                                            btnConfirmarPermitirClick = true;
                                            btnConfirmar = null;
                                        }
                                        limparDados();
                                    }

                                }
                            });
                        } else if (acao.equalsIgnoreCase("LIBERAR")) {
                            // LIBERAR shows the optional message and then repeats the validation
                            // with the kept request data, as on manager approval.
                            showAlert(jsonFraude.optString(btns[which] + "_ACAO_MSG", ""), new Runnable() {
                                @Override
                                public void run() {
                                    noFluxoPossibilidadeFraude = false;
                                    new Scan().execute();
                                }
                            });
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Replaces the camera view with a new BarcodeView inserted at index 0, so it stays behind the
     * border and overlay views added after it. Continuous decoding is then reattached with the
     * same callback.
     */
    public void resetBarcodeView() {
        if (!temCamera) {
            return;
        }
        rootView.removeView(barcodeView);
        barcodeView = new BarcodeView(pai);
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        barcodeView.setLayoutParams(lp);
        rootView.addView(barcodeView, 0);

        barcodeView.decodeContinuous(callback);
    }
    /**
     * Does nothing without a camera or when scanOn is already false. The pause itself runs through
     * runOnUiThread, which runs at once when already on the UI thread. The calling thread then
     * sleeps 500 ms, so a call from the UI thread, such as Scan.onPreExecute or onPause, blocks it
     * for that time.
     */
    private void pauseScan() {
        if (!temCamera) {
            return;
        }
        if (scanOn) {
            pai.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Calendar cal = Calendar.getInstance();
                    Date date = cal.getTime();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                    //get current time
                    String time = df.format(date);

                    System.out.println("PAUSESCAN: " + time);
                    scanOn = false;
                    barcodeView.pause();
                }
            });
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Mirror of pauseScan: resumes decoding only when scanOn is false, on the UI thread, followed
     * by the same 500 ms sleep on the calling thread.
     */
    private void resumeScan() {
        if (!temCamera) {
            return;
        }
        if (!scanOn) {
            pai.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Calendar cal = Calendar.getInstance();
                    Date date = cal.getTime();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
                    //get current time
                    String time = df.format(date);

                    System.out.println("RESUMESCAN: " + time);
                    scanOn = true;
                    barcodeView.resume();
                }
            });
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Whether the camera view was last resumed. It is flipped inside the posted runnables and read
     * by pauseScan and resumeScan to skip redundant calls.
     */
    private boolean scanOn = false;
    /**
     * Exposes resetPwrSave as a click listener so a tap can wake the scanner from the power-save
     * pause.
     */
    public OnClickListener resetPwrSaveListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            resetPwrSave();
        }
    };
    /**
     * Restarts the idle cycle. It is skipped while a Scan runs, after onPause, or before pai is
     * set. It cancels both pending timers, holds the wake lock, resumes the camera and hides the
     * warning, then schedules the camera pause at 30 s and the wake-lock release at 60 s.
     */
    public void resetPwrSave() {
        if (lendo) {
            return;
        }
        if (!ativo) {
            return;
        }
        if (pai == null) {
            return;
        }

        handlerPowerSave.removeMessages(EVENT_POWR);
        handlerReleaseWckLck.removeMessages(EVENT_RELEASEWKLCK);
        if (!pai.wakeLock.isHeld()) {
            pai.wakeLock.acquire();
        }
        if (barcodeView != null) {
            resumeScan();
        }
        if (powerSaveWarn != null) {
            powerSaveWarn.setVisibility(View.GONE);
        }
        Message msg = handlerPowerSave.obtainMessage(EVENT_POWR);
        handlerPowerSave.sendMessageDelayed(msg, 30000);
        Message msg2 = handlerReleaseWckLck.obtainMessage(EVENT_RELEASEWKLCK);
        handlerReleaseWckLck.sendMessageDelayed(msg2, 60000);
    }

    /**
     * Walks the iterator to its end and returns the last element. An empty collection makes the
     * first next() throw NoSuchElementException.
     */
    public Object getLastElement(final Collection c) {
        final Iterator itr = c.iterator();
        Object lastElement = itr.next();
        while(itr.hasNext()) {
            lastElement = itr.next();
        }
        return lastElement;
    }

    /**
     * True while the question dialogs are open. The barcode callback drops every read while it is
     * set, and each final outcome of the chain clears it.
     */
    public boolean noFluxoPossibilidadeFraude = false;
    private JSONObject jsonFraude = null;
    private String[] perguntas = null;

    /**
     * A null or empty list shows an error dialog instead. Otherwise holderIngressos is rebuilt
     * with one inflated row per ticket, the current direction is shown, passou is reset, and
     * veilIngresso is made visible. While the veil is up, Scan does not pause the camera and does
     * not restart power save when it finishes.
     */
    private void mostraIngressos(JSONArray tickets) {
        if (tickets == null) {
            mostraErroVoltaScan("", "Nenhum ingresso encontrado (válido para as sessões sendo controladas)");
            return;
        }
        if (tickets.length() == 0) {
            mostraErroVoltaScan("", "Nenhum ingresso encontrado (válido para as sessões sendo controladas)");
            return;
        }

        String descFluxo = this.fluxo.equalsIgnoreCase("E") ? "Entrada" : "Saída";

        tvFluxo.setText("Fluxo: " + descFluxo.toLowerCase());

        passou = false;
        holderIngressos.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) pai.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < tickets.length(); i++) {
            final View view = inflater.inflate(R.layout.view_ingressopick, holderIngressos, false);
            final JSONObject obj = tickets.optJSONObject(i);

            TextView tvIngrLabel = (TextView) view.findViewById(R.id.tvIngrLabel);
            final TextView tvIngrStatus = (TextView) view.findViewById(R.id.tvIngrStatus);
            TextView tvIngrSalaLugar = (TextView) view.findViewById(R.id.tvIngrSalaLugar);
            TextView tvIngrMomentoIngresso = (TextView) view.findViewById(R.id.tvIngrMomentoIngresso);
            final Button btnConfirmar = (Button) view.findViewById(R.id.btnConfirmar);
            final ImageView ivIngrCheck = (ImageView) view.findViewById(R.id.ivIngrCheck);
            final ProgressBar pbIngresso = (ProgressBar) view.findViewById(R.id.pbIngresso);

            // Sector suffix: "SETOR 2" stays " (SETOR 2)", while "VIP" becomes " (Setor VIP)". The
            // test ignores case, and an empty DESCR_SETOR adds nothing.
            String descSetor = "";
            if (obj.optString("DESCR_SETOR").length() > 0) {
                if (obj.optString("DESCR_SETOR").toUpperCase().startsWith("SETOR")) {
                    descSetor = " (" + obj.optString("DESCR_SETOR") + ")";
                } else {
                    descSetor = " (Setor " + obj.optString("DESCR_SETOR") + ")";
                }

            }

            // Label falls back to DESCRICAO when TITULOFILME is absent.
            tvIngrLabel.setText(obj.optString("TITULOFILME", obj.optString("DESCRICAO")));
            tvIngrSalaLugar.setText(obj.optString("SALA") + " - Poltrona " + obj.optString("CODLUGAR") + descSetor);
            tvIngrMomentoIngresso.setText(obj.optString("DATASESSAO") + " - " + obj.optString("DESCR_INGRESSO"));

            // Status priority: DEVOLVIDO "*" first, then CHECKIN "*", then STATUS_ID "0". The
            // first three cases are checked against "*", "*" and "0". Only the STATUS_ID "0" case
            // keeps the confirm button and leaves the status text hidden until validation
            // succeeds; every other case shows the reason and hides the button.
            tvIngrStatus.setVisibility(View.GONE);
            if (obj.optString("DEVOLVIDO").equalsIgnoreCase("*")) {
                tvIngrStatus.setText("Ingresso devolvido");
                tvIngrStatus.setTextColor(Color.parseColor("#F44336"));
                tvIngrStatus.setVisibility(View.VISIBLE);
                btnConfirmar.setVisibility(View.GONE);
            } else if (obj.optString("CHECKIN").equalsIgnoreCase("*")) {
                tvIngrStatus.setText("Essa compra já realizou Check-in");
                tvIngrStatus.setTextColor(Color.parseColor("#459E49"));
                tvIngrStatus.setVisibility(View.VISIBLE);
                btnConfirmar.setVisibility(View.GONE);
            } else if (obj.optString("STATUS_ID").equalsIgnoreCase("0")) {
                tvIngrStatus.setText(descFluxo.concat(" permitida"));
                tvIngrStatus.setTextColor(Color.parseColor("#459E49"));
            } else {
                tvIngrStatus.setText(descFluxo.concat(" não permitida"));
                tvIngrStatus.setTextColor(Color.parseColor("#F44336"));
                tvIngrStatus.setVisibility(View.VISIBLE);
                btnConfirmar.setVisibility(View.GONE);
            }

            // Reset for each row; in effect it reopens the shared gate once per list shown.
            btnConfirmarPermitirClick = true;
            btnConfirmar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!btnConfirmarPermitirClick) {
                        return;
                    }
                    btnConfirmarPermitirClick = false;
                    passou = true;
                    btnConfirmar.setVisibility(View.INVISIBLE);
                    idticket = obj.optString("CODIGO");
                    pbIngresso.setVisibility(View.VISIBLE);
                    pai.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    ScanFragment.this.pbIngresso = pbIngresso;
                    ScanFragment.this.ivIngrCheck = ivIngrCheck;
                    ScanFragment.this._tvIngrStatus = tvIngrStatus;

                    trocarFluxo = false;
                    lDireto = true;
                    tipoTicket = "CODBARRA";

                    ScanFragment.this.btnConfirmar = btnConfirmar;

                    new Scan().execute();
                }
            });

            holderIngressos.addView(view);
        }
        veilIngresso.setVisibility(View.VISIBLE);
    }

    /**
     * Returns only leaf views, depth first in child order; a ViewGroup never appears in its own
     * result. A non-group view returns a list of itself, and an empty group returns an empty list.
     * For sessHolder it yields each row's two TextViews.
     */
    private List<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            result.addAll(getAllChildren(child));
        }
        return result;
    }
    /**
     * "neutro" also hides the message (unless tirarTvMensa is false) and the animations, and
     * zeroes the extra read delay. "err", "ok" and "neutro" map to fixed colors; any other string
     * goes to Color.parseColor as is and must be a valid color. Text turns white on err and ok,
     * black otherwise.
     */
    public void setCorBordas(String cor) {
        if (cor.equalsIgnoreCase("neutro")) {
            if (tirarTvMensa) {
                tvMensa.setVisibility(View.INVISIBLE);
                ivCloseMensa.setVisibility(View.GONE);
            }
            animBirthday.setVisibility(View.INVISIBLE);
            animConfetti.setVisibility(View.INVISIBLE);

            tempoEsperaExtraCallback = 0;
        }

        lastCorBordas = cor;

        if (cor.equals("err")) {
            cor = "#CCFF0000";
            tvMensa.setBackgroundColor(Color.parseColor(cor));
        } else if (cor.equals("ok")) {
            cor = "#5516A085";
            // For "ok" the message box gets the same color without the alpha prefix the borders
            // use.
            tvMensa.setBackgroundColor(Color.parseColor("#16A085"));
        } else if (cor.equals("neutro")) {
            cor = "#CCFFFFFF";
            tvMensa.setBackgroundColor(Color.parseColor(cor));
        }

        for (View view : bordas) {
            view.setBackgroundColor(Color.parseColor(cor));
        }

        int itemsColor;
        if (lastCorBordas.equals("err")) {
            itemsColor = getResources().getColor(R.color.colorWhite);
        } else if (lastCorBordas.equals("ok")) {
            itemsColor = getResources().getColor(R.color.colorWhite);
        } else {
            itemsColor = getResources().getColor(R.color.colorBlack);
        }

        // Casts every leaf of sessHolder to TextView, which holds because refreshSessoes adds only
        // TextViews inside its rows.
        for (View view : getAllChildren(sessHolder)) {
            TextView tv = (TextView) view;
            tv.setTextColor(itemsColor);
        }
        tvMensa.setTextColor(itemsColor);

    }
    /**
     * Optional vibration, then a non-cancelable message dialog. The pattern waits 50 ms, vibrates
     * 10 ms, waits 50 ms and vibrates 10 ms, and -1 means it does not repeat. When Scan leaves
     * reiniciarRefresh false, the OK button here is what resumes the camera and resets the
     * borders.
     */
    public void mostraMensagemVoltaScan(String msg) {
        if (ResUtil.getInstance().getMultiPref("tpNotificacoes").contains("Vibração")) {
            long[] pattern = {50, 10, 50, 10};
            vib.vibrate(pattern, -1);
        }
        AlertDialog dlg = new AlertDialog.Builder(pai)
                .setTitle("Atenção")
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ativo) {
                            resetPwrSave();
                            setCorBordas("neutro");
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }
    /**
     * Error counterpart of mostraMensagemVoltaScan: a 1 s vibration and a 400 ms alert tone, each
     * only if the notification preference lists it. The OK button restarts power save and neutral
     * borders while active.
     */
    public void mostraErroVoltaScan(String erro, String msg) {
        if (ResUtil.getInstance().getMultiPref("tpNotificacoes").contains("Vibração")) {
            vib.vibrate(1000);
        }
        if (ResUtil.getInstance().getMultiPref("tpNotificacoes").contains("Som")) {
            pai.toneG.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 400);
        }

        AlertDialog dlg = new AlertDialog.Builder(pai)
                .setTitle(erro)
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ativo) {
                            resetPwrSave();
                            setCorBordas("neutro");
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Resets the per-request context after each Scan, except on the fraud path. idticket,
     * btnConfirmar and fluxo are left as they are.
     */
    private void limparDados() {
        trocarFluxo = true;
        lCpf = false;
        lNetID = false;
        lDireto = false;
        tipoTicket = "";
        ivIngrCheck = null;
        pbIngresso = null;
        _tvIngrStatus = null;
    }

    /**
     * Looks the session up in the cached programming and tests whether now lies in [start -
     * tempoabertura minutes, start + TEMPO minutes). With the default 15, a 20:00 session with
     * TEMPO 120 is open from 19:45 up to, but not including, 22:00, since Joda's Interval excludes
     * its end. An unknown IDPROG gives false; missing keys throw JSONException.
     */
    public boolean isSessaoValida_hora(String idprog) throws JSONException {
        JSONArray progs = pai.ws.programacao.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("PROGS");
        for (int i = 0; i < progs.length(); i++) {
            JSONObject obj = progs.getJSONObject(i);
            if (obj.getString("IDPROG").equals(idprog)) {
                DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
                DateTime agora = new DateTime();
                DateTime dtInicio = parser.parseDateTime(obj.getString("DATASESSAO"));

                Interval intervalo = new Interval(dtInicio.minusMinutes(Integer.valueOf(ResUtil.getInstance().getPref("tempoabertura", "15"))),
                        dtInicio.plusMinutes(obj.getInt("TEMPO")));
                return intervalo.contains(agora);
            }
        }
        return  false;
    }
    /**
     * Semicolon-joined ids of the selected sessions that are open now, in keySet order, with the
     * trailing ';' removed. For example, "101;205". An empty result makes the barcode callback
     * refuse the read.
     */
    public String getSessoesValidas() throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (String idprog: pai.sessoesSelecionadas.keySet()) {
            if (isSessaoValida_hora(idprog)) {
                sb.append(idprog).append(";");
            }
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    private RotateLoading rotateloading;

    public ScanFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the two strings into the arguments Bundle, so they survive the fragment being
     * recreated.
     */
    public static ScanFragment newInstance(String param1, String param2) {
        ScanFragment fragment = new ScanFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until onCreateView, which makes refreshSessoes a no-op before the layout exists.
     */
    private LinearLayout sessHolder = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Camera presence is read once here; the flag guards every later camera call.
        temCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    /**
     * Rebuilds the session list from pai.salas, keeping only sessions whose window is open now. A
     * JSONException in that window check is swallowed and the row is still added. Each row shows
     * an HTML description on the left and the CPOE count (".." when absent) on the right; the last
     * border state is then reapplied so the new text gets the right color.
     */
    public void refreshSessoes() {
        if (sessHolder == null) {
            return;
        }
        sessHolder.removeAllViews();

        DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
        DateTimeFormatter dateFmt = DateTimeFormat.forPattern("HH:mm");
        for (String cod : pai.salas.keySet()) {
            Collection<JSONObject> progs = pai.salas.get(cod);
            for (JSONObject obj : progs) {
                try {
                    if (!isSessaoValida_hora(obj.getString("IDPROG"))) {
                        continue;
                    }
                } catch (JSONException e) {
                }
                RelativeLayout ll = new RelativeLayout(pai);
                TextView tvDescSessao = new TextView(pai);
                TextView tvCpoe = new TextView(pai);
                try {
                    String s = "";
                    // A non-empty CHECKIN_CODLIBERACAO is appended in bold brackets after the room
                    // description, before the line break.
                    if (obj.has("CHECKIN_CODLIBERACAO")) {
                        s = obj.optString("CHECKIN_CODLIBERACAO");
                        if (!s.isEmpty()) {
                            s = " <b>[" + s + "]</b>";
                        }
                    }

                    DateTime dtInicio = parser.parseDateTime(obj.getString("DATASESSAO"));
                    String sDescricao = obj.getString("CODSALA_DESC") + s + "<br>" + dateFmt.print(dtInicio)+ " " + obj.getString("IDFILME_DESC") + "<br>";
                    tvDescSessao.setText(HtmlCompat.fromHtml(sDescricao, HtmlCompat.FROM_HTML_MODE_COMPACT));
                    if (obj.has("CPOE")) {
                        tvCpoe.setText(String.valueOf(obj.getInt("CPOE")));
                    } else {
                        tvCpoe.setText("..");
                    }
                }catch (JSONException e) {
                }
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                tvDescSessao.setLayoutParams(lp);
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                tvCpoe.setLayoutParams(lp);

                ll.addView(tvDescSessao);
                ll.addView(tvCpoe);
                sessHolder.addView(ll);
            }
        }

        setCorBordas(lastCorBordas);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout root. resetBarcodeView later swaps the camera view inside it.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_scan, container, false);

        ativo = true;

        bordas = new HashSet<>();
        bordas.add(rootView.findViewById(R.id.scanLayoutTop));
        bordas.add(rootView.findViewById(R.id.scanLayoutLeft));
        bordas.add(rootView.findViewById(R.id.scanLayoutRight));
        bordas.add(rootView.findViewById(R.id.scanLayoutBottom));

        tvLblScan1 = (TextView) rootView.findViewById(R.id.tvLblScan1);
        tvLblScan2 = (TextView) rootView.findViewById(R.id.tvLblScan2);

        veilIngresso = (RelativeLayout) rootView.findViewById(R.id.veilIngresso);
        // The ticket list starts hidden; mostraIngressos shows it and btSairVeil or onBackPressed
        // hide it.
        this.veilIngresso.setVisibility(View.GONE);
        holderIngressos = (LinearLayout) rootView.findViewById(R.id.holderIngressos);
        btnNET = (TextView) rootView.findViewById(R.id.btnNET);
        tvMensa = (TextView) rootView.findViewById(R.id.tvMensa);

        ivCloseMensa = (ImageView) rootView.findViewById(R.id.ivCloseMensa);
        ivCloseMensa.setVisibility(View.GONE);

        animBirthday = (LottieAnimationView) rootView.findViewById(R.id.birthdayAnim);
        animConfetti = (LottieAnimationView) rootView.findViewById(R.id.confettiAnim);
        btSairVeil = (Button) rootView.findViewById(R.id.btSairVeil);

        bottom = rootView.findViewById(R.id.scanLayoutBottom);

        rotateloading = (RotateLoading) rootView.findViewById(R.id.rotateloading);
        this.sessHolder = (LinearLayout) rootView.findViewById(R.id.laySessScan);
        loadingText = (TextView) rootView.findViewById(R.id.loadingText);

        powerSaveWarn = (RelativeLayout) rootView.findViewById(R.id.powerSaveWarn);

        tvFluxo = (TextView) rootView.findViewById(R.id.tvFluxo);

        ivRefreshScan = (ImageView) rootView.findViewById(R.id.ivRefreshScan);
        pbScan = (ProgressBar) rootView.findViewById(R.id.pbScan);

        tvMensa.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMensa.setVisibility(View.INVISIBLE);
                ivCloseMensa.setVisibility(View.INVISIBLE);
            }
        });


        tvMensa.setVisibility(View.INVISIBLE);
        ivCloseMensa.setVisibility(View.INVISIBLE);

        // Closing the ticket list re-enables direction flipping, clears lendo and resumes the
        // camera. If a row was confirmed while the direction was exit, callOnClick toggles it back
        // to entry. Continuous decoding is reattached after a confirmation.
        btSairVeil.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                veilIngresso.setVisibility(View.GONE);
                trocarFluxo = true;
                lendo = false;

                resumeScan();
                if ((fluxo.equalsIgnoreCase("S")) && passou) {
                    // troca de fluxo
                    cbEntrada.callOnClick();
                }

                if (passou && temCamera) {
                    barcodeView.decodeContinuous(callback);
                }

            }
        });
        // Manual refresh of session data; AtualizarSessoes swaps the icon for a progress bar while
        // it runs.
        ivRefreshScan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AtualizarSessoes().execute();
            }
        });
        // CPF prompt. An empty entry closes the dialog without scanning. Otherwise lCpf and
        // tipoTicket "CPF" tell Scan and its result check how to treat the typed id.
        final Runnable fluxoCPF = new Runnable() {
            @Override
            public void run() {
                final EditText txtCPF = new EditText(pai);
                txtCPF.setHint("CPF do cliente");
                txtCPF.setInputType(InputType.TYPE_CLASS_NUMBER);
                txtCPF.setText("");
                txtCPF.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                AlertDialog.Builder dlg = new AlertDialog.Builder(pai);
                dlg.setTitle("Entrar com CPF");
                dlg.setMessage("Digite o CPF do cliente");
                dlg.setView(txtCPF);
                dlg.setPositiveButton("Consultar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        idticket = txtCPF.getText().toString();
                        if (idticket.length() == 0) {
                            return;
                        }
                        lCpf = true;
                        tipoTicket = "CPF";
                        new Scan().execute();
                    }
                });
                dlg.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // tchau
                    }
                });
                dlg.show();
            }
        };
        // Same prompt for the sale code. It sets lNetID and tipoTicket "NT_CODBAR", and the
        // rejected branch of onPostExecute then requires reply VERSAO 3 or more.
        final Runnable fluxoNetID = new Runnable() {
            @Override
            public void run() {
                final EditText txtNetID = new EditText(pai);
                txtNetID.setHint("Código da Venda");
                txtNetID.setInputType(InputType.TYPE_CLASS_NUMBER);
                txtNetID.setText("");
                txtNetID.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                AlertDialog.Builder dlg = new AlertDialog.Builder(pai);
                dlg.setTitle("Entrar com o Código da Venda");
                dlg.setMessage("Digite o Código da Venda");
                dlg.setView(txtNetID);
                dlg.setPositiveButton("Consultar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        idticket = txtNetID.getText().toString();
                        if (idticket.length() == 0) {
                            return;
                        }
                        lNetID = true;
                        tipoTicket = "NT_CODBAR";

                        new Scan().execute();
                    }
                });
                dlg.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // tchau
                    }
                });
                dlg.show();
            }
        };
        // Lets the operator choose between the two manual-entry prompts above.
        btnNET.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(pai);
                dlg.setTitle("Ingresso Internet");
                dlg.setMessage("Deseja utilizar o CPF de quem comprou, ou o Código da Venda?");
                dlg.setPositiveButton("CPF", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fluxoCPF.run();
                    }
                });
                dlg.setNeutralButton("Código da Venda", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fluxoNetID.run();
                    }
                });
                dlg.show();

            }
        });

        cbEntrada = (CheckBox) rootView.findViewById(R.id.cbEntrada);
        cbSaida = (CheckBox) rootView.findViewById(R.id.cbSaida);
        // The only place fluxo changes. Either box's click toggles the direction and sets both
        // checks explicitly, which overrides the automatic toggle of whichever box was tapped.
        cbEntrada.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fluxo.equals("E")) {
                    fluxo = "S";
                    cbEntrada.setChecked(false);
                    cbSaida.setChecked(true);
                } else {
                    fluxo = "E";
                    cbEntrada.setChecked(true);
                    cbSaida.setChecked(false);
                }
            }
        });
        // Delegates to cbEntrada so both boxes share one toggle.
        cbSaida.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cbEntrada.callOnClick();
            }
        });

        // Only on first creation. resetPwrSave runs here because it returns early while pai is
        // still null.
        if (pai == null) {
            this.pai = (MainActivity) getActivity();
            pai.keyguardLock.disableKeyguard();

            resetPwrSave();
        }

        vib = (Vibrator) pai.getSystemService(Context.VIBRATOR_SERVICE);
        refreshSessoes();

        // Hides parts of the host's chrome while scanning; onPause shows barraStatus again.
        pai.tvNomeTela.setVisibility(View.GONE);
        pai.pbMain.setVisibility(View.GONE);
        pai.ivRefresh.setVisibility(View.GONE);
        pai.barraStatus.setVisibility(View.GONE);

        barcodeView = (BarcodeView) rootView.findViewById(R.id.barcode_surface);
        beepManager = new BeepManager(pai);

        // Decoding is attached and then resumed. resumeScan blocks this thread for 500 ms because
        // scanOn starts false.
        if (temCamera) {
            barcodeView.decodeContinuous(callback);
            resumeScan();
        }

        return rootView;
    }
    /**
     * Returns true when it consumed the back press by hiding the ticket list.
     */
    public boolean onBackPressed() {
        if (veilIngresso.getVisibility() != View.GONE) {
            veilIngresso.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
    /**
     * Torch control, ignored while paused or without a camera.
     */
    public void flashOn() {
        if (ativo && temCamera) {
            barcodeView.setTorch(true);
        }
    }
    public void flashOff() {
        if (ativo && temCamera) {
            barcodeView.setTorch(false);
        }
    }

    private ViewGroup rootView;

    @Override
    public void onResume() {
        // Set before super.onResume so the callbacks work again before power save is rearmed.
        ativo = true;
        super.onResume();
        if (pai != null) {
            resetPwrSave();
            pai.keyguardLock.disableKeyguard();
        }

        pai.barraStatus.setVisibility(View.GONE);
        refreshSessoes();

    }

    /**
     * Reloads the programming in the background. Failures come back as an object holding only
     * ___ERROMSG, the same convention Scan uses. onPostExecute then brings the cached session
     * objects up to date before redrawing.
     */
    private class AtualizarSessoes extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            ScanFragment.this.ivRefreshScan.setVisibility(View.GONE);
            ScanFragment.this.pbScan.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {

            try {
                pai.ws.doRefreshProgramacao(true);
            } catch (IOException e) {
                e.printStackTrace();

                JSONObject ret = new JSONObject();
                try {
                    ret.put("___ERROMSG", "Erro de conexão");
                } catch (JSONException e2) {
                }
                ResUtil.getInstance().log("sala", "exception", "Erro de conexão:\n" + e.getMessage());

                return ret;
            } catch (JSONException e) {
                e.printStackTrace();

                JSONObject ret = new JSONObject();
                try {
                    ret.put("___ERROMSG", "Erro de WebService (JSON inválido)");
                } catch (JSONException e2) {
                }
                ResUtil.getInstance().log("sala", "exception", "Erro de WebService (JSON inválido):\n" + e.getMessage());

                return ret;
            }

            // On success, returns the programming object that doRefreshProgramacao stored on ws.
            return pai.ws.programacao;
        }

        @Override
        protected void onPostExecute(JSONObject obj) {
            // The refresh icon comes back even when the screen is no longer active, so it is never
            // stuck on the spinner.
            ScanFragment.this.ivRefreshScan.setVisibility(View.VISIBLE);
            ScanFragment.this.pbScan.setVisibility(View.GONE);
            if (!ativo) {
                return;
            }

            try {
                if (obj.has("___ERROMSG")) {
                    pai.pbMain.setVisibility(View.GONE);
                    mostraErroVoltaScan("ERRO", obj.getString("___ERROMSG"));
                    return;
                }
            } catch (JSONException e) {
            }
            try {
                // A non-empty ERROS array is shown as a web-service error dialog, logged, and
                // nothing is updated.
                if (obj.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("ERROS").length() > 0) {
                    AlertDialog dlg = new AlertDialog.Builder(pai)
                            .setTitle("Erro do WebService")
                            .setMessage(obj.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // tchau
                                }
                            })
                            .setCancelable(false)
                            .show();
                    ResUtil.getInstance().log("login", "erro", "Erro do WebService:\n" + obj.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC"));

                    return;
                }
            } catch (JSONException e) {
                AlertDialog dlg = new AlertDialog.Builder(pai)
                        .setTitle("Erro do WebService")
                        .setMessage("JSON não tem estrutura esperada")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // tchau
                            }
                        })
                        .setCancelable(false)
                        .show();
                ResUtil.getInstance().log("login", "exception", "Erro de WebService (JSON inválido)\nJSON não tem estrutura esperada.\n" + e.getMessage());

                return;
            }

            // atualiza as sessões selecionadas
            try {
                // Replaces each selected session's object with its fresh counterpart, matched by
                // IDPROG. Sessions missing from the new list keep their old object.
                for (String s: pai.sessoesSelecionadas.keySet()) {
                    JSONArray arr = obj.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("PROGS");
                    for (int i = 0; i < arr.length(); i++) {
                        if (arr.getJSONObject(i).getString("IDPROG").equals(s)) {
                            pai.sessoesSelecionadas.put(s, arr.getJSONObject(i));
                        }
                    }
                }
            } catch (JSONException e) {
            }
            // troca variáveis
            try {
                // Copies CPOE, CPOU and CPOC into the existing objects held in pai.salas, in
                // place, because refreshSessoes reads those objects. Any missing field aborts the
                // remaining copies through the swallowed JSONException.
                for (String s : pai.salas.keySet()) {
                    Collection<JSONObject> arr2 = pai.salas.get(s);
                    for (JSONObject objSessao : arr2) {
                        // loop dentro da outra lista, com dados realmente atualizados
                        JSONArray arr = obj.getJSONObject("ReturnOfGet_Cinema_Programacao").getJSONArray("PROGS");
                        for (int i = 0; i < arr.length(); i++) {
                            if (arr.getJSONObject(i).getString("IDPROG").equals(objSessao.getString("IDPROG"))) {
                                // achou... efetua a troca
                                objSessao.put("CPOE", arr.getJSONObject(i).getInt("CPOE"));
                                objSessao.put("CPOU", arr.getJSONObject(i).getInt("CPOU"));
                                objSessao.put("CPOC", arr.getJSONObject(i).getInt("CPOC"));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }

            refreshSessoes();
        }

    };

    /**
     * One validation request. onPreExecute freezes power save, doInBackground calls validaTicket
     * with retries, and onPostExecute interprets the reply. Its finally block always stops the
     * spinner, restores touch and, unless the fraud chain started, clears the request data.
     */
    private class Scan extends AsyncTask<Void, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            lendo = true;
            rotateloading.start();
            // When the ticket list is visible the camera is left as it is, so only camera-level
            // reads and manual entries pause it here.
            if (veilIngresso.getVisibility() != View.VISIBLE) {
                pauseScan();
            }
            if (!pai.wakeLock.isHeld()) {
                pai.wakeLock.acquire();
            }

            // Pending power-save timers are cancelled so the camera and wake lock stay as they are
            // during the request; the finally in onPostExecute rearms them.
            handlerPowerSave.removeMessages(EVENT_POWR);
            handlerReleaseWckLck.removeMessages(EVENT_RELEASEWKLCK);

            setCorBordas("neutro");
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject jsonRet = null;
            // One id is generated per request and sent unchanged on every retry of it.
            String FMSGID = UUID.randomUUID().toString();

            boolean ok = false;

            // Up to 10 attempts, one second apart, retried only on IOException; a JSONException
            // stops at once. With protocol version below 4, tentativa jumps to 11, so a failed
            // attempt raises it to 12 and the loop ends after one try. With version 4 the tenth
            // failure raises it to 11, giving 10 attempts and about 9 s of sleep.
            int maximoTentativas = 10;
            int tentativa = 1;
            while (!ok) {
                if (tentativa > maximoTentativas) {
                    break;
                }
                if (tentativa > 1) {
                    // Progress text such as "Tentativa 2 de 10", shown under the spinner by
                    // onProgressUpdate.
                    publishProgress("Tentativa " + tentativa + " de " + maximoTentativas);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (pai.versaoProtocolo < 4) {
                    // só continua se for v4
                    tentativa = 11;
                }

                try {
                    // getSessoesValidas is re-evaluated on each attempt, so a session window
                    // closing during the retries changes what is sent.
                    jsonRet = pai.ws.validaTicket(pai.usuario, fluxo, getSessoesValidas(), idticket, lDireto, tipoTicket, FMSGID);
                    ok = true;
                } catch (IOException e) {
                    tentativa++;
                    e.printStackTrace();

                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("___ERROMSG", "Erro de conexão");
                    } catch (JSONException e2) {
                    }
                    ResUtil.getInstance().log("scan", "exception", "Erro de conexão:\n" + e.getMessage());

                    jsonRet = ret;
                } catch (JSONException e) {
                    e.printStackTrace();

                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("___ERROMSG", "Erro de WebService (JSON inválido)");
                    } catch (JSONException e2) {
                    }
                    ResUtil.getInstance().log("scan", "exception", "Erro de WebService (JSON inválido):\n" + e.getMessage());

                    jsonRet = ret;
                    break;
                }
            }

            return jsonRet;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            loadingText.setText(progress[0]);
            loadingText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject obj) {
            // Reopens the confirm-button gate as soon as any result arrives.
            btnConfirmarPermitirClick = true;
            if (pbIngresso != null) {
                if (ivIngrCheck != null) {
                    pbIngresso.setVisibility(View.INVISIBLE);
                }
            }

            // limparAoFinal false only for the fraud path. reiniciarRefresh false leaves the
            // camera paused until the operator closes a dialog or the ticket list.
            boolean limparAoFinal = true;
            boolean reiniciarRefresh = true;
            try {
                // screen left meanwhile: nothing is shown, but the finally block still frees it
                if (!ativo) {
                    return;
                }
                // Transport or parse failure from doInBackground.
                if (obj.has("___ERROMSG")) {
                    setCorBordas("err");
                    mostraErroVoltaScan("ERRO", obj.getString("___ERROMSG"));
                    return;
                }
                try {
                    if (obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONArray("ERROS").length() > 0) {
                        setCorBordas("err");
                        mostraErroVoltaScan("Alerta", obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC"));
                        ResUtil.getInstance().log("scan", "erro", "Erro do WebService:\n" + obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC"));
                        return;
                    }
                } catch (JSONException e) {
                    setCorBordas("err");
                    mostraErroVoltaScan("ERRO", "Erro de JSON");
                    ResUtil.getInstance().log("scan", "exception", "Erro de WebService (JSON inválido)\nJSON não tem estrutura esperada.\n" + e.getMessage());
                    return;
                }
                // Validated tickets branch on TICKET_MENSAGEM_ID (-1 if absent). 20 shows the
                // message. 21 or 25 opens the ticket list. 22 shows a dialog and cancels the
                // pending neutral reset. 23 plays the animations with sound and a 9 s hold. 24
                // keeps the message until closed. Any other value is a plain success.
                if (obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONObject("VALIDACAO").getBoolean("TICKET_VALIDADO")) {
                    if (pbIngresso != null) {
                        if (ivIngrCheck != null) {
                            ivIngrCheck.setVisibility(View.VISIBLE);
                        }
                    }
                    boolean ok = false;
                    boolean mostrarMensagem = false;

                    // Validation by CPF is refused when the reply's VERSAO is absent or below 2.
                    if (lCpf && obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONObject("VALIDACAO").optInt("VERSAO", -1) < 2) {
                        setCorBordas("err");
                        mostraErroVoltaScan("ERRO", "Versão do sistema incompatível para validação por CPF");
                        ResUtil.getInstance().log("scan", "exception", "Versão do módulo incompatível para validação por CPF");
                        return;
                    }

                    final int TICKET_MENSAGEM_ID = obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONObject("VALIDACAO").optInt("TICKET_MENSAGEM_ID", -1);
                    final String TICKET_MENSAGEM = obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONObject("VALIDACAO").optString("TICKET_MENSAGEM", "");

                    if (_tvIngrStatus != null) {
                        _tvIngrStatus.setVisibility(View.VISIBLE);
                    }
                    tirarTvMensa = true;
                    reiniciarRefresh = true;
                    // Default delay before the borders go neutral again after a result.
                    int tempoEspera = 2000;

                    if (TICKET_MENSAGEM_ID == 20) {
                        ok = true;
                        tvMensa.setText(TICKET_MENSAGEM);
                        tvMensa.setVisibility(View.VISIBLE);
                    } else if ((TICKET_MENSAGEM_ID == 21) || (TICKET_MENSAGEM_ID == 25)) {
                        reiniciarRefresh = false;
                        mostraIngressos(obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONObject("VALIDACAO").optJSONArray("TICKETS"));
                    } else if (TICKET_MENSAGEM_ID == 22) {
                        mostraMensagemVoltaScan(TICKET_MENSAGEM);
                        handler.removeMessages(EVENT_BORDAS_NEUTRAS);
                        ok = true;
                        reiniciarRefresh = false;
                    } else if (TICKET_MENSAGEM_ID == 23) {
                        tvMensa.setText(TICKET_MENSAGEM);
                        tvMensa.setVisibility(View.VISIBLE);

                        animConfetti.setFrame(1);
                        animBirthday.setFrame(1);
                        animBirthday.setVisibility(View.VISIBLE);
                        animConfetti.setVisibility(View.VISIBLE);
                        animBirthday.playAnimation();
                        animConfetti.playAnimation();
                        tempoEspera = tempoEsperaAniversario;
                        tempoEsperaExtraCallback = tempoEsperaAniversario;

                        ok = true;
                        mostrarMensagem = true;
                        long[] pattern = {20, 10, 20, 10, 20, 10, 20, 10};
                        vib.vibrate(pattern, -1);

                        tocarWav(R.raw.sound);
                    } else if (TICKET_MENSAGEM_ID == 24) {
                        // a mensagem fica na tela até o operador fechar
                        tvMensa.setText(TICKET_MENSAGEM);
                        tvMensa.setVisibility(View.VISIBLE);
                        ivCloseMensa.setVisibility(View.VISIBLE);
                        tirarTvMensa = false;
                        ok = true;
                    } else {
                        // ingressos OK
                        ok = true;
                    }

                    // troca fluxo de volta para entrada
                    if (fluxo.equals("S")) {
                        if (ok) {
                            if (trocarFluxo) {
                                cbEntrada.callOnClick();
                            }
                        }
                    }

                    if (ok) {
                        setCorBordas("ok");

                        if (ResUtil.getInstance().getMultiPref("tpNotificacoes").contains("Vibração")) {
                            vib.vibrate(10);
                        }
                        if (ResUtil.getInstance().getMultiPref("tpNotificacoes").contains("Som")) {
                            pai.toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 50);
                        }

                    }
                    // Only message id 23 sets this. These colors are applied after
                    // setCorBordas("ok"), so they override its green.
                    if (mostrarMensagem) {
                        tvMensa.setBackgroundColor(Color.parseColor("#fcba03"));
                        tvMensa.setTextColor(Color.parseColor("#000000"));
                    }

                    // removeMessages runs after obtainMessage but before sending, so only this new
                    // reset stays queued.
                    if (reiniciarRefresh) {
                        Message msg = handler.obtainMessage(EVENT_BORDAS_NEUTRAS);
                        handler.removeMessages(EVENT_BORDAS_NEUTRAS);
                        handler.sendMessageDelayed(msg, tempoEspera);
                    }

                    return;
                } else {
                    // Rejected tickets: a sale-code lookup is refused when the reply's VERSAO is
                    // absent or below 3.
                    if (lNetID && obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONObject("VALIDACAO").optInt("VERSAO", -1) < 3) {
                        setCorBordas("err");
                        mostraErroVoltaScan("ERRO", "Versão do sistema incompatível para validação por Código da Venda");
                        ResUtil.getInstance().log("scan", "exception", "Versão do módulo incompatível para validação por Código da Venda");
                        return;
                    }

                    final int TICKET_MENSAGEM_ID = obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONObject("VALIDACAO").optInt("TICKET_MENSAGEM_ID", -1);
                    final String TICKET_MENSAGEM = obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONObject("VALIDACAO").optString("TICKET_MENSAGEM", "");

                    // Any id other than 9 is a plain rejection: error dialog, red borders and a
                    // log entry. An exit flips back to entry. reiniciarRefresh is false, so the
                    // dialog's OK resumes the camera.
                    if (TICKET_MENSAGEM_ID != 9) {
                        mostraErroVoltaScan(" ", obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONObject("VALIDACAO").getString("TICKET_MENSAGEM"));
                        setCorBordas("err");
                        ResUtil.getInstance().log("scan", "info", "Ticket inválido:\nID: " + idticket + "\nMensagem: " + obj.getJSONObject("ReturnOfCinema_ValidaTicket").getJSONObject("VALIDACAO").getString("TICKET_MENSAGEM"));
                        if (fluxo.equals("S")) {
                            cbEntrada.callOnClick();
                        }
                        reiniciarRefresh = false;
                        return;
                    }

                    // possível fraude: os dados da leitura são mantidos para repetir a validação após a liberação
                    if (pbIngresso != null) {
                        if (ivIngrCheck != null) {
                            pbIngresso.setVisibility(View.VISIBLE);
                        }
                    }
                    // Keeping the request data lets the question chain repeat this exact
                    // validation after a release.
                    limparAoFinal = false;
                    fluxoPossibilidadeFraude(TICKET_MENSAGEM);
                    return;
                }
            } catch (JSONException e) {
                ResUtil.getInstance().log("scan", "exception", "Erro de WebService (JSON inválido):\n" + e.getMessage());
                mostraErroVoltaScan("ERRO", "Erro de JSON");

                e.printStackTrace();
            } finally {
                // Runs after every return above. lendo is cleared before resetPwrSave so that call
                // is not skipped.
                rotateloading.stop();
                loadingText.setText("");
                loadingText.setVisibility(View.INVISIBLE);

                lendo = false;
                if (limparAoFinal) {
                    limparDados();
                }
                pai.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // Power save restarts only when this result allows it and no ticket list is
                // waiting for a pick.
                if (reiniciarRefresh && veilIngresso.getVisibility() != View.VISIBLE) {
                    resetPwrSave();
                }
            }
        }

    };

    /**
     * ativo goes false first, so pending border resets, dialog OK buttons and late task results
     * stop touching the screen. Then the camera pauses (blocking 500 ms), the wake lock is
     * released if held, the keyguard is re-enabled and the status bar is shown again.
     */
    @Override
    public void onPause() {
        ativo = false;
        pauseScan();
        if (pai.wakeLock.isHeld()) {
            pai.wakeLock.release();
        }
        pai.keyguardLock.reenableKeyguard();

        pai.barraStatus.setVisibility(View.VISIBLE);
        super.onPause();
        mListener = null;
    }

    /**
     * Callback contract for a host listener; onPause sets mListener to null.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Continuous-decode callback. Reads are throttled to one per tempoleitura milliseconds
     * (default 1000) plus tempoEsperaExtraCallback, for example 1000 + 9000 = 10000 ms after
     * message id 23. Reads are also ignored during the question chain. An accepted read with no
     * open session pauses the camera and shows an error instead of starting Scan.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(final BarcodeResult result) {
            if ((System.currentTimeMillis() - lastTime) < (Integer.valueOf(ResUtil.getInstance().getPref("tempoleitura", "1000")) + tempoEsperaExtraCallback)) {
                // intervalo mínimo entre leituras, para evitar leitura do mesmo código
                return;
            }

            // se tiver um fluxo de possibilidade de fraude ativo, ignora escaneamento
            if (noFluxoPossibilidadeFraude) {
                return;
            }

            tvMensa.setVisibility(View.INVISIBLE);
            ivCloseMensa.setVisibility(View.INVISIBLE);

            lastTime = System.currentTimeMillis();
            // Strips every character that is not an ASCII letter or digit, so "12-34 56" becomes
            // "123456".
            idticket = result.getText().replaceAll("[^A-Za-z0-9]", "");

            try {
                if (getSessoesValidas().length() == 0) {
                    // The camera is paused and both timers cancelled so it stays paused until the
                    // error dialog's OK calls resetPwrSave. A JSONException from the session check
                    // is swallowed and the read goes on to Scan.
                    pauseScan();

                    if (!pai.wakeLock.isHeld()) {
                        pai.wakeLock.acquire();
                    }
                    handlerPowerSave.removeMessages(EVENT_POWR);
                    handlerReleaseWckLck.removeMessages(EVENT_RELEASEWKLCK);
                    setCorBordas("err");

                    ResUtil.getInstance().log("scan", "info", "Nenhuma sessão sendo controlada.\nTicket: " + idticket);

                    mostraErroVoltaScan("Nenhuma sessão sendo controlada", "Aguarde o início da sessão, ou selecione a sala corretamente.");
                    return;
                }
            } catch (JSONException e) {
            }

            tipoTicket = "CODBARRA";
            new Scan().execute();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

}
