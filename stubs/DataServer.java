// Stand-in for the data server that the app uploads to (main settings: server1_name/server1_port,
// server2_name/server2_port in "app_settings"). Written from the app's side of the exchange
// (main_Service.SendDatatoServer): a plain HTTP server that takes the app's POSTs to "/",
//   {"cmd":"get_last_ts","data":[{"serial":..,"save_interval":..},..]}
//     -> {"cmd":"get_last_ts_resp","data":[{"serial":..,"last_ts":<newest time held, ms, 0 if none>},..]}
//   {"cmd":"put_data","data":{"<serial>":{"ip":..,"timestamp":..,"type":..,"channels":[{"time":ms,..},..]},..}}
//     -> keeps the channels per serial, {"cmd":"put_data_resp","data":[{"serial":..,"last_ts":<newest time taken>},..]}
// and shows what it holds on GET / (JSON), and prints each exchange to stdout.
//
// Run: java stubs/DataServer.java [port]      (default 18080; 0 = any free port; prints the port)
// JDK 17 single-file program, no package, no libraries.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataServer {

    /** serial -> (time ms -> channel as received, JSON text) */
    private static final Map<String, TreeMap<Long, String>> held = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", DataServer::handle);
        server.start();
        System.out.println("DataServer listening on port " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String reply;
        int status = 200;
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                reply = dump();
            } else if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("<- " + ex.getRequestHeaders().getFirst("Daltatro-Token")
                        + " protocol " + ex.getRequestHeaders().getFirst("Daltatro-Protocol") + ": " + body);
                reply = answer(new Json(body).value());
            } else {
                status = 405;
                reply = "{}";
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}";
        }
        System.out.println("-> " + status + " " + reply);
        System.out.flush();
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized String answer(Object request) {
        Map<String, Object> req = (Map<String, Object>) request;
        String cmd = (String) req.get("cmd");
        StringBuilder out = new StringBuilder();
        if ("get_last_ts".equals(cmd)) {
            // the app lists each device twice: answer each serial once
            LinkedHashSet<String> serials = new LinkedHashSet<>();
            Object data = req.get("data");
            if (data instanceof List) {
                for (Object o : (List<Object>) data) serials.add((String) ((Map<String, Object>) o).get("serial"));
            }
            for (String serial : serials) {
                TreeMap<Long, String> ch = held.get(serial);
                long last = (ch == null || ch.isEmpty()) ? 0 : ch.lastKey();
                item(out, serial, last);
            }
            return "{\"cmd\":\"get_last_ts_resp\",\"data\":[" + out + "]}";
        }
        if ("put_data".equals(cmd)) {
            Map<String, Object> data = (Map<String, Object>) req.get("data");
            for (Map.Entry<String, Object> dev : data.entrySet()) {
                List<Object> channels = (List<Object>) ((Map<String, Object>) dev.getValue()).get("channels");
                TreeMap<Long, String> ch = held.computeIfAbsent(dev.getKey(), k -> new TreeMap<>());
                long last = 0;
                for (Object c : channels) {
                    long time = ((Number) ((Map<String, Object>) c).get("time")).longValue();
                    ch.put(time, Json.write(c));
                    last = Math.max(last, time);
                }
                item(out, dev.getKey(), last);
            }
            return "{\"cmd\":\"put_data_resp\",\"data\":[" + out + "]}";
        }
        throw new RuntimeException("unknown cmd " + cmd);
    }

    private static void item(StringBuilder out, String serial, long lastTs) {
        if (out.length() > 0) out.append(',');
        out.append("{\"serial\":").append(quote(serial)).append(",\"last_ts\":").append(lastTs).append('}');
    }

    private static synchronized String dump() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, TreeMap<Long, String>> e : held.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append(quote(e.getKey())).append(":{\"count\":").append(e.getValue().size())
                    .append(",\"last_ts\":").append(e.getValue().isEmpty() ? 0 : e.getValue().lastKey())
                    .append(",\"channels\":[").append(String.join(",", e.getValue().values())).append("]}");
        }
        return out.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Minimal JSON reader: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long/Double. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String k = str();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new RuntimeException("bad JSON at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new RuntimeException("bad JSON at " + i);
                return l;
            }
            if (c == '"') return str();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new RuntimeException("bad JSON at " + i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String str() {
            expect('"');
            StringBuilder b = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(c);
                    }
                } else b.append(c);
            }
            return b.toString();
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new RuntimeException("expected " + c + " at " + (i - 1));
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        @SuppressWarnings("unchecked")
        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof String) return quote((String) o);
            if (o instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                    if (b.length() > 1) b.append(',');
                    b.append(quote(e.getKey())).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object v : (List<Object>) o) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(v));
                }
                return b.append(']').toString();
            }
            return String.valueOf(o);
        }
    }
}
