/*
 * Stand-in for the vendor's synchronization server: its data.
 *
 * The server's tables, held as rows of column -> text (null for SQL NULL), seeded from the *.json
 * files of a data folder and changed by the uploads of the devices. Each seed file holds
 *   "owners": {"TABLE": "REP_ID_COLUMN", ...}   tables whose rows belong to one rep, and
 *   "tables": {"TABLE": {"columns": [...], "rows": [[...], ...]}, ...}
 * and the files of <data folder>/files/<dir>/<name> are the Base64 texts served for download.
 * Table and column names and the primary keys come from the app's clean schema
 * (src/main/sql/FuxSFA.sql, found above the data folder), so that rows are sent in the names the
 * app's database declares and uploads replace the rows that the app replaces.
 * A rep sees the shared tables, and of the owned ones the rows of himself and of his
 * subordinates (REP_ID_SZEF, active REP_WOLNE4 = 'A'), or of the one he works on behalf of.
 */
package syncserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class SyncData {
    private static final Gson GSON = new Gson();

    final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    final Map<String, String> files = new HashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    /** upper-case table name -> declared table name, and upper-case TABLE.COLUMN -> declared column */
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, List<String>> keys = new HashMap<>();
    /** login -> id of the subordinate he works on behalf of */
    final Map<String, String> onBehalf = new HashMap<>();

    SyncData(Path dataDir) throws IOException {
        readSchema(dataDir);
        try (Stream<Path> seeds = Files.list(dataDir)) {
            for (Path seed : seeds.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
                JsonObject root = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
                if (root.has("owners")) {
                    root.getAsJsonObject("owners").entrySet().forEach(e -> owners.put(table(e.getKey()), column(e.getKey(), e.getValue().getAsString())));
                }
                for (Map.Entry<String, JsonElement> t : root.getAsJsonObject("tables").entrySet()) {
                    JsonArray columns = t.getValue().getAsJsonObject().getAsJsonArray("columns");
                    for (JsonElement r : t.getValue().getAsJsonObject().getAsJsonArray("rows")) {
                        Map<String, String> row = new LinkedHashMap<>();
                        for (int i = 0; i < columns.size(); i++) {
                            JsonElement v = r.getAsJsonArray().get(i);
                            row.put(column(t.getKey(), columns.get(i).getAsString()), v.isJsonNull() ? null : v.getAsString());
                        }
                        rows(t.getKey()).add(row);
                    }
                }
            }
        }
        Path fileDir = dataDir.resolve("files");
        if (Files.isDirectory(fileDir)) {
            try (Stream<Path> all = Files.walk(fileDir)) {
                for (Path f : all.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    files.put(fileDir.relativize(f).toString().replace('\\', '/'), Files.readString(f));
                }
            }
        }
    }

    private void readSchema(Path dataDir) throws IOException {
        Path schema = null;
        for (Path p = dataDir.toAbsolutePath(); p != null && schema == null; p = p.getParent()) {
            if (Files.exists(p.resolve("src/main/sql/FuxSFA.sql"))) {
                schema = p.resolve("src/main/sql/FuxSFA.sql");
            }
        }
        if (schema == null) {
            return;
        }
        String sql = Files.readString(schema).replaceAll("--[^\n]*", "");
        Matcher create = Pattern.compile("(?is)create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?[\"`\\[]?(\\w+)[\"`\\]]?\\s*\\((.*?)\\)\\s*;").matcher(sql);
        while (create.find()) {
            String table = create.group(1);
            names.put(table.toUpperCase(), table);
            List<String> key = new ArrayList<>();
            int depth = 0, start = 0;
            String body = create.group(2) + ",";
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                if (c == ',' && depth == 0) {
                    String part = body.substring(start, i).trim();
                    start = i + 1;
                    Matcher tableKey = Pattern.compile("(?is)(?:constraint\\s+\\w+\\s+)?primary\\s+key\\s*\\((.*)\\)").matcher(part);
                    if (tableKey.matches()) {
                        for (String k : tableKey.group(1).split(",")) {
                            key.add(k.trim().replaceAll("[\"`\\[\\]]", ""));
                        }
                    } else if (!part.matches("(?is)(constraint|unique|foreign|check)\\b.*") && !part.isEmpty()) {
                        String col = part.split("\\s+")[0].replaceAll("[\"`\\[\\]]", "");
                        names.put(table.toUpperCase() + "." + col.toUpperCase(), col);
                        if (part.matches("(?is).*\\bprimary\\s+key\\b.*")) {
                            key.add(col);
                        }
                    }
                }
            }
            keys.put(table, key);
        }
    }

    /** The table's name as the schema declares it. */
    String table(String name) {
        return names.getOrDefault(name.toUpperCase(), name);
    }

    /** The column's name as the schema declares it. */
    String column(String table, String name) {
        return names.getOrDefault(table(table).toUpperCase() + "." + name.toUpperCase(), name);
    }

    List<Map<String, String>> rows(String table) {
        return tables.computeIfAbsent(table(table), t -> new ArrayList<>());
    }

    /** The REP row with this login and password, or null. */
    Map<String, String> rep(String login, String password) {
        for (Map<String, String> rep : rows("REP")) {
            if (login != null && login.equals(rep.get(column("REP", "REP_LOGIN"))) && Objects.equals(password, rep.get(column("REP", "REP_HASLO")))) {
                return rep;
            }
        }
        return null;
    }

    List<Map<String, String>> subordinates(Map<String, String> rep) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> r : rows("REP")) {
            if (Objects.equals(r.get(column("REP", "REP_ID_SZEF")), rep.get(column("REP", "REP_ID"))) && "A".equals(r.get(column("REP", "REP_WOLNE4")))) {
                result.add(r);
            }
        }
        return result;
    }

    /** Per table, the rows this rep receives, each as canonical JSON text (columns sorted, nulls left out). */
    Map<String, Set<String>> view(Map<String, String> rep) {
        Set<String> reps = new HashSet<>();
        reps.add(rep.get(column("REP", "REP_ID")));
        String behalf = onBehalf.get(rep.get(column("REP", "REP_LOGIN")));
        if (behalf != null) {
            reps.add(behalf);
        } else {
            subordinates(rep).forEach(s -> reps.add(s.get(column("REP", "REP_ID"))));
        }
        Map<String, Set<String>> view = new LinkedHashMap<>();
        tables.forEach((table, rows) -> {
            Set<String> texts = new LinkedHashSet<>();
            for (Map<String, String> row : rows) {
                String owner = owners.containsKey(table) ? row.get(owners.get(table)) : null;
                if (owner == null || reps.contains(owner)) {
                    texts.add(GSON.toJson(new TreeMap<>(row)));
                }
            }
            view.put(table, texts);
        });
        return view;
    }

    /**
     * Applies one element of an upload. Insert replaces the row with the same primary key (a
     * missing single-column key gets the next free number), update changes the given columns of
     * that row or inserts it, delete removes the rows that equal all given columns.
     */
    void apply(String table, String type, Map<String, String> fields) {
        List<Map<String, String>> rows = rows(table);
        List<String> key = new ArrayList<>(keys.getOrDefault(table(table), List.of()));
        if (key.isEmpty()) {
            key.addAll(fields.keySet());
        }
        if (type.equals("upload_delete")) {
            rows.removeIf(r -> fields.entrySet().stream().allMatch(f -> Objects.equals(r.get(f.getKey()), f.getValue())));
            return;
        }
        if (type.equals("upload_insert") && key.size() == 1 && fields.get(key.get(0)) == null) {
            long max = 0;
            for (Map<String, String> r : rows) {
                try {
                    max = Math.max(max, Long.parseLong(r.get(key.get(0))));
                } catch (NumberFormatException ignored) {
                }
            }
            fields.put(key.get(0), String.valueOf(max + 1));
        }
        boolean found = false;
        for (Map<String, String> r : rows) {
            if (key.stream().allMatch(k -> Objects.equals(r.get(k), fields.get(k)))) {
                if (type.equals("upload_insert")) {
                    r.clear();
                }
                r.putAll(fields);
                found = true;
            }
        }
        if (!found) {
            rows.add(new LinkedHashMap<>(fields));
        }
    }

    /** The row of the table whose column equals the value, or null. */
    Map<String, String> find(String table, String column, String value) {
        for (Map<String, String> r : rows(table)) {
            if (value != null && value.equals(r.get(column(table, column)))) {
                return r;
            }
        }
        return null;
    }

    /** Sets a SYS_REGISTRY entry. */
    void setRegistry(String name, String value) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put(column("SYS_REGISTRY", "RES_ENTRY_NAME"), name);
        row.put(column("SYS_REGISTRY", "RES_ENTRY_VALUE"), value);
        rows("SYS_REGISTRY").removeIf(r -> name.equals(r.get(column("SYS_REGISTRY", "RES_ENTRY_NAME"))));
        rows("SYS_REGISTRY").add(row);
    }

    String registry(String name, String defaultValue) {
        Map<String, String> row = find("SYS_REGISTRY", "RES_ENTRY_NAME", name);
        return row == null ? defaultValue : row.get(column("SYS_REGISTRY", "RES_ENTRY_VALUE"));
    }

    /**
     * Runs the SQL of the cloud's /forms/method/sql on these tables: "select COL [as name], ... |
     * * | count(*) [as name] from TABLE [where COL = value and ...]" gives the rows, "update TABLE
     * set COL = value, ... [where ...]" changes them and gives result "0" when a row was written
     * ("1" when none matched). Values are numbers or 'texts'. Anything else gives null.
     */
    JsonArray query(String sql) {
        Matcher select = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.*?))?\\s*;?\\s*").matcher(sql);
        Matcher update = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)(?:\\s+where\\s+(.*?))?\\s*;?\\s*").matcher(sql);
        JsonArray result = new JsonArray();
        if (select.matches()) {
            String table = select.group(2);
            List<Map<String, String>> found = matching(table, select.group(3));
            String[] items = select.group(1).split(",");
            if (items.length == 1 && items[0].trim().matches("(?i)count\\(\\*\\)(\\s+as\\s+\\w+)?")) {
                JsonObject count = new JsonObject();
                String[] words = items[0].trim().split("\\s+");
                count.addProperty(words[words.length - 1], String.valueOf(found.size()));
                result.add(count);
                return result;
            }
            for (Map<String, String> row : found) {
                JsonObject out = new JsonObject();
                for (String item : items) {
                    String[] words = item.trim().split("\\s+");
                    if (words[0].equals("*")) {
                        row.forEach(out::addProperty);
                    } else {
                        out.addProperty(words[words.length - 1], row.get(column(table, words[0])));
                    }
                }
                result.add(out);
            }
            return result;
        }
        if (update.matches()) {
            String table = update.group(1);
            Map<String, String> values = conditions(table, update.group(2));
            List<Map<String, String>> found = matching(table, update.group(3));
            found.forEach(r -> r.putAll(values));
            JsonObject out = new JsonObject();
            out.addProperty("result", found.isEmpty() ? "1" : "0");
            result.add(out);
            return result;
        }
        return null;
    }

    private List<Map<String, String>> matching(String table, String where) {
        Map<String, String> conditions = conditions(table, where == null ? "" : where);
        return rows(table).stream()
                .filter(r -> conditions.entrySet().stream().allMatch(c -> Objects.equals(r.get(c.getKey()), c.getValue())))
                .collect(Collectors.toList());
    }

    private Map<String, String> conditions(String table, String text) {
        Map<String, String> result = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*('(?:[^']|'')*'|[-\\w.]+)").matcher(text);
        while (m.find()) {
            String v = m.group(2);
            result.put(column(table, m.group(1)), v.startsWith("'") ? v.substring(1, v.length() - 1).replace("''", "'") : v);
        }
        return result;
    }

    static Map<String, String> parseRow(String text) {
        Map<String, String> row = new LinkedHashMap<>();
        JsonParser.parseString(text).getAsJsonObject().entrySet().forEach(e -> row.put(e.getKey(), e.getValue().getAsString()));
        return row;
    }
}
