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
 * "schedule","volume","name","type","target","size"}, ...]}. Devices are kept in memory. JSON is
 * read and written with Gson, one of the app's own dependencies.
 *
 * Start (after a build, which puts Gson in the local Maven repository):
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar stubs/platform/PlatformStandIn.java PORT SCHEDULES.json
 */
package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
        JsonObject answer = new JsonObject();
        String who = "";
        try {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject file = JsonParser.parseString(Files.readString(schedulesFile)).getAsJsonObject();
            JsonObject set = file.has("device") ? file.getAsJsonObject("device") : new JsonObject();
            JsonObject device = new JsonObject();
            device.add("frequency", set.has("frequency") ? set.get("frequency") : new JsonPrimitive(3));
            device.add("timeout", set.has("timeout") ? set.get("timeout") : new JsonPrimitive(15));
            device.add("enabled", set.has("enabled") ? set.get("enabled") : new JsonPrimitive(true));
            device.add("active", set.has("active") ? set.get("active") : new JsonPrimitive(true));
            JsonElement number = body.get(call.equals("register") ? "number" : "login");
            JsonElement password = body.get("password");
            who = number == null || number.isJsonNull() ? "" : number.getAsString();
            if (call.equals("register")) {
                if (who.isEmpty() || password == null || password.isJsonNull()) {
                    throw new IllegalArgumentException("Número e senha do dispositivo são obrigatórios");
                }
                devices.put(who, password.getAsString());
            } else if (password == null || password.isJsonNull() || !password.getAsString().equals(devices.get(who))) {
                status = 401;
                answer.addProperty("error", true);
                answer.addProperty("message", "Dispositivo não registrado ou senha inválida");
                answer.addProperty("detail", 401);
            }
            if (status == 200 && call.equals("programs")) {
                List<String> blacklisted = new ArrayList<>();
                if (body.has("blacklist") && body.get("blacklist").isJsonArray()) {
                    for (JsonElement b : body.getAsJsonArray("blacklist")) {
                        blacklisted.add(b.getAsJsonObject().get("name").getAsString());
                    }
                }
                JsonArray schedules = new JsonArray();
                for (JsonElement schedule : file.getAsJsonArray("schedules")) {
                    if (!blacklisted.contains(schedule.getAsJsonObject().get("name").getAsString())) {
                        schedules.add(schedule);
                    }
                }
                answer.add("device", device);
                answer.add("schedules", schedules);
            } else if (status == 200) {
                answer.addProperty("error", false);
                answer.addProperty("token", UUID.randomUUID().toString());
                answer.add("device", device);
            }
        } catch (Exception e) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("error", true);
            answer.addProperty("message", "Requisição não atendida: " + e);
            answer.addProperty("detail", 400);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        System.out.printf("Plataforma: %s %s do dispositivo %s: %d%n", ex.getRequestMethod(), ex.getRequestURI(), who, status);
    }
}
