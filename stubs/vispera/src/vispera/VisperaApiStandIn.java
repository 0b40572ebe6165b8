package vispera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Vispera image-recognition service, which can't be had here, on 127.0.0.1:
 * POST /sso/token (form: username, password, ...) gives a signed JWT with an expiry to the user
 * that it knows; /api/data/<project>/visits?store_code=&started_at= lists the ids of the store's
 * visits started at or after that time, newest first; PUT .../visits/<id>/prices marks a visit
 * downloaded, GET answers its price report. It keeps the visits that a test hands it.
 * The app finds it through the registry entries interface_vispera_sso_base_url and
 * interface_vispera_api_base_url of the synchronization server (seed/integrations.json).
 */
public class VisperaApiStandIn {

    private static final byte[] KEY = "vispera-stand-in".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final String user;
    private final String password;
    private final Set<String> tokens = new HashSet<>();
    /** visit id -> store code, start (yyyy-MM-ddTHH:mm:ss), price report JSON */
    private final Map<String, String[]> visits = new HashMap<>();
    public final Set<String> downloaded = new HashSet<>();

    public VisperaApiStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // the app joins its base address and endpoint with one more '/', so paths are read without it
        server.createContext("/", exchange -> {
            // (read from the whole request line: java.net.URI takes "//api" for a host)
            String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
            if (path.equals("/sso/token")) {
                token(exchange);
            } else if (path.startsWith("/api/data/")) {
                data(exchange, path.split("/"));
            } else {
                answer(exchange, 404, "");
            }
        });
        server.start();
    }

    /** java vispera.VisperaApiStandIn PORT USER PASSWORD */
    public static void main(String[] args) throws IOException {
        VisperaApiStandIn api = new VisperaApiStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Vispera stand-in on " + api.url() + " for the user " + args[1]
                + ": the registry entries interface_vispera_sso_base_url and interface_vispera_api_base_url"
                + " (stubs/sync-server/seed/integrations.json) point the app at it");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addVisit(String id, String storeCode, String startedAt, String reportJson) {
        visits.put(id, new String[] {storeCode, startedAt, reportJson});
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!user.equals(form.get("username")) || !password.equals(form.get("password"))) {
            answer(exchange, 401, "{\"error\":\"invalid_grant\"}");
            return;
        }
        long expires = System.currentTimeMillis() / 1000 + 3600;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":\"" + user + "\",\"exp\":" + expires + "}").getBytes(StandardCharsets.UTF_8));
        String token;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            token = unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        tokens.add(token);
        answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private void data(HttpExchange exchange, String[] path) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) {
            answer(exchange, 401, "");
            return;
        }
        // /api/data/<project>/visits[/<id>/prices]
        if (path.length == 5 && "visits".equals(path[4])) {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            List<String[]> found = new ArrayList<>();
            visits.forEach((id, v) -> {
                if (v[0].equals(query.get("store_code")) && v[1].compareTo(query.getOrDefault("started_at", "")) >= 0) {
                    found.add(new String[] {id, v[1]});
                }
            });
            found.sort((a, b) -> b[1].compareTo(a[1]));
            StringBuilder ids = new StringBuilder("[");
            for (String[] f : found) {
                ids.append(ids.length() > 1 ? "," : "").append('"').append(f[0]).append('"');
            }
            answer(exchange, 200, ids.append("]").toString());
        } else if (path.length == 7 && "prices".equals(path[6]) && visits.containsKey(path[5])) {
            if ("PUT".equals(exchange.getRequestMethod())) {
                downloaded.add(path[5]);
                answer(exchange, 200, "ok");
            } else {
                answer(exchange, 200, visits.get(path[5])[2]);
            }
        } else {
            answer(exchange, 404, "");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
