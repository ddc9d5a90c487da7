/*
 * Stand-in for the app maker's voice/licence server (the real one can't be had). It answers the
 * app's actions (POST form to http://host:port/<action>) from the request's own data: voices are
 * made by espeak-ng's Persian voice; registration is recorded but every activation, recovery and
 * purchase is refused. Notes/configs for get_info come from an optional JSON file
 * {"notes":[{id,title,sub_title,layout_type,url,package,type,allow_cancel,max_try}],"configs":{..}}.
 * Run: java -cp <org.json, e.g. android-all.jar> stubs/host/server/VoiceServer.java PORT [notes.json]
 * In-process: VoiceServer.start(0, null), url(), getLog(), stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class VoiceServer {

    static final int MAX_ITEMS = 200;

    public static class Hit {
        public final String action;
        public final Map<String, String> params;

        Hit(String action, Map<String, String> params) {
            this.action = action;
            this.params = params;
        }
    }

    private final List<Hit> log = new CopyOnWriteArrayList<>();
    private final Map<Long, String> done = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();
    private final ExecutorService synth = Executors.newSingleThreadExecutor();
    private HttpServer http;
    private JSONObject notes;

    public static VoiceServer start(int port, File notesOrNull) throws Exception {
        VoiceServer s = new VoiceServer();
        if (notesOrNull != null)
            s.notes = new JSONObject(new String(Files.readAllBytes(notesOrNull.toPath()), StandardCharsets.UTF_8));
        s.http = HttpServer.create(new InetSocketAddress(port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + getPort() + "/";
    }

    public List<Hit> getLog() {
        return log;
    }

    public void stop() {
        http.stop(0);
        synth.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject out = null;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            String action = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> p = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            log.add(new Hit(action, p));
            out = answer(action, p);
            if (out == null)
                status = 404;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        // never an empty body: Volley 1.0.x fails on an empty error body before seeing the status
        byte[] body = (out == null ? "error " + status : out.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private JSONObject answer(String action, Map<String, String> p) throws Exception {
        JSONObject r = new JSONObject();
        switch (action) {
            case "add_tts":
                if (!"1".equals(p.get("tts_version")))
                    return r.put("success", false).put("error", "version");
                final JSONArray items = new JSONArray(p.get("mydata"));
                if (items.length() > MAX_ITEMS)
                    return r.put("success", false).put("error", "limit-size");
                final long id = lastId.incrementAndGet();
                synth.submit(() -> {
                    try {
                        List<JSONObject> output = IntStream.range(0, items.length()).parallel()
                                .mapToObj(i -> speak(items.optJSONObject(i))).collect(Collectors.toList());
                        done.put(id, new JSONObject().put("output", new JSONArray(output)).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                return r.put("success", true).put("id", id);
            case "get_tts":
                String result = done.get(Long.parseLong(p.get("request_id")));
                if (result == null)
                    return r.put("success", false).put("error", "wait");
                return r.put("success", true).put("result", result);
            case "reg_user":
                for (String key : new String[]{"name", "lastname", "mobile"})
                    if (p.get(key) == null || p.get(key).isEmpty())
                        return r.put("success", false).put("error", key);
                return r.put("success", true).put("isActive", false);
            case "active_code":
            case "recover":
            case "set_buy":
                return r.put("success", false);
            case "get_info":
                r.put("is_active", false).put("is_free", false);
                if (notes == null)
                    return r;
                int last = Integer.parseInt(p.getOrDefault("last_note_id", "0"));
                JSONArray canceled = new JSONArray(p.getOrDefault("canceled_notes", "[]"));
                JSONArray all = notes.optJSONArray("notes");
                JSONArray fresh = new JSONArray(), again = new JSONArray();
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject note = all.getJSONObject(i);
                    if (note.getInt("id") > last)
                        fresh.put(note);
                    for (int j = 0; j < canceled.length(); j++)
                        if (canceled.optInt(j) == note.getInt("id"))
                            again.put(note);
                }
                r.put("notes", fresh).put("canceled_notes", again);
                if (notes.has("configs"))
                    r.put("configs", notes.getJSONObject("configs"));
                return r;
            case "addClick":
                return r.put("success", true);
        }
        return null;
    }

    private static JSONObject speak(JSONObject item) {
        try {
            if (item.has("sms"))
                return new JSONObject().put("id", 0).put("sms", voice(item.getString("sms")));
            return new JSONObject().put("id", item.getLong("id")).put("name", voice(item.optString("name")))
                    .put("phone", voice(item.optString("phone"))).put("alias", voice(item.optString("alias")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Base64 of 16-bit little-endian mono PCM at 22050 Hz: espeak-ng's WAV without its 44-byte header. */
    static String voice(String text) throws Exception {
        if (text.isEmpty())
            return "";
        Process proc = new ProcessBuilder("espeak-ng", "-v", "fa", "--stdout", "--", text).start();
        byte[] wav = proc.getInputStream().readAllBytes();
        proc.waitFor();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(wav, 44, wav.length));
    }

    public static void main(String[] args) throws Exception {
        VoiceServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("VoiceServer at " + s.url());
    }
}
