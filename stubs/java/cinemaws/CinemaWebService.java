package cinemaws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cinema's web service, which cannot be had here: a small HTTP server on
 * 127.0.0.1 answering the JSON POSTs ConsumoWS sends (Get_Responsa, Get_Cinema_Programacao,
 * Cinema_ValidaTicket) from the data file cinemaws.json beside it. It keeps the tickets' state
 * (inside, entered, freed after a fraud question) while it runs. Session times in the data are
 * days (DIA) and minutes (MINUTOS) from the minute it starts, kept within their day.
 */
public class CinemaWebService implements HttpHandler {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, JSONObject> sessoes = new LinkedHashMap<>();
    private final Map<String, JSONObject> ingressos = new LinkedHashMap<>();
    private final Map<String, JSONObject> movimentos = new HashMap<>();
    /** Every REG_HIST_FRAUDE received, as its IDTICKET fields. */
    public final JSONArray historicoFraude = new JSONArray();

    private CinemaWebService(int port) throws IOException, JSONException {
        InputStream in = CinemaWebService.class.getResourceAsStream("/cinemaws.json");
        data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        LocalDateTime base = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        JSONArray arr = data.getJSONArray("SESSOES");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.getJSONObject(i);
            LocalDate dia = base.toLocalDate().plusDays(s.getInt("DIA"));
            LocalDateTime inicio = base.plusDays(s.getInt("DIA")).plusMinutes(s.getInt("MINUTOS"));
            if (inicio.toLocalDate().isBefore(dia)) {
                inicio = dia.atStartOfDay();
            } else if (inicio.toLocalDate().isAfter(dia)) {
                inicio = dia.atTime(LocalTime.of(23, 59));
            }
            s.put("DATASESSAO", inicio.format(ISO));
            sessoes.put(s.getString("IDPROG"), s);
        }
        arr = data.getJSONArray("INGRESSOS");
        for (int i = 0; i < arr.length(); i++) {
            ingressos.put(arr.getJSONObject(i).getString("CODIGO"), arr.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts the server on the given port of 127.0.0.1 (0 for a free one). */
    public static CinemaWebService start(int port) throws IOException, JSONException {
        return new CinemaWebService(port);
    }

    /** The address to save as the app's "wslink". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String metodo = path.substring(path.lastIndexOf('/') + 1);
        byte[] resposta;
        int status = 200;
        try {
            JSONObject req = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject ret = new JSONObject();
            JSONArray erros = new JSONArray();
            ret.put("ERROS", erros);
            JSONObject auth = req.optJSONObject("AUTENTICACAO");
            if (auth == null || !data.getString("USUARIO").equals(auth.optString("USUARIO"))
                    || !data.getString("SENHA").equals(auth.optString("SENHA"))) {
                erros.put(erro(401, "Usuário ou senha do WebService inválidos"));
            } else if (metodo.equals("Get_Responsa")) {
                ret.put("RESPONSAVEIS", data.getJSONArray("RESPONSAVEIS"));
            } else if (metodo.equals("Get_Cinema_Programacao")) {
                ret.put("PROGS", programacao(req.getJSONObject("GETPROG")));
            } else if (metodo.equals("Cinema_ValidaTicket")) {
                ret.put("VALIDACAO", valida(req.getJSONObject("VALIDATICKET"), erros));
            } else {
                status = 404;
            }
            resposta = new JSONObject().put("ReturnOf" + metodo, ret).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            resposta = e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, resposta.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(resposta);
        }
    }

    private static JSONObject erro(int cod, String desc) throws JSONException {
        return new JSONObject().put("ERRO_COD", cod).put("ERRO_DESC", desc);
    }

    /** Sessions whose day lies between DATAINI and DATAFIN, both included, with their counts. */
    private JSONArray programacao(JSONObject getProg) throws JSONException {
        LocalDate ini = LocalDate.parse(getProg.getString("DATAINI"));
        LocalDate fin = LocalDate.parse(getProg.getString("DATAFIN"));
        JSONArray progs = new JSONArray();
        for (JSONObject s : sessoes.values()) {
            LocalDate dia = LocalDateTime.parse(s.getString("DATASESSAO"), ISO).toLocalDate();
            if (dia.isBefore(ini) || dia.isAfter(fin)) {
                continue;
            }
            JSONObject p = new JSONObject();
            for (String campo : new String[]{"IDPROG", "CODSALA_DESC", "DATASESSAO", "TEMPO", "IDFILME_DESC",
                    "IDFILMEPAI_DESC", "CPOC", "CHECKIN_CODLIBERACAO"}) {
                p.putOpt(campo, s.opt(campo));
            }
            int vendidos = s.getInt("VENDIDOS");
            int entradas = s.getInt("ENTRADAS");
            for (JSONObject t : ingressos.values()) {
                if (t.getString("IDPROG").equals(s.getString("IDPROG"))) {
                    vendidos += t.optBoolean("DEVOLVIDO") ? 0 : 1;
                    entradas += t.optBoolean("ENTROU") ? 1 : 0;
                }
            }
            p.put("CPOU", vendidos);
            p.put("CPOE", entradas);
            progs.put(p);
        }
        return progs;
    }

    private JSONObject valida(JSONObject v, JSONArray erros) throws JSONException {
        String tipo = v.optString("TIPOTICKET");
        String id = v.optString("IDTICKET");
        boolean entrada = v.optString("FLUXO").equals("E");
        List<String> controladas = Arrays.asList(v.optString("SESSOES").split(";"));
        JSONObject val = new JSONObject().put("VERSAO", 4).put("TICKET_VALIDADO", false)
                .put("TICKET_MENSAGEM_ID", 0).put("TICKET_MENSAGEM", "");
        if (tipo.equals("AUT_GERENTE")) {
            Map<String, String> campos = campos(id);
            JSONArray resps = data.getJSONArray("RESPONSAVEIS");
            for (int i = 0; i < resps.length(); i++) {
                JSONObject r = resps.getJSONObject(i);
                if (r.getString("RESP_USUAR").equals(campos.get("Usuario"))
                        && Arrays.asList(r.getString("GRUPOS").split(";")).contains("GERENTE")
                        && md5(r.getString("RESP_SENHA")).equals(campos.get("SenhaMD5"))) {
                    erros.put(erro(200, "Autorizado"));
                    return val;
                }
            }
            erros.put(erro(403, "Usuário não é gerente ou a senha não confere"));
        } else if (tipo.equals("REG_HIST_FRAUDE")) {
            Map<String, String> campos = campos(id);
            historicoFraude.put(new JSONObject(campos));
            JSONObject t = movimentos.get(campos.get("IDMOV"));
            String resposta = campos.get("CodResposta");
            if (t != null && (data.getJSONObject("FRAUDE").optString(resposta + "_ACAO").equals("LIBERAR")
                    || ("AUT_GERENTE".equals(campos.get("CodPergunta")) && "AUTGER_AUTORIZADO".equals(resposta)))) {
                t.put("LIBERADO", true);
            }
            val.put("TICKET_VALIDADO", true);
        } else if (tipo.equals("CPF") || tipo.equals("NT_CODBAR")) {
            JSONArray tickets = new JSONArray();
            for (JSONObject t : ingressos.values()) {
                if (t.getString(tipo.equals("CPF") ? "CPF" : "VENDA").equals(id) && controladas.contains(t.getString("IDPROG"))) {
                    JSONObject s = sessoes.get(t.getString("IDPROG"));
                    tickets.put(new JSONObject().put("CODIGO", t.getString("CODIGO"))
                            .put("TITULOFILME", s.getString("IDFILME_DESC")).put("SALA", s.getString("CODSALA_DESC"))
                            .put("CODLUGAR", t.getString("CODLUGAR")).put("DATASESSAO", s.getString("DATASESSAO"))
                            .put("DESCR_INGRESSO", t.getString("DESCR_INGRESSO")).put("DESCR_SETOR", t.getString("DESCR_SETOR"))
                            .put("STATUS_ID", t.optBoolean("DENTRO") != entrada ? "0" : "1")
                            .put("DEVOLVIDO", t.optBoolean("DEVOLVIDO") ? "*" : "")
                            .put("CHECKIN", t.optBoolean("CHECKIN") ? "*" : ""));
                }
            }
            val.put("TICKET_VALIDADO", true).put("TICKET_MENSAGEM_ID", 21).put("TICKETS", tickets);
        } else if (tipo.equals("CODBARRA")) {
            codBarra(ingressos.get(id), entrada, controladas, val);
        } else if (!tipo.isEmpty()) {
            erros.put(erro(400, "TIPOTICKET desconhecido: " + tipo));
        }
        return val;
    }

    private void codBarra(JSONObject t, boolean entrada, List<String> controladas, JSONObject val) throws JSONException {
        String recusa = null;
        if (t == null) {
            recusa = "Ingresso não encontrado";
        } else if (t.optBoolean("DEVOLVIDO")) {
            recusa = "Ingresso devolvido";
        } else if (!controladas.contains(t.getString("IDPROG"))) {
            recusa = "Ingresso não pertence às sessões controladas";
        } else if (entrada && t.optBoolean("DENTRO")) {
            recusa = "Ingresso já registrou entrada";
        } else if (!entrada && !t.optBoolean("DENTRO")) {
            recusa = "Ingresso não registrou entrada";
        }
        if (recusa != null) {
            val.put("TICKET_MENSAGEM_ID", 1).put("TICKET_MENSAGEM", recusa);
        } else if (entrada && t.optBoolean("FRAUDE") && !t.optBoolean("LIBERADO")) {
            String idMov = "MOV" + (movimentos.size() + 1);
            movimentos.put(idMov, t);
            JSONObject perguntas = new JSONObject(data.getJSONObject("FRAUDE").toString()).put("ENV_IDMOV", idMov);
            val.put("TICKET_MENSAGEM_ID", 9).put("TICKET_MENSAGEM", perguntas.toString());
        } else {
            t.put("DENTRO", entrada);
            if (entrada) {
                t.put("ENTROU", true);
            }
            val.put("TICKET_VALIDADO", true)
                    .put("TICKET_MENSAGEM_ID", entrada ? t.optInt("MENSAGEM_ID", 0) : 0)
                    .put("TICKET_MENSAGEM", entrada ? t.optString("MENSAGEM", "Entrada liberada") : "Saída registrada");
        }
    }

    /** "A=1;B=2" as a map. */
    private static Map<String, String> campos(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String par : s.split(";")) {
            int i = par.indexOf('=');
            if (i > 0) {
                m.put(par.substring(0, i), par.substring(i + 1));
            }
        }
        return m;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%32s", new BigInteger(1, d).toString(16)).replace(' ', '0');
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
