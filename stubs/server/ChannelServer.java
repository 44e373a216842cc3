// Stand-in for the channel service the app talks to (pref_ezchannel_url and pref_iezvu_url):
// a small HTTP server on 127.0.0.1 that keeps its state in memory. Users, their channels, the
// report secret and the script versions come from the data file (data.properties beside this file).
// Run: java stubs/server/ChannelServer.java PORT DATAFILE
// Tests can read back what it stored with GET /debug/state.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class ChannelServer {
    private static final String[] CHANNEL_TEXT = {"id", "uid", "cid", "title", "photo", "description"};
    private static final String[] CHANNEL_FLAGS = {"public", "friend", "isAudio", "bind", "subscribed", "repeat"};

    private static Properties data = new Properties();
    private static Map<String, String> users = new LinkedHashMap<>();            // token -> user name
    private static Map<String, Integer> counts = new LinkedHashMap<>();          // cid -> count
    private static Map<String, Map<String, String>> records = new LinkedHashMap<>();
    private static Map<String, String> objectIds = new LinkedHashMap<>();        // page -> object_id
    private static List<Map<String, String>> histories = new ArrayList<>();
    private static List<Map<String, String>> reports = new ArrayList<>();
    private static List<Map<String, String>> moves = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        for (String name : list(data.getProperty("users"))) {
            users.put(data.getProperty("user." + name + ".token"), name);
            for (String cid : list(data.getProperty("user." + name + ".channels"))) {
                counts.put(cid, Integer.parseInt(data.getProperty("channel." + cid + ".count", "0")));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ChannelServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ChannelServer listening on http://127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange ex) {
        try {
            // the raw path, as a web server routes it: "/static%2Fversion.js" is not "/static/version.js"
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
            String body = readBody(ex.getRequestBody());
            if ("GET".equals(method) && "/".equals(path)) {
                send(ex, 200, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Channel portal</title>"
                        + "<script src=\"/static/version.js\"></script></head>\n"
                        + "<body><h1>Channel portal</h1><p>Local stand-in portal page.</p></body></html>\n");
            } else if ("GET".equals(method) && "/ez/channel/collection".equals(path)) {
                collection(ex, query);
            } else if ("POST".equals(method) && "/ez/channel/movie/create".equals(path)) {
                create(ex, parse(body));
            } else if ("POST".equals(method) && "/ez/channel/movie/move".equals(path)) {
                move(ex, parse(body));
            } else if ("POST".equals(method) && "/api/v1/histories".equals(path)) {
                history(ex, parse(body));
            } else if ("POST".equals(method) && "/ez/report/error".equals(path)) {
                report(ex, query, body);
            } else if ("GET".equals(method) && "/static/version.js".equals(path)) {
                send(ex, 200, "application/javascript", "window.ezchannelVersion = {\"release_version\":"
                        + q(data.getProperty("release_version", "1.0.0")) + "};\n");
            } else if ("GET".equals(method) && "/view/updatejs.php".equals(path)) {
                String version = data.getProperty("script_version", "1.0.0");
                send(ex, 200, "application/javascript", "/* AM_JAVASCRIPT_VERSION: " + version + "; */\n"
                        + "window.AM_SCRIPT_VERSION = " + q(version) + ";\n");
            } else if ("GET".equals(method) && ("/sso_login".equals(path) || "/sso_logout".equals(path))) {
                String redirect = query.get("redirect_url");
                if (redirect == null) {
                    send(ex, 400, "text/plain", "redirect_url is missing\n");
                    return;
                }
                if ("/sso_login".equals(path)) {
                    String token = users.keySet().iterator().next();
                    redirect = redirect + (redirect.contains("?") ? "&" : "?") + "token=" + token;
                }
                ex.getResponseHeaders().set("Location", redirect);
                send(ex, 302, "text/plain", "");
            } else if ("GET".equals(method) && "/debug/state".equals(path)) {
                send(ex, 200, "application/json", "{\"records\":" + json(new ArrayList<>(records.values()))
                        + ",\"moves\":" + json(moves) + ",\"histories\":" + json(histories)
                        + ",\"reports\":" + json(reports) + "}");
            } else {
                send(ex, 404, "text/plain", "not found\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // page counts from 1; the app asks for page 1 with 25 per page
    private static void collection(HttpExchange ex, Map<String, String> query) throws Exception {
        String name = users.get(query.get("token"));
        if (name == null) {
            send(ex, 401, "application/json", "{\"status\":false,\"error\":401}");
            return;
        }
        List<String> cids = list(data.getProperty("user." + name + ".channels"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int perPage = Integer.parseInt(query.getOrDefault("itemPerPage", "25"));
        StringBuilder out = new StringBuilder("{\"data\":[");
        for (int i = Math.max(0, (page - 1) * perPage); i < cids.size() && i < page * perPage; i++) {
            String cid = cids.get(i);
            String prefix = "channel." + cid + ".";
            if (out.charAt(out.length() - 1) != '[') out.append(',');
            out.append('{');
            for (String key : CHANNEL_TEXT) {
                String value = "cid".equals(key) ? cid : "uid".equals(key) ? name
                        : data.getProperty(prefix + key, "id".equals(key) ? cid : "");
                out.append(q(key)).append(':').append(q(value)).append(',');
            }
            for (String key : CHANNEL_FLAGS) {
                out.append(q(key)).append(':').append(Boolean.parseBoolean(data.getProperty(prefix + key))).append(',');
            }
            out.append("\"count\":").append(counts.get(cid)).append(",\"owner\":{\"id\":").append(q(name))
                    .append(",\"picture\":").append(q(data.getProperty("user." + name + ".picture", ""))).append("}}");
        }
        send(ex, 200, "application/json", out.append("]}").toString());
    }

    private static void create(HttpExchange ex, Map<String, String> form) throws Exception {
        if (users.get(form.get("token")) == null) {
            send(ex, 200, "application/json", "{\"status\":false,\"error\":401}");
            return;
        }
        Map<String, String> record = new LinkedHashMap<>();
        record.put("id", String.valueOf(records.size() + 1));
        record.put("type", form.getOrDefault("source_type", "html"));
        record.put("name", form.getOrDefault("name", ""));
        record.put("url", form.getOrDefault("url", ""));
        record.put("image", form.getOrDefault("image", ""));
        records.put(record.get("id"), record);
        Map<String, String> shown = new LinkedHashMap<>(record);
        shown.remove("image");
        send(ex, 200, "application/json", "{\"status\":true,\"record\":" + q(json(shown)) + "}");
    }

    private static void move(HttpExchange ex, Map<String, String> form) throws Exception {
        String name = users.get(form.get("token"));
        String cid = form.get("cid");
        String mid = form.get("mid");
        int error = 0;
        if (name == null) {
            error = 401;
        } else if (!list(data.getProperty("user." + name + ".channels")).contains(cid) || !records.containsKey(mid)) {
            error = 404;
        }
        if (error != 0) {
            send(ex, 200, "application/json", "{\"status\":false,\"error\":" + error + "}");
            return;
        }
        counts.put(cid, counts.get(cid) + 1);
        Map<String, String> moved = new LinkedHashMap<>();
        moved.put("cid", cid);
        moved.put("mid", mid);
        moves.add(moved);
        send(ex, 200, "application/json", "{\"status\":true}");
    }

    private static void history(HttpExchange ex, Map<String, String> form) throws Exception {
        if (users.get(form.get("token")) == null) {
            send(ex, 200, "application/json", "{\"status\":false,\"error\":401}");
            return;
        }
        String page = form.getOrDefault("page", "");
        if (!objectIds.containsKey(page)) objectIds.put(page, String.valueOf(objectIds.size() + 1));
        Map<String, String> entry = new LinkedHashMap<>(form);
        entry.remove("token");
        entry.put("id", String.valueOf(histories.size() + 1));
        entry.put("object_id", objectIds.get(page));
        histories.add(entry);
        send(ex, 200, "application/json", "{\"id\":" + q(entry.get("id")) + ",\"page\":" + q(page)
                + ",\"object_id\":" + q(entry.get("object_id")) + ",\"title\":" + q(form.getOrDefault("title", "")) + "}");
    }

    // c must be the signature EzReportManager.sign makes for e, and e (Unix seconds) not yet passed
    private static void report(HttpExchange ex, Map<String, String> query, String body) throws Exception {
        long expire;
        try {
            expire = Long.parseLong(query.get("e"));
        } catch (NumberFormatException e) {
            send(ex, 403, "application/json", "{\"status\":false,\"error\":403}");
            return;
        }
        String sign = sha1Hex(String.format("%s\t%d\t%s\t%s", data.getProperty("report.secret"), expire,
                "/report/error", "com.example.player"));
        if (!sign.equals(query.get("c")) || expire < System.currentTimeMillis() / 1000) {
            send(ex, 403, "application/json", "{\"status\":false,\"error\":403}");
            return;
        }
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("t", query.get("t"));
        entry.put("e", query.get("e"));
        entry.put("body", body);
        reports.add(entry);
        send(ex, 200, "application/json", "{\"status\":true}");
    }

    // as the app does it: the digest takes the first s.length() bytes of the UTF-8 text
    private static String sha1Hex(String s) throws Exception {
        MessageDigest alg = MessageDigest.getInstance("SHA-1");
        alg.update(s.getBytes("UTF-8"), 0, s.length());
        StringBuilder hex = new StringBuilder();
        for (byte b : alg.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static List<String> list(String text) {
        List<String> items = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) items.add(item.trim());
            }
        }
        return items;
    }

    private static Map<String, String> parse(String text) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int at = pair.indexOf('=');
                String key = at < 0 ? pair : pair.substring(0, at);
                map.put(URLDecoder.decode(key, "UTF-8"), at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String readBody(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String json(Map<String, String> map) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append(q(e.getKey())).append(':').append(q(e.getValue()));
        }
        return out.append('}').toString();
    }

    private static String json(List<Map<String, String>> items) {
        StringBuilder out = new StringBuilder("[");
        for (Map<String, String> item : items) {
            if (out.length() > 1) out.append(',');
            out.append(json(item));
        }
        return out.append(']').toString();
    }

    private static String q(String s) {
        if (s == null) return "null";
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
