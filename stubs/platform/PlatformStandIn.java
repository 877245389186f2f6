/*
 * PlatformStandIn: a stand-in for the platform server (the server that commands the devices), for
 * runs and tests only; the real server can't be had here. It serves on loopback the three calls
 * that PlatformService makes, with the JSON that PlatformService and JSONPlatformClient read:
 *   POST /login/device     {"login","password"}: a registered device with its password gets
 *                          error false, a token and its "device" settings; any other gets 401
 *                          {"error":true,"message":...,"detail":401};
 *   POST /register/device  {"number","password",...}: stores the device and answers as a login;
 *   POST /programs/device  {"login","password","blacklist"}: a registered device gets "device" and
 *                          "schedules" (no "error" key), less the schedules named in its blacklist.
 * The settings and schedules are read from the JSON file given at start on each programs request
 * (so editing the file changes what it lists): {"device": {"frequency","timeout","enabled",
 * "active"}, "schedules": [{"program","playlist","start","finish","sequence","duration",
 * "schedule","volume","name","type","target","size"}, ...]}. Devices are kept in memory.
 *
 * Start: java stubs/platform/PlatformStandIn.java PORT SCHEDULES.json
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformStandIn {

    private final HttpServer server;
    private final Path schedulesFile;
    /** Registered devices: number to password. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();

    public PlatformStandIn(int port, Path schedulesFile) throws IOException {
        this.schedulesFile = schedulesFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login/device", ex -> serve(ex, "login"));
        server.createContext("/register/device", ex -> serve(ex, "register"));
        server.createContext("/programs/device", ex -> serve(ex, "programs"));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PlatformStandIn p = new PlatformStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.printf("Plataforma (stand-in) em http://127.0.0.1:%d, programas de %s%n", p.getPort(), args[1]);
    }

    private void serve(HttpExchange ex, String call) throws IOException {
        int status = 200;
        Map<String, Object> answer = new LinkedHashMap<>();
        String who = "";
        try {
            Map<?, ?> body = (Map<?, ?>) new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            Map<?, ?> file = (Map<?, ?>) new Json(Files.readString(schedulesFile)).value();
            Map<String, Object> device = new LinkedHashMap<>();
            Map<?, ?> set = file.get("device") instanceof Map ? (Map<?, ?>) file.get("device") : Map.of();
            device.put("frequency", set.containsKey("frequency") ? set.get("frequency") : 3L);
            device.put("timeout", set.containsKey("timeout") ? set.get("timeout") : 15L);
            device.put("enabled", set.containsKey("enabled") ? set.get("enabled") : true);
            device.put("active", set.containsKey("active") ? set.get("active") : true);
            who = String.valueOf(body.get(call.equals("register") ? "number" : "login"));
            Object password = body.get("password");
            if (call.equals("register")) {
                if (body.get("number") == null || "".equals(body.get("number")) || password == null) {
                    throw new IllegalArgumentException("Número e senha do dispositivo são obrigatórios");
                }
                devices.put(who, password.toString());
            } else if (password == null || !password.equals(devices.get(who))) {
                status = 401;
                answer.put("error", true);
                answer.put("message", "Dispositivo não registrado ou senha inválida");
                answer.put("detail", 401L);
            }
            if (status == 200 && call.equals("programs")) {
                List<Object> blacklisted = new ArrayList<>();
                if (body.get("blacklist") instanceof List) {
                    for (Object b : (List<?>) body.get("blacklist")) {
                        blacklisted.add(((Map<?, ?>) b).get("name"));
                    }
                }
                List<Object> schedules = new ArrayList<>();
                for (Object s : (List<?>) file.get("schedules")) {
                    if (!blacklisted.contains(((Map<?, ?>) s).get("name"))) {
                        schedules.add(s);
                    }
                }
                answer.put("device", device);
                answer.put("schedules", schedules);
            } else if (status == 200) {
                answer.put("error", false);
                answer.put("token", UUID.randomUUID().toString());
                answer.put("device", device);
            }
        } catch (Exception e) {
            status = 400;
            answer.clear();
            answer.put("error", true);
            answer.put("message", "Requisição não atendida: " + e);
            answer.put("detail", 400L);
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        System.out.printf("Plataforma: %s %s do dispositivo %s: %d%n", ex.getRequestMethod(), ex.getRequestURI(), who, status);
    }

    /** A small JSON reader (objects, arrays, strings, numbers, true/false/null) and writer. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            Object v = read();
            skip();
            if (i != s.length()) {
                throw new IllegalArgumentException("JSON com sobra na posição " + i);
            }
            return v;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private char expect(char c) {
            skip();
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("JSON: esperado '" + c + "' na posição " + i);
            }
            return s.charAt(i++);
        }

        private Object read() {
            skip();
            char c = i < s.length() ? s.charAt(i) : '?';
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    skip();
                    String k = string();
                    expect(':');
                    m.put(k, read());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("JSON: objeto mal fechado na posição " + i);
                }
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(read());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("JSON: lista mal fechada na posição " + i);
                }
                return l;
            }
            if (c == '"') {
                return string();
            }
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("JSON: valor inválido na posição " + i);
            }
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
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
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }

        static String write(Object v) {
            if (v instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(b.length() > 1 ? "," : "").append(write(e.getKey().toString())).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object o : (List<?>) v) {
                    b.append(b.length() > 1 ? "," : "").append(write(o));
                }
                return b.append(']').toString();
            }
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                return b.append('"').toString();
            }
            return String.valueOf(v);
        }
    }
}
