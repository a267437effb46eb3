/*
 * Login screen backed by MainActivity. When its view is created, PopularResponsaveis pings
 * validaTicket to learn the protocol version, refreshes responsa and programacao through pai.ws
 * and then fills the spinner with the RESP_USUAR names from ReturnOfGet_Responsa.RESPONSAVEIS. The
 * login button checks the selected name and typed password against that downloaded list on the
 * device. On a match it stores the user and password on MainActivity, saves lastUser and opens
 * salaFragment. Connection failures show a snackbar with a retry action, and the ativo flag keeps
 * late task results from touching a detached fragment.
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
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends Fragment {
	// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	// TODO: Rename and change types of parameters
	private String mParam1;
	private String mParam2;

	/**
	 * Starts empty, so every login attempt fails until the task succeeds. Each entry must have
	 * RESP_USUAR and RESP_SENHA, or the click handler hits a JSONException and does nothing.
	 */
	private JSONArray responsaveis = new JSONArray();
	/**
	 * Set by the refresh icon to bypass the same-day responsa cache. It is reset only after a
	 * reply without ___ERROMSG, so a RECONECTAR retry after a failure still forces.
	 */
	private Boolean force = false;
	/**
	 * Cleared in onDetach and checked in onPostExecute so a finished task does not update views
	 * that no longer belong to this fragment.
	 */
	private boolean ativo = true;

	private TextView tvLoginStatus;
	private EditText editPwd;
	private MaterialSpinner spinner;

	private OnFragmentInteractionListener mListener;
	private MainActivity pai;

	/**
	 * Kept so an older snackbar can be dismissed before a new one is shown, and again on detach.
	 */
	private Snackbar snack;
	public LoginFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment LoginFragment.
	 */
	// TODO: Rename and change types and number of parameters
	public static LoginFragment newInstance(String param1, String param2) {
		LoginFragment fragment = new LoginFragment();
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

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View vLogin = inflater.inflate(R.layout.fragment_login, container, false);
		// The host must be MainActivity; this cast and every later pai access depend on it.
		this.pai = (MainActivity) getActivity();

		pai.tvNomeTela.setVisibility(View.VISIBLE);
		pai.tvNomeTela.setText("Autenticação");
		pai.pbMain.setVisibility(View.GONE);
		pai.ivRefresh.setVisibility(View.VISIBLE);

		final Button btCheckLogin  = (Button) vLogin.findViewById(R.id.btCheckLogin);
		this.tvLoginStatus = (TextView) vLogin.findViewById(R.id.tvLoginStatus);
		this.spinner = (MaterialSpinner) vLogin.findViewById(R.id.spinUsuario);
		this.editPwd = (EditText) vLogin.findViewById(R.id.editPwd);

		this.editPwd.setText("");
		this.editPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
				// The keyboard's Done action runs the same check as tapping the button. Done
				// returns false, while every other action is reported as consumed.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					btCheckLogin.callOnClick();
					return false;
				}
				return true;
			}
		});

		btCheckLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Position 0 is the "Selecione um usuário" placeholder added in onPostExecute,
					// so it counts as no user chosen.
					if (spinner.getSelectedItemPosition() == 0 || editPwd.getText().toString().length() == 0) {
						tvLoginStatus.setText("Todos os campos devem ser preenchidos");
						tvLoginStatus.setTextColor(getResources().getColor(R.color.error_color));
						return;
					}

					boolean autenticado = false;
					for (int i = 0; i < responsaveis.length(); i++) {
						String sUser = (String) spinner.getAdapter().getItem(spinner.getSelectedItemPosition());
						String sPwd = editPwd.getText().toString();
						// The selected name is trimmed before comparing. If the name matches but
						// the password does not, the loop keeps going, so a later entry with the
						// same name can still succeed; the first full match wins.
						if (responsaveis.getJSONObject(i).getString("RESP_USUAR").equals(sUser.trim())) {
							if (responsaveis.getJSONObject(i).getString("RESP_SENHA").equals(sPwd)) {
								InputMethodManager inputManager = (InputMethodManager)
									pai.getSystemService(Context.INPUT_METHOD_SERVICE);

								inputManager.hideSoftInputFromWindow(editPwd.getWindowToken(), 0);

								autenticado = true;
								pai.usuario = sUser.trim();
								pai.senha = sPwd;
								((TextView) pai.findViewById(R.id.tvMenuUsuario)).setText(pai.usuario);
								((ImageView) pai.findViewById(R.id.btnMenuLogout)).setVisibility(View.VISIBLE);

								// Stores the untrimmed name; onPostExecute looks it up by exact
								// text to preselect it next time.
								ResUtil.getInstance().writePref("lastUser", sUser);

								break;
							}
						}
					}
					if (!autenticado) {
						tvLoginStatus.setText("Senha não confere");
						tvLoginStatus.setTextColor(getResources().getColor(R.color.error_color));
					} else {
						tvLoginStatus.setText("");

						pai.pbMain.setVisibility(View.VISIBLE);
						pai.openFragment(pai.salaFragment);
					}
				} catch (JSONException e) {}
			}
		});

		// A new task starts each time the view is created, for example when the screen is opened
		// again.
		new PopularResponsaveis().execute();

		return vLogin;
	}

	// TODO: Rename method, update argument and hook method into UI event
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		// Both onAttach overloads set ativo, so it is true whichever one the platform calls.
		ativo = true;
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			// Attaching to a host that does not implement the listener fails immediately with this
			// exception.
			throw new RuntimeException(context.toString()
				+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		ativo = true;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Cleared before the snackbar is dismissed, so a task finishing afterwards returns early
		// in onPostExecute.
		ativo = false;
		if (snack != null) {
			snack.dismiss();
		}
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onResume() {
		// Clears any typed password whenever the screen comes back to the foreground.
		if (editPwd != null) {
			editPwd.setText("");
		}
		super.onResume();
	}

	/**
	 * Runs the ping and both refreshes off the main thread and returns either pai.ws.responsa or
	 * an object whose only key is ___ERROMSG.
	 */
	private class PopularResponsaveis extends  AsyncTask<Void, Void, JSONObject> {

		protected void onPreExecute() {
			pai.pbMain.setVisibility(View.VISIBLE);
			// The refresh icon stays hidden while the task runs and is shown again only on
			// success; after a connection error, the snackbar's RECONECTAR action is the way to
			// retry.
			pai.ivRefresh.setVisibility(View.GONE);
		}

		protected JSONObject doInBackground(Void... params) {
			// If the ping fails or its reply lacks the expected path, version 3 is used.
			int versao = 3;
			try {
				versao = pai.ws.validaTicket(pai.usuario, "", "", "PING", true, "", "").getJSONObject("ReturnOfCinema_ValidaTicket").getJSONObject("VALIDACAO").getInt("VERSAO");
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
			final int fVersao = versao;
			// Posted to the main looper because doInBackground runs on a worker thread. It only
			// raises versaoProtocolo: if the current value is 4 and the ping returns 3, it stays
			// 4.
			new Handler(pai.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (fVersao > pai.versaoProtocolo) {
						pai.versaoProtocolo = fVersao;
					}
				}
			});

			System.out.println("-----------------");
			System.out.println("Versão do protocolo: " + versao);
			System.out.println("-----------------");


			try {
				// Only responsa honours force. refreshProgramacao always uses the same-day cache.
				pai.ws.doRefreshResponsa(force);
				pai.ws.refreshProgramacao();
			} catch(IOException e) {
				e.printStackTrace();
				// ___ERROMSG marks a failure; onPostExecute checks this key before reading
				// anything else.
				JSONObject ret = new JSONObject();
				try { ret.put("___ERROMSG", "Erro de conexão"); } catch (JSONException ej) {};
				ResUtil.getInstance().log("login", "exception", "Erro de conexão:\n" + e.getMessage());
				return ret;
			} catch(JSONException e) {
				e.printStackTrace();
				JSONObject ret = new JSONObject();
				try { ret.put("___ERROMSG", "Erro de WebService (JSON inválido)"); } catch (JSONException ej) {};
				ResUtil.getInstance().log("login", "exception", "Erro de WebService (JSON inválido):\n" + e.getMessage());
				return ret;
			}

			// Returns the field that doRefreshResponsa filled in or left as the same-day cache.
			return pai.ws.responsa;
		}

		protected void onPostExecute(JSONObject content) {
			if (! ativo) {
				return;
			}

			try {

				if (content.has("___ERROMSG")) {
					pai.pbMain.setVisibility(View.GONE);
						if (snack != null) {
							snack.dismiss();
						}
					snack = Snackbar.make(pai.findViewById(R.id.dynamicContent), content.getString("___ERROMSG"), Snackbar.LENGTH_INDEFINITE);
					snack.setAction("RECONECTAR", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The retry reuses the current force value.
							new PopularResponsaveis().execute();
						}
					});
					snack.show();

					return;
				}

				pai.pbMain.setVisibility(View.GONE);
				pai.ivRefresh.setVisibility(View.VISIBLE);
				pai.ivRefresh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						force = true;
						new PopularResponsaveis().execute();
					}
				});
				force = false;

				try {
					// A non-empty ERROS array shows only the first ERRO_DESC and stops before the
					// spinner is filled, so responsaveis keeps its previous contents.
					if (content.getJSONObject("ReturnOfGet_Responsa").getJSONArray("ERROS").length() > 0) {
						(new AlertDialog.Builder(pai))
							.setTitle("Erro do WebService")
							.setMessage(content.getJSONObject("ReturnOfGet_Responsa").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC"))
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							})
							.setCancelable(false)
							.show();

						ResUtil.getInstance().log("login", "erro", "Erro do WebService:\n" + content.getJSONObject("ReturnOfGet_Responsa").getJSONArray("ERROS").getJSONObject(0).getString("ERRO_DESC"));

						return;
					}
				} catch (JSONException e) {

					(new AlertDialog.Builder(pai))
						.setTitle("Erro do WebService")
						.setMessage("JSON não tem estrutura esperada")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						})
						.setCancelable(false)
						.show();

					ResUtil.getInstance().log("login", "exception", "Erro de WebService (JSON inválido)\nJSON não tem estrutura esperada.\n" + e.getMessage());

					return;
				}

				List<String> list = new ArrayList<String>();

				// Replaces the list the login button checks against.
				responsaveis = content.getJSONObject("ReturnOfGet_Responsa").getJSONArray("RESPONSAVEIS");
				list.add("Selecione um usuário");
				for (int i = 0; i < responsaveis.length(); i++) {
					list.add(responsaveis.getJSONObject(i).getString("RESP_USUAR"));
				}

				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(pai, android.R.layout.simple_spinner_item, list);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				spinner.setAdapter(dataAdapter);
				// getPosition returns -1 when the saved lastUser is not among the names, and the
				// spinner then keeps its default selection.
				int spinnerPosition = dataAdapter.getPosition(ResUtil.getInstance().getPref("lastUser", ""));
				if (spinnerPosition != -1) {
					spinner.setSelection(spinnerPosition);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener {
		// TODO: Update argument type and name
		void onFragmentInteraction(Uri uri);
	}
}
