/*
 * Stand-in for the speech recognition server (VoiceRecognitionConfig.serverUrl), which cannot be
 * had: a loopback HTTP server that reads the SDK's multipart posts, keeps each session's audio by
 * global_key in idx order, answers every chunk, and answers a session's last chunk (negative idx)
 * with the text it was started with, as recognising Mandarin speech is beyond it. A session that
 * carried no audio gets err_no -4. Statistics posts (protocol 200) are kept, decoded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionServer {

    private static final byte[] DELIMITER =
            "\r\n----BD**VR++LIB".getBytes(StandardCharsets.ISO_8859_1);
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]+)\"");

    private final HttpServer server;
    private final String text;
    private final Map<String, TreeMap<Integer, byte[]>> sessions =
            new HashMap<String, TreeMap<Integer, byte[]>>();
    private final List<String> statistics = new ArrayList<String>();
    private long corpusNo = 0;

    public RecognitionServer(String text) throws IOException {
        this.text = text;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to set as the SDK's server url (Constants.vseUrl). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/echo.fcgi";
    }

    /** The audio a session has sent so far, its chunks in idx order. */
    public synchronized byte[] audio(String globalKey) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        TreeMap<Integer, byte[]> chunks = sessions.get(globalKey);
        if (chunks != null) {
            for (byte[] chunk : chunks.values()) {
                all.write(chunk, 0, chunk.length);
            }
        }
        return all.toByteArray();
    }

    /** The global keys of the sessions so far. */
    public synchronized List<String> sessions() {
        return new ArrayList<String>(sessions.keySet());
    }

    /** The statistics posts so far, decoded to their JSON text. */
    public synchronized List<String> statistics() {
        return new ArrayList<String>(statistics);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, byte[]> form = parseForm(body);
        String answer;
        try {
            if ("200".equals(field(form, "protocol"))) {
                synchronized (this) {
                    statistics.add(decodeStatistics(form.get("content")));
                }
                ApiServer.reply(exchange, 200, "text/plain", "");
                return;
            }
            answer = recognise(form).toString();
        } catch (RuntimeException | JSONException e) {
            ApiServer.reply(exchange, 400, "text/plain", e.toString());
            return;
        }
        ApiServer.reply(exchange, 200, "application/json; charset=utf-8", answer);
    }

    private synchronized JSONObject recognise(Map<String, byte[]> form) throws JSONException {
        int idx = Integer.parseInt(field(form, "idx"));
        byte[] audio = form.get("content") == null ? new byte[0] : form.get("content");
        TreeMap<Integer, byte[]> chunks = sessions.get(field(form, "global_key"));
        if (chunks == null) {
            chunks = new TreeMap<Integer, byte[]>();
            sessions.put(field(form, "global_key"), chunks);
        }
        chunks.put(Math.abs(idx), audio);
        JSONObject result = new JSONObject().put("idx", idx).put("corpus_no", ++corpusNo);
        JSONObject reply = new JSONObject().put("result", result);
        if (idx >= 0) {
            result.put("err_no", 0);
            return reply;
        }
        // Chunks are only made from audio, so a last chunk numbered above 1 had audio before it.
        if (audio.length == 0 && idx == -1) {
            result.put("err_no", -4);
            return reply;
        }
        result.put("err_no", 0);
        return reply.put("content", new JSONObject().put("item", new JSONArray().put(text)));
    }

    private static String field(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart body by name; each part's value is kept as bytes. */
    static Map<String, byte[]> parseForm(byte[] body) {
        Map<String, byte[]> form = new HashMap<String, byte[]>();
        int start = indexOf(body, DELIMITER, 0);
        while (start >= 0) {
            int partStart = start + DELIMITER.length;
            int next = indexOf(body, DELIMITER, partStart);
            int partEnd = next < 0 ? body.length : next;
            String head = new String(body, partStart, Math.min(partEnd - partStart, 200),
                    StandardCharsets.ISO_8859_1);
            int headEnd = head.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(head);
            if (headEnd >= 0 && name.find()) {
                int valueStart = partStart + headEnd + 4;
                byte[] value = new byte[partEnd - valueStart];
                System.arraycopy(body, valueStart, value, 0, value.length);
                form.put(name.group(1), value);
            }
            start = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Base64 of gzip whose two magic bytes the SDK overwrote. */
    private static String decodeStatistics(byte[] content) {
        try {
            byte[] zipped = Base64.getDecoder().decode(content);
            zipped[0] = 0x1f;
            zipped[1] = (byte) 0x8b;
            return new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
