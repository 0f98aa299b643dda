/*
 * Stand-in for the SDK's server, which can't be had here: serves on 127.0.0.1, at the port given on
 * the command line, what app.sdk.callback.api.ApiService posts. Its apps (keys and a config per
 * language) come from apps.json beside this package; it records the reports it accepts.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SdkServer {

    static class App {
        String apiKey, appKey, defaultLanguage;
        Map<String, JsonElement> configs;
    }

    private final List<App> apps;
    private final List<Map<String, String>> reports = new ArrayList<>();

    SdkServer() throws IOException {
        try (Reader reader = new InputStreamReader(SdkServer.class.getResourceAsStream("/apps.json"), UTF_8)) {
            apps = new Gson().fromJson(reader, new TypeToken<List<App>>() {}.getType());
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new SdkServer()::handle);
        server.start();
        System.out.println("SDK server stand-in on http://127.0.0.1:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        int status = 200;
        String body = "";
        if (!"POST".equals(exchange.getRequestMethod()) || form == null
                || form.get("apiKey") == null || form.get("appKey") == null) {
            status = 400;
        } else {
            App app = apps.stream().filter(a -> a.apiKey.equals(form.get("apiKey")) && a.appKey.equals(form.get("appKey")))
                    .findFirst().orElse(null);
            switch (path) {
                case "/getDetails.php":
                    // Wrong keys get an empty body, which the SDK reads as a refusal.
                    if (app != null) {
                        body = app.configs.getOrDefault(form.get("hl"), app.configs.get(app.defaultLanguage)).toString();
                    }
                    break;
                case "/analytics.php":
                case "/init.php":
                    body = report(path, app, form);
                    break;
                default:
                    status = 404;
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + form + " -> " + status + " " + body);
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String report(String path, App app, Map<String, String> form) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", app != null);
        if (app == null) {
            answer.addProperty("message", "Unknown Api/App key");
        } else {
            form.put("report", path.substring(1));
            reports.add(form);
            answer.addProperty("message", "Recorded report " + reports.size() + ": " + form);
        }
        return answer.toString();
    }

    /** The form's fields, or null for a body that isn't form-encoded. */
    private static Map<String, String> parse(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        try {
            for (String pair : body.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    form.put(URLDecoder.decode(parts[0], UTF_8), URLDecoder.decode(parts[1], UTF_8));
                } else if (!pair.isEmpty()) {
                    return null;
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return form;
    }
}
