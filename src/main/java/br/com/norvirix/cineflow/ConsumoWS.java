/*
 * Talks to a JSON web service over HTTP. Each call builds an envelope with AUTENTICACAO
 * credentials taken from stored preferences, adds an object for that operation, writes it as one
 * line into a chunked request body and parses the whole reply as a JSONObject. Get_Responsa and
 * programacao replies are cached in public fields together with the moment they were fetched, and
 * the refresh methods reuse a cached reply while that moment falls on the current day unless
 * forced. getProgramacao and validaTicket send a request on every call and store nothing. Each
 * connection is disconnected in a finally block, so it is released even when writing, reading or
 * parsing throws.
 */
package br.com.norvirix.cineflow;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumoWS {
	/**
	 * Last parsed Get_Responsa reply; null until the first successful fetch, and returned as is on
	 * a same-day cache hit.
	 */
	public JSONObject responsa;
	public JSONObject programacao;

	/**
	 * Set only after a reply parses, so a failed request leaves the old timestamp and cache
	 * untouched.
	 */
	public Date dObteveResponsa = null;
	public Date dObteveProgramacao = null;

	/**
	 * Wraps at spaces without splitting words, and runs of spaces collapse because the tokenizer
	 * skips empty tokens. Example with max 5 and "aa bb ccc": "aa" gives length 2, "bb" gives
	 * 2+1+2=5 (not over 5) and joins, "ccc" gives 5+1+3=9 and starts a new line, result "aa
	 * bb\nccc".
	 */
	public String addLinebreaks(String input, int maxLineLength) {
		StringTokenizer tok = new StringTokenizer(input, " ");
		StringBuilder output = new StringBuilder(input.length());
		int lineLen = 0;
		while (tok.hasMoreTokens()) {
			String word = tok.nextToken();

			// The lineLen > 0 test keeps a word longer than the limit from being preceded by an
			// empty line; such a word simply sits alone on its line.
			if (lineLen > 0 && lineLen + 1 + word.length() > maxLineLength) {
				output.append("\n");
				lineLen = 0;
			} else if (lineLen > 0) {
				output.append(" ");
				lineLen++;
			}
			output.append(word);
			lineLen += word.length();
		}
		return output.toString();
	}

	public String getWSAddr() {
		// The operation name is appended directly to this value, so with the empty default the URL
		// has no protocol and new URL throws MalformedURLException.
		return ResUtil.getInstance().getPref("wslink", "");
	}

	public String getWSUser() {
		return ResUtil.getInstance().getPref("wsuser", "INTERNET");
	}

	public String getWSPwd() {
		return ResUtil.getInstance().getPref("wspwd", "WS_PASSWORD_PLACEHOLDER");
	}

	/**
	 * Builds a fresh envelope per call so callers can add their own keys. auth is filled after
	 * being put into wsdata, which works because the JSONObject holds that same object.
	 */
	private JSONObject getAutenticacao() {
		JSONObject wsdata = new JSONObject();
		JSONObject auth   = new JSONObject();
		try {
			wsdata.put("AUTENTICACAO", auth);
			auth.put("USUARIO", getWSUser());
			auth.put("SENHA", getWSPwd());
		} catch (JSONException e) {}
		return wsdata;
	}

	/**
	 * Collects the whole stream in 1 KiB chunks and decodes once at the end, so a multi-byte UTF-8
	 * character split across two chunks still decodes correctly. On ProtocolException it returns
	 * the bytes received so far. The stream is not closed here.
	 */
	public String InputStreamToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
		}
		catch(java.net.ProtocolException e){
			System.out.println(baos.toString("UTF-8"));
		}
		return baos.toString("UTF-8");
	}

	public JSONObject refreshResponsa() throws MalformedURLException, IOException, JSONException {
		return this.doRefreshResponsa(false);
	}

	/**
	 * force skips the cache; it is a Boolean, so passing null throws NullPointerException when it
	 * is unboxed.
	 */
	public JSONObject doRefreshResponsa(Boolean force) throws MalformedURLException, IOException, JSONException {

		String sURL = getWSAddr() + "Get_Responsa";

		if (! force) {
			if (dObteveResponsa != null) {
				// isToday compares against the device's local calendar day, so a reply fetched
				// just before midnight is refetched just after it.
				if (android.text.format.DateUtils.isToday(dObteveResponsa.getTime())) {
					return responsa;
				}
			}
		}

		URL url = new URL(sURL);
		HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("Content-Type", "application/json");
		urlConnection.setRequestProperty("Content-Encoding", "identity");
		urlConnection.setRequestProperty("Accept-Encoding", "identity");
		urlConnection.setRequestProperty("X-CNS-ConnectionOpen", "*");
		try {
			urlConnection.setDoOutput(true);
			// A chunk length of 0 selects the default chunk size, so the body length is not needed
			// before writing.
			urlConnection.setChunkedStreamingMode(0);
			PrintStream out = new PrintStream(urlConnection.getOutputStream());

			JSONObject wsdata = this.getAutenticacao();
			JSONObject responsa = new JSONObject();

			responsa.put("DECRYPT", "true");
			wsdata.put("GETRESPONSA", responsa);

			String json = wsdata.toString();
			out.println(json);

			InputStream in = new BufferedInputStream(urlConnection.getInputStream());

			// A reply that is not a JSON object throws JSONException here, before the cache and
			// its timestamp are replaced.
			this.responsa = new JSONObject(InputStreamToString(in));
			this.dObteveResponsa = new Date();

			return this.responsa;
		} finally {
			urlConnection.disconnect();
		}
	}

	public JSONObject refreshProgramacao() throws MalformedURLException, IOException, JSONException {
		return this.doRefreshProgramacao(false);
	}

	public JSONObject doRefreshProgramacao(Boolean force) throws MalformedURLException, IOException, JSONException {

		String sURL = getWSAddr() + "Get_Cinema_Programacao";

		if (! force) {
			if (dObteveProgramacao != null) {
				if (android.text.format.DateUtils.isToday(dObteveProgramacao.getTime())) {
					return programacao;
				}
			}
		}

		URL url = new URL(sURL);
		HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		urlConnection.setRequestProperty("Content-Type", "application/json");
		urlConnection.setRequestProperty("Content-Encoding", "identity");
		urlConnection.setRequestProperty("Accept-Encoding", "identity");
		urlConnection.setRequestProperty("X-CNS-ConnectionOpen", "*");
		try {
			urlConnection.setDoOutput(true);
			urlConnection.setChunkedStreamingMode(0);
			PrintStream out = new PrintStream(urlConnection.getOutputStream());

			JSONObject wsdata = this.getAutenticacao();
			JSONObject getProg = new JSONObject();

			Date hoje = new Date();
			// Requests a two-day window: DATAINI is today and DATAFIN is one day later.
			// Calendar.add rolls over months and years, so the 31st of a 31-day month gives the
			// 1st of the next.
			getProg.put("DATAINI", android.text.format.DateFormat.format("yyyy-MM-dd", hoje.getTime()));
			Calendar c = Calendar.getInstance();
			c.setTime(hoje);
			c.add(Calendar.DATE, 1);
			getProg.put("DATAFIN", android.text.format.DateFormat.format("yyyy-MM-dd", c.getTime()));

			// An empty CXM_AUTENTICA object is sent alongside AUTENTICACAO.
			wsdata.put("CXM_AUTENTICA", new JSONObject("{}"));
			wsdata.put("GETPROG", getProg);

			String json = wsdata.toString();
			out.println(json);

			String t = InputStreamToString(urlConnection.getInputStream());

			this.programacao = new JSONObject(t);
			this.dObteveProgramacao = new Date();

			return programacao;
		} finally {
			urlConnection.disconnect();
		}
	}

	/**
	 * The caller's start and end strings are sent unchanged and unchecked; the reply is returned
	 * without touching programacao or its timestamp.
	 */
	public JSONObject getProgramacao(String ini, String fin) throws MalformedURLException, IOException, JSONException {

		String sURL = getWSAddr() + "Get_Cinema_Programacao";

		URL url = new URL(sURL);
		HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		urlConnection.setRequestProperty("Content-Type", "application/json");
		urlConnection.setRequestProperty("Content-Encoding", "identity");
		urlConnection.setRequestProperty("Accept-Encoding", "identity");
		urlConnection.setRequestProperty("X-CNS-ConnectionOpen", "*");
		try {
			urlConnection.setDoOutput(true);
			urlConnection.setChunkedStreamingMode(0);
			PrintStream out = new PrintStream(urlConnection.getOutputStream());

			JSONObject wsdata = this.getAutenticacao();
			JSONObject getProg = new JSONObject();

			getProg.put("DATAINI", ini);
			getProg.put("DATAFIN", fin);

			wsdata.put("CXM_AUTENTICA", new JSONObject("{}"));
			wsdata.put("GETPROG", getProg);

			String json = wsdata.toString();
			out.println(json);

			String t = InputStreamToString(urlConnection.getInputStream());

			return new JSONObject(t);
		} finally {
			urlConnection.disconnect();
		}
	}

	/**
	 * Sends one VALIDATICKET request and returns the raw reply. LoginFragment calls it with
	 * idTicket "PING" and reads ReturnOfCinema_ValidaTicket.VALIDACAO.VERSAO from it.
	 */
	public JSONObject validaTicket(String usuario, String flow, String sessoes, String idTicket, boolean direto, String tipoTicket, String idRequest) throws MalformedURLException, IOException, JSONException {
		String sURL = getWSAddr() + "Cinema_ValidaTicket";

		URL url = new URL(sURL);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestProperty("Content-Type", "application/json");
		urlConnection.setRequestProperty("Content-Encoding", "identity");
		urlConnection.setRequestProperty("Accept-Encoding", "identity");
		urlConnection.setRequestProperty("X-CNS-ConnectionOpen", "*");
		// Connect and read limits are 10 s each, raised to 60 s for REG_HIST_FRAUDE. tipoTicket
		// must be non-null, or equalsIgnoreCase throws before anything is sent.
		urlConnection.setConnectTimeout(10000);
		urlConnection.setReadTimeout(10000);

		if (tipoTicket.equalsIgnoreCase("REG_HIST_FRAUDE")) {
			urlConnection.setConnectTimeout(60000);
			urlConnection.setReadTimeout(60000);
		}

		try {
			urlConnection.setDoOutput(true);
			urlConnection.setChunkedStreamingMode(0);
			PrintStream out = new PrintStream(urlConnection.getOutputStream());

			JSONObject wsdata = this.getAutenticacao();
			JSONObject valida = new JSONObject();

			valida.put("USUARIO", usuario);
			valida.put("FLUXO", flow);
			valida.put("SESSOES", sessoes);
			valida.put("IDTICKET", idTicket);
			// The boolean travels as "*" for true and an empty string for false.
			valida.put("DIRETO", (direto ? "*" : ""));
			// Sends this build's VERSION_CODE as a number.
			valida.put("VERSAO", BuildConfig.VERSION_CODE);
			valida.put("TIPOTICKET", tipoTicket);
			valida.put("IDREQUEST", idRequest);

			wsdata.put("VALIDATICKET", valida);

			String json = wsdata.toString();
			out.println(json);

			String t = this.InputStreamToString(urlConnection.getInputStream());

			System.out.println(t);

			return new JSONObject(t);
		} finally {
			urlConnection.disconnect();
		}
	}
}
