/*
 * Stand-in for the vendor's synchronization server, on this machine's loopback address only.
 *
 * HTTP (the JDK's server): the synchronization actions (form field "action": getlastupload,
 * upload_zip_img, downloadzip, downloadzipsingle, download_confirm_new, order_json), the file
 * download (fields "dir" and "file_name"), the rms servlet (field "rms_action": get_rms_list,
 * set_work_on_behalf) on whatever path the app posts them to, and the cloud API under /legacy/
 * (login, request, check-session). Every request is checked against the REP rows of its data
 * (SyncData); a second request of a user while one runs is refused with 113, a wrong user or
 * password with 111. A download package holds what changed in the user's rows since the last
 * download that his device confirmed, in the zipped JSON that the app's DataParser reads.
 * FTP (Apache FtpServer): the files of <data folder>/ftp, each folder there also as <name>.zip,
 * for the user, password and folders of the updater_ftp_* registry entries. The registry entries
 * updater_ftp_host, updater_ftp_port and bp2_cloud_api_base_url are set to where the servers listen.
 * Everything is kept in memory and lost on stop.
 */
package syncserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SyncServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final long TOKEN_MILLIS = 30 * 60 * 1000;

    /** What the server knows of one device (remote_name). */
    private static class Device {
        String lastUploadTime = "null";
        Map<String, Set<String>> confirmed = new HashMap<>();
        Map<String, Set<String>> pending;
        String pendingTime;
    }

    private final SyncData data;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final FtpServer ftp;
    private final Path ftpRoot;
    private Listener ftpListener;
    private final Map<String, Device> devices = new HashMap<>();
    private final Set<String> busyUsers = new HashSet<>();
    /** token -> login, expiry time */
    private final Map<String, Object[]> tokens = new HashMap<>();
    private int orderNumber;

    private SyncServer(int port, Path dataDir) throws IOException {
        data = new SyncData(dataDir);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        ftpRoot = Files.createTempDirectory("sync-server-ftp");
        try {
            ftp = startFtp(dataDir.resolve("ftp"), loopback);
        } catch (FtpException e) {
            throw new IOException(e);
        }
        http.start();
        data.setRegistry("updater_ftp_host", loopback.getHostAddress());
        data.setRegistry("updater_ftp_port", String.valueOf(getFtpPort()));
        data.setRegistry("bp2_cloud_api_base_url", "http://" + loopback.getHostAddress() + ":" + getPort() + "/");
    }

    /** Starts both servers on the loopback address; port 0 takes a free one. */
    public static SyncServer start(int port, Path dataDir) throws IOException {
        return new SyncServer(port, dataDir);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getFtpPort() {
        return ftpListener.getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        ftp.stop();
        try (Stream<Path> all = Files.walk(ftpRoot)) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** java syncserver.SyncServer PORT DATA_FOLDER */
    public static void main(String[] args) throws IOException {
        SyncServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        System.out.println("Sync server stand-in: server_address http://" + host + ", server_port " + server.getPort()
                + "; FTP " + host + ":" + server.getFtpPort() + "; data from " + Path.of(args[1]).toAbsolutePath());
    }

    private FtpServer startFtp(Path ftpSeed, InetAddress loopback) throws IOException, FtpException {
        if (Files.isDirectory(ftpSeed)) {
            try (Stream<Path> entries = Files.list(ftpSeed)) {
                for (Path entry : entries.collect(Collectors.toList())) {
                    if (Files.isDirectory(entry)) {
                        zipFolder(entry, ftpRoot.resolve(entry.getFileName() + ".zip"));
                    } else {
                        Files.copy(entry, ftpRoot.resolve(entry.getFileName()));
                    }
                }
            }
        }
        for (String folder : new String[] {"updater_ftp_log_directory", "updater_ftp_upload_directory"}) {
            Files.createDirectories(ftpRoot.resolve(data.registry(folder, "").replaceFirst("^/+", "")));
        }
        BaseUser user = new BaseUser();
        user.setName(data.registry("updater_ftp_user", "sfa"));
        user.setPassword(data.registry("updater_ftp_password", ""));
        user.setHomeDirectory(ftpRoot.toString());
        user.setAuthorities(List.of(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        org.apache.ftpserver.ftplet.UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);
        factory.setUserManager(users);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(loopback.getHostAddress());
        listener.setPort(0);
        DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
        dataConnection.setPassiveAddress(loopback.getHostAddress());
        listener.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());
        ftpListener = listener.createListener();
        factory.addListener("default", ftpListener);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    private static void zipFolder(Path folder, Path zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> all = Files.walk(folder)) {
            for (Path f : all.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                out.putNextEntry(new ZipEntry(folder.getParent().relativize(f).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/legacy/")) {
                cloud(exchange, path.substring("/legacy/".length()), new String(body, StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readParams(exchange, body, params, files);
            if (params.containsKey("rms_action")) {
                rms(exchange, params);
            } else if (params.containsKey("action")) {
                action(exchange, params, files);
            } else if (params.containsKey("file_name")) {
                file(exchange, params);
            } else {
                send(exchange, 404, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void action(HttpExchange exchange, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        String action = p.get("action");
        String login = p.getOrDefault("user_name", "");
        synchronized (busyUsers) {
            if (!busyUsers.add(login)) {
                error(exchange, action, "113");
                return;
            }
        }
        try {
            synchronized (data) {
                Map<String, String> rep = data.rep(login, p.get("user_pass"));
                if (rep == null) {
                    error(exchange, action, "111");
                    return;
                }
                Device device = devices.computeIfAbsent(p.getOrDefault("remote_name", ""), name -> new Device());
                switch (action) {
                    case "getlastupload":
                        json(exchange, object("error", "", "last_upload_time", device.lastUploadTime));
                        break;
                    case "upload_zip_img":
                        upload(exchange, rep, device, files.get("file"));
                        break;
                    case "downloadzip":
                    case "downloadzipsingle":
                        download(exchange, rep, device);
                        break;
                    case "download_confirm_new":
                        String confirmTime = p.getOrDefault("confirm_time", "");
                        if (confirmTime.equals(device.pendingTime)) {
                            device.confirmed = device.pending;
                            device.pending = null;
                            device.pendingTime = null;
                        }
                        JsonObject confirmed = new JsonObject();
                        confirmed.addProperty("result", !confirmTime.isEmpty());
                        json(exchange, confirmed);
                        break;
                    case "order_json":
                        order(exchange, files.get("file"));
                        break;
                    default:
                        error(exchange, action, "400");
                }
            }
        } finally {
            synchronized (busyUsers) {
                busyUsers.remove(login);
            }
        }
    }

    /** The refusal in the form that the action's caller reads. */
    private void error(HttpExchange exchange, String action, String code) throws IOException {
        if (action.startsWith("downloadzip")) {
            zip(exchange, object("error", code));
        } else if (action.equals("getlastupload")) {
            json(exchange, object("error", code, "last_upload_time", ""));
        } else if (action.equals("order_json")) {
            JsonObject answer = new JsonObject();
            answer.add("orderData", object("orderNo", "", "orderError", code, "orderDesc", "refused"));
            answer.add("productData", new JsonObject());
            json(exchange, answer);
        } else {
            JsonObject answer = object("error", code);
            answer.addProperty("result", false);
            json(exchange, answer);
        }
    }

    private void upload(HttpExchange exchange, Map<String, String> rep, Device device, byte[] zip) throws IOException {
        JsonArray elements;
        try {
            elements = JsonParser.parseString(unzip(zip)).getAsJsonObject().getAsJsonArray("upload_data");
        } catch (RuntimeException | IOException e) {
            error(exchange, "upload_zip_img", "104");
            return;
        }
        Map<String, Set<String>> before = data.view(rep);
        for (JsonElement element : elements) {
            JsonObject o = element.getAsJsonObject();
            String table = data.table(o.get("table").getAsString());
            Map<String, String> fields = new LinkedHashMap<>();
            String blob = null;
            for (JsonElement field : o.getAsJsonArray("fields_data")) {
                for (Map.Entry<String, JsonElement> pair : field.getAsJsonObject().entrySet()) {
                    StringBuilder value = new StringBuilder();
                    pair.getValue().getAsJsonArray().forEach(chunk -> value.append(chunk.getAsString()));
                    if (pair.getKey().equalsIgnoreCase("DTB_BLOB")) {
                        blob = value.toString();
                    } else {
                        fields.put(data.column(table, pair.getKey()), value.toString().equals("null") ? null : value.toString());
                    }
                }
            }
            String fileName = fields.get(data.column(table, "DTB_PLIK_NAZWA"));
            if (blob != null && !blob.isEmpty() && fileName != null) {
                data.files.put(fileName, blob);
            }
            data.apply(table, o.get("type").getAsString(), fields);
        }
        // the device that sent the changes holds them already
        data.view(rep).forEach((table, rows) -> {
            Set<String> had = before.getOrDefault(table, Set.of());
            Set<String> held = device.confirmed.computeIfAbsent(table, t -> new LinkedHashSet<>());
            had.stream().filter(r -> !rows.contains(r)).forEach(held::remove);
            rows.stream().filter(r -> !had.contains(r)).forEach(held::add);
        });
        String time = LocalDateTime.now().format(TIME);
        device.lastUploadTime = time.equals(device.lastUploadTime) ? LocalDateTime.now().plusNanos(1_000_000).format(TIME) : time;
        JsonObject answer = new JsonObject();
        answer.addProperty("result", true);
        answer.addProperty("last_upload_time", device.lastUploadTime);
        json(exchange, answer);
    }

    private void download(HttpExchange exchange, Map<String, String> rep, Device device) throws IOException {
        Map<String, Set<String>> now = data.view(rep);
        JsonArray tables = new JsonArray();
        Set<String> names = new LinkedHashSet<>(now.keySet());
        names.addAll(device.confirmed.keySet());
        for (String table : names) {
            Set<String> had = device.confirmed.getOrDefault(table, Set.of());
            Set<String> has = now.getOrDefault(table, Set.of());
            cursors(tables, table, "download_delete_cursor", had.stream().filter(r -> !has.contains(r)));
            cursors(tables, table, "download_cursor", has.stream().filter(r -> !had.contains(r)));
        }
        device.pending = now;
        device.pendingTime = LocalDateTime.now().format(TIME);
        JsonObject answer = object("download_time", device.pendingTime);
        answer.addProperty("numberOfTables", tables.size());
        answer.addProperty("error", "");
        answer.add("data", tables);
        zip(exchange, answer);
    }

    /** One table object for each set of columns that the rows fill; every value goes as text. */
    private static void cursors(JsonArray tables, String table, String event, Stream<String> rows) {
        Map<List<String>, JsonArray> groups = new LinkedHashMap<>();
        rows.map(SyncData::parseRow).filter(row -> !row.isEmpty()).forEach(row -> {
            JsonArray values = new JsonArray();
            row.values().forEach(values::add);
            groups.computeIfAbsent(List.copyOf(row.keySet()), columns -> new JsonArray()).add(values);
        });
        groups.forEach((columns, values) -> {
            JsonObject o = object("event", event, "table", table);
            JsonArray schema = new JsonArray();
            columns.forEach(column -> schema.add(object("name", column, "type", "char")));
            o.add("schema", schema);
            o.add("data", values);
            tables.add(o);
        });
    }

    /**
     * Prices the order from the price lists: each product with a TOW3_CENNIK price is confirmed
     * in the ordered quantity with net (221), VAT (222) and gross (223) amounts and its VAT rate
     * from TOWAR3_VAT as tax class (106); products without a price are left out.
     */
    private void order(HttpExchange exchange, byte[] zip) throws IOException {
        JsonObject order;
        try {
            order = JsonParser.parseString(unzip(zip)).getAsJsonObject();
        } catch (RuntimeException | IOException e) {
            error(exchange, "order_json", "104");
            return;
        }
        JsonObject products = new JsonObject();
        String country = "";
        String currency = "";
        JsonObject ordered = order.has("productData") ? order.getAsJsonObject("productData") : new JsonObject();
        for (Map.Entry<String, JsonElement> product : ordered.entrySet()) {
            String quantity = "";
            for (JsonElement cell : product.getValue().getAsJsonArray()) {
                if (cell.getAsJsonObject().has("101")) {
                    quantity = cell.getAsJsonObject().get("101").getAsString();
                }
            }
            Map<String, String> price = data.find("TOW3_CENNIK", "T3CK_ID_TOW3", product.getKey());
            if (data.find("TOWAR3", "TO3_ID", product.getKey()) == null || price == null || !quantity.matches("\\d+(\\.\\d+)?")) {
                continue;
            }
            Map<String, String> vat = data.find("TOWAR3_VAT", "T3V_ID_TOW3", product.getKey());
            double rate = vat == null ? 0 : Double.parseDouble(vat.get(data.column("TOWAR3_VAT", "T3V_STAWKA_VAT")));
            double net = Double.parseDouble(quantity) * Double.parseDouble(price.get(data.column("TOW3_CENNIK", "T3CK_CENA1")));
            JsonArray cells = new JsonArray();
            cells.add(object("101", quantity));
            cells.add(object("106", rate == Math.rint(rate) ? String.valueOf((long) rate) : String.valueOf(rate)));
            cells.add(object("221", money(net)));
            cells.add(object("222", money(net * rate / 100)));
            cells.add(object("223", money(net + net * rate / 100)));
            products.add(product.getKey(), cells);
            Map<String, String> list = data.find("CENNIK", "CNK_ID", price.get(data.column("TOW3_CENNIK", "T3CK_ID_CENNIK")));
            if (list != null) {
                country = list.get(data.column("CENNIK", "CNK_SLO_KRAJ"));
                currency = list.get(data.column("CENNIK", "CNK_SLO_WALUTA"));
            }
        }
        JsonObject head = order.has("orderData") ? order.getAsJsonObject("orderData") : new JsonObject();
        String date = head.has("ZSP_DATA_WYSTAW") ? head.get("ZSP_DATA_WYSTAW").getAsString() : "";
        JsonObject orderData = products.size() == 0
                ? object("orderNo", "", "orderError", "201", "orderDesc", "No product of the order is in a price list")
                : object("orderNo", "ZS/" + (++orderNumber), "orderError", "", "orderDesc", "");
        orderData.addProperty("orderCurrency", currency);
        orderData.addProperty("coutryId", country);
        orderData.addProperty("reqDate", date.isEmpty() ? LocalDate.now().toString() : date);
        JsonObject answer = new JsonObject();
        answer.add("orderData", orderData);
        answer.add("productData", products);
        json(exchange, answer);
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private void rms(HttpExchange exchange, Map<String, String> p) throws IOException {
        synchronized (data) {
            Map<String, String> rep = data.rep(p.get("user_name"), p.get("user_pass"));
            List<Map<String, String>> subordinates = rep == null ? List.of() : data.subordinates(rep);
            JsonObject answer = new JsonObject();
            if (p.get("rms_action").equals("get_rms_list")) {
                answer.addProperty("result", rep == null ? 111 : 1);
                answer.addProperty("isrms", !subordinates.isEmpty());
                if (rep != null) {
                    answer.addProperty("rmsid", Integer.parseInt(rep.get(data.column("REP", "REP_ID"))));
                    JsonArray items = new JsonArray();
                    for (Map<String, String> s : subordinates) {
                        JsonObject item = object("name", s.get(data.column("REP", "REP_NAZWISKO")), "firstname", s.get(data.column("REP", "REP_IMIE")));
                        item.addProperty("repid", Integer.parseInt(s.get(data.column("REP", "REP_ID"))));
                        items.add(item);
                    }
                    JsonObject list = new JsonObject();
                    list.add("repitems", items);
                    answer.add("subordinatelist", list);
                }
            } else {
                String kosId = p.get("kosid");
                boolean allowed = rep != null && rep.get(data.column("REP", "REP_ID")).equals(p.get("rmsid"))
                        && subordinates.stream().anyMatch(s -> s.get(data.column("REP", "REP_ID")).equals(kosId));
                if (allowed) {
                    data.onBehalf.put(p.get("user_name"), kosId);
                }
                answer.addProperty("workonbehalfres", allowed);
            }
            json(exchange, answer);
        }
    }

    private void file(HttpExchange exchange, Map<String, String> p) throws IOException {
        String content;
        synchronized (data) {
            if (data.rep(p.get("user_name"), p.get("user_pass")) == null) {
                send(exchange, 403, "text/plain", new byte[0]);
                return;
            }
            content = data.files.get(p.get("dir") + "/" + p.get("file_name"));
        }
        if (content == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "text/plain", content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void cloud(HttpExchange exchange, String endpoint, String body) throws IOException {
        synchronized (data) {
            long now = System.currentTimeMillis();
            tokens.values().removeIf(t -> (long) t[1] < now);
            if (endpoint.equals("login")) {
                String key = new String(Base64.getDecoder().decode(body.trim()), StandardCharsets.UTF_8);
                String login = key.substring(0, Math.max(key.indexOf(':'), 0));
                for (Map<String, String> rep : data.rows("REP")) {
                    if (login.equals(rep.get(data.column("REP", "REP_LOGIN")))
                            && key.equals(login + ":" + sha256(rep.get(data.column("REP", "REP_HASLO"))))) {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, new Object[] {login, now + TOKEN_MILLIS});
                        JsonArray answer = new JsonArray();
                        answer.add(object("cloudToken", token));
                        json(exchange, answer);
                        return;
                    }
                }
                send(exchange, 401, "text/plain", new byte[0]);
                return;
            }
            Object[] token = tokens.get(exchange.getRequestHeaders().getFirst("Authorization"));
            if (token == null) {
                send(exchange, 401, "text/plain", new byte[0]);
            } else if (endpoint.equals("check-session")) {
                long left = ((long) token[1] - now) / 1000;
                json(exchange, object("until", LocalDateTime.now().plusSeconds(left).format(TIME).substring(0, 19),
                        "forMinutes", String.format(Locale.ROOT, "%02d:%02d", Math.min(left / 60, 59), left % 60)));
            } else if (endpoint.equals("request")) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                JsonArray rows = null;
                if (request.get("url").getAsString().equals("/forms/method/sql")) {
                    rows = data.query(JsonParser.parseString(request.get("body").getAsString()).getAsJsonObject().get("sql").getAsString());
                }
                if (rows == null) {
                    send(exchange, 400, "text/plain", new byte[0]);
                } else {
                    JsonObject answer = new JsonObject();
                    answer.add("sql", rows);
                    json(exchange, answer);
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form fields of a urlencoded or multipart body (file parts apart) and of the query. */
    private static void readParams(HttpExchange exchange, byte[] body, Map<String, String> params, Map<String, byte[]> files) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String query = exchange.getRequestURI().getRawQuery();
        String urlencoded = (query == null ? "" : query) + "&" + (type.startsWith("multipart/") ? "" : new String(body, StandardCharsets.UTF_8));
        for (String pair : urlencoded.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!type.startsWith("multipart/")) {
            return;
        }
        byte[] boundary = ("--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, boundary, 0);
        while (at >= 0 && at + boundary.length + 2 <= body.length && body[at + boundary.length] != '-') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, boundary, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("(?<!\\w)name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) {
                    files.put(name.group(1), content);
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    /** The text of the first entry of a zip. */
    private static String unzip(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            if (in.getNextEntry() == null) {
                throw new IOException("empty zip");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject object(String... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            o.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return o;
    }

    private static void json(HttpExchange exchange, JsonElement answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The package as the one entry sfa.dat of a zip. */
    private static void zip(HttpExchange exchange, JsonObject answer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("sfa.dat"));
            out.write(answer.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
