/*
 * Stand-in for the app's API server (ApiUrls.baseUrl), which cannot be had: a loopback HTTP server
 * that answers qsearch from the questions and answers in qa.tsv, checkversion with the release
 * that qa.tsv offers, and keeps the usage reports that start?action=... sends.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    private final HttpServer server;
    private final String base;
    private final List<String[]> answers = new ArrayList<String[]>();
    private volatile String[] release;
    private final List<Map<String, String>> reports =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/mobileapi/";
        BufferedReader in = new BufferedReader(new InputStreamReader(
                ApiServer.class.getResourceAsStream("/qa.tsv"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] row = line.replace("{base}", base).split("\t", -1);
            if (row[0].equals("release")) {
                release = row;
            } else if (row[0].equals("answer")) {
                answers.add(row);
            }
        }
        in.close();
        server.createContext("/mobileapi/", this::handle);
        server.start();
    }

    /** The address to set as ApiUrls.baseUrl. */
    public String baseUrl() {
        return base;
    }

    /** Offers another release from now on. */
    public void offerRelease(String versionName, int versionCode) {
        release = new String[] {"release", versionName, String.valueOf(versionCode), "0", "", "",
                base + "download/xiaozhi-" + versionName + ".apk"};
    }

    /** The usage reports so far, each its query parameters. */
    public List<Map<String, String>> reports() {
        synchronized (reports) {
            return new ArrayList<Map<String, String>>(reports);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/mobileapi/".length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        try {
            if (path.equals("qsearch")) {
                body = search(query.get("word")).toString();
            } else if (path.equals("checkversion")) {
                body = checkVersion().toString();
            } else if (path.equals("start")) {
                reports.add(query);
                body = new JSONObject().put("errNo", 0).toString();
            } else if (path.equals("page")) {
                reply(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>"
                        + query.get("q") + "</h1></body></html>");
                return;
            } else {
                reply(exchange, 404, "text/plain", "not found");
                return;
            }
        } catch (JSONException e) {
            reply(exchange, 500, "text/plain", e.toString());
            return;
        }
        reply(exchange, 200, "application/json; charset=utf-8", body);
    }

    private JSONObject search(String word) throws JSONException {
        JSONObject data = new JSONObject();
        String[] close = null;
        for (String[] row : answers) {
            if (row[2].equals(word)) {
                int type = Integer.parseInt(row[1]);
                data.put("type", type).put("answer", row[3]);
                data.put("titleUrl", row[4]).put("miknowUrl", type == 3 ? row[4] : "");
                return new JSONObject().put("errNo", 0).put("data", data);
            }
            if (close == null && word != null && isClose(word, row[2])) {
                close = row;
            }
        }
        if (close != null) {
            data.put("type", 4).put("srs", close[2]).put("url", close[4]);
            data.put("answers", new JSONArray().put(new JSONObject().put("answer", close[3])));
        } else {
            data.put("type", 2);
        }
        return new JSONObject().put("errNo", 0).put("data", data);
    }

    /** Close: one holds the other, or they differ in at most a third of the question's length. */
    static boolean isClose(String word, String question) {
        if (word.isEmpty()) {
            return false;
        }
        if (question.contains(word) || word.contains(question)) {
            return true;
        }
        int[] prev = new int[question.length() + 1];
        int[] cur = new int[question.length() + 1];
        for (int j = 0; j <= question.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= word.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= question.length(); j++) {
                int same = word.charAt(i - 1) == question.charAt(j - 1) ? 0 : 1;
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + same);
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[question.length()] <= question.length() / 3;
    }

    private JSONObject checkVersion() throws JSONException {
        String[] r = release;
        JSONObject data = new JSONObject().put("versionName", r[1])
                .put("versionCode", Integer.parseInt(r[2])).put("update_type", Integer.parseInt(r[3]))
                .put("title", r[4]).put("content", r[5]).put("location", r[6]);
        return new JSONObject().put("errNo", 0).put("data", data);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    static void reply(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
