package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the data kept by the login portal, the gateway and the ERP: the seed file loaded
 * into memory (users, branches, and the entity tables with the field names the app's sync maps
 * read) plus everything the app writes (orders, requests, pictures, docs, tokens). Each row keeps
 * its last-change day ("_changed", yyyyMMdd) and a deleted mark ("_deleted"), so a sync sends only
 * what changed since a date; fields starting with "_" never leave the server.
 */
public final class ErpData {

    /** The sync tables, named as the app's entity maps match them (lower case). */
    private static final String[] TABLES = {"answer", "associated", "checkso", "costcenter", "equipment",
        "exceptionfamily", "executor", "fault", "inputso", "location", "maintenance", "checkmain", "inputmain",
        "occurrences", "requestorders", "prevtask", "product", "question", "service", "serviceorder", "request",
        "servicetype", "speciality", "checklist", "task", "thirdpart", "tool", "warehouse", "workcenter", "worker"};

    /** Key fields per table, joined with "+" in delete entries; every other table is keyed by "code". */
    private static final Map<String, String[]> KEYS = Map.of(
        "serviceorder", new String[]{"code", "plan"},
        "inputso", new String[]{"order", "plan", "task", "type", "code"},
        "checkso", new String[]{"order", "plan", "task", "code"},
        "answer", new String[]{"order", "plan", "checklist", "code"},
        "request", new String[]{"serviceRequest"},
        "requestorders", new String[]{"orderCode"},
        "warehouse", new String[]{"code", "product"});

    private static final Pattern DATE_TOKEN = Pattern.compile("@d([+-]\\d+)?( \\d\\d:\\d\\d)?");

    private final Map<String, Object> seed;
    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    /** Stock per product and warehouse, with addresses: {product, warehouse, quantity, addresses[{address, quantity}]}. */
    public final List<Map<String, Object>> stock;
    /** Order and request pictures and docs by id: {kind, code, type, image} or {kind, code, fileName, extension, doc}. */
    public final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
    /** Equipment and worker pictures (base64) by "equipment:code" or "worker:code". */
    public final Map<String, String> images = new HashMap<>();
    /** Gateway access and refresh tokens to their user; clearing accessTokens makes the next WS call get 401. */
    public final Map<String, Map<String, Object>> accessTokens = new HashMap<>();
    public final Map<String, Map<String, Object>> refreshTokens = new HashMap<>();
    private int lastId = 0;
    private int lastRecno = 1000;

    @SuppressWarnings("unchecked")
    ErpData(Path file) throws IOException {
        seed = (Map<String, Object>) resolveDates(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
        for (String name : TABLES) tables.put(name, new ArrayList<>());
        Map<String, Object> seedTables = (Map<String, Object>) seed.get("tables");
        for (Map.Entry<String, Object> entry : seedTables.entrySet()) {
            for (Object row : (List<Object>) entry.getValue()) add(entry.getKey(), (Map<String, Object>) row);
        }
        stock = list(seed.get("stock"));
        for (Map<String, Object> item : stock) {
            add("warehouse", row("code", item.get("warehouse"), "product", item.get("product")));
        }
        for (Map<String, Object> order : table("serviceorder")) linkRequestOrder(order);
        for (Map<String, Object> f : list(seed.get("files"))) files.put(newId(), new LinkedHashMap<>(f));
        Map<String, Object> seedImages = (Map<String, Object>) seed.get("images");
        for (Map.Entry<String, Object> entry : seedImages.entrySet()) images.put(entry.getKey(), (String) entry.getValue());
    }

    // region seed settings

    public Map<String, Object> seed() {
        return seed;
    }

    public List<Map<String, Object>> users() {
        return list(seed.get("users"));
    }

    public Map<String, Object> user(String login) {
        for (Map<String, Object> u : users()) if (String.valueOf(u.get("login")).equalsIgnoreCase(login)) return u;
        return null;
    }

    public Map<String, Object> branch(String code) {
        for (Map<String, Object> b : list(seed.get("branches"))) if (b.get("code").equals(code)) return b;
        return null;
    }

    /** The branch named by a WS call's tenantId header ("enterprise,branch"). */
    Map<String, Object> tenantBranch(String tenantId) {
        String[] parts = tenantId == null ? new String[0] : tenantId.split(",");
        return parts.length == 2 ? branch(parts[1].trim()) : null;
    }

    // endregion

    // region tables

    public List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Rows not deleted whose fields equal the given name/value pairs. */
    public List<Map<String, Object>> rows(String table, String... fieldValues) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            if (Boolean.TRUE.equals(row.get("_deleted"))) continue;
            boolean match = true;
            for (int i = 0; i < fieldValues.length; i += 2) {
                match &= Objects.equals(fieldValues[i + 1], str(row, fieldValues[i]));
            }
            if (match) result.add(row);
        }
        return result;
    }

    public Map<String, Object> find(String table, String... fieldValues) {
        List<Map<String, Object>> found = rows(table, fieldValues);
        return found.isEmpty() ? null : found.get(0);
    }

    Map<String, Object> add(String table, Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>(row);
        touch(copy);
        table(table).add(copy);
        return copy;
    }

    static void touch(Map<String, Object> row) {
        row.put("_changed", today());
    }

    static void delete(Map<String, Object> row) {
        row.put("_deleted", true);
        touch(row);
    }

    /**
     * What changed since the day given (yyyyMMdd; anything else is a first sync, which gets every
     * row and no deletions), for each entity named in the pipe list, in the order named.
     */
    Map<String, Object> sync(String entities, String since) {
        boolean first = since == null || !since.matches("\\d{8}");
        List<Object> result = new ArrayList<>();
        for (String requested : entities.split("\\|")) {
            String name = requested.trim().toLowerCase(Locale.ROOT);
            if (name.equals("order")) name = "serviceorder";
            if (!tables.containsKey(name)) continue;
            List<Object> updated = new ArrayList<>();
            List<Object> deleted = new ArrayList<>();
            for (Map<String, Object> row : tables.get(name)) {
                if (!first && str(row, "_changed").compareTo(since) < 0) continue;
                if (!Boolean.TRUE.equals(row.get("_deleted"))) updated.add(visible(row));
                else if (!first) deleted.add(key(name, row));
            }
            result.add(row("name", name, "action", "update", "data", updated));
            if (!deleted.isEmpty()) result.add(row("name", name, "action", "delete", "data", deleted));
        }
        return row("tables", result);
    }

    private static String key(String table, Map<String, Object> row) {
        StringBuilder key = new StringBuilder();
        for (String field : KEYS.getOrDefault(table, new String[]{"code"})) {
            if (key.length() > 0) key.append('+');
            key.append(str(row, field));
        }
        return key.toString();
    }

    /** A copy without the server-only fields and without empty (null) values. */
    static Map<String, Object> visible(Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>();
        row.forEach((k, v) -> {
            if (!k.startsWith("_") && v != null) copy.put(k, v);
        });
        return copy;
    }

    /** Keeps the request-order row of an order made from a service request in step with the order. */
    void linkRequestOrder(Map<String, Object> order) {
        String request = str(order, "serviceRequest");
        if (request == null) return;
        String code = str(order, "code");
        Map<String, Object> link = null;
        for (Map<String, Object> r : table("requestorders")) if (code.equals(str(r, "orderCode"))) link = r;
        if (link == null) link = add("requestorders", row("orderCode", code));
        boolean location = Boolean.TRUE.equals(order.get("location"));
        Map<String, Object> target = find(location ? "location" : "equipment", "code", str(order, "equipment"));
        Map<String, Object> service = find("service", "code", str(order, "service"));
        Map<String, Object> costCenter = find("costcenter", "code", String.valueOf(order.get("costCenterCode")));
        link.putAll(row("serviceRequest", request, "plan", order.get("plan"), "situation", "L",
            "serviceCode", order.get("service"), "serviceName", service == null ? "" : service.get("name"),
            "equipmentCode", order.get("equipment"), "equipmentName", target == null ? "" : target.get("name"),
            "startDateTime", order.get("startDateTime"), "endDateTime", order.get("endDateTime"),
            "costCenterCode", order.get("costCenterCode"), "costCenterName", costCenter == null ? "" : costCenter.get("name"),
            "workCenterCode", order.get("workCenter"), "type", order.get("type"), "sequence", order.get("sequence"),
            "finished", "F".equals(order.get("_state")), "canceled", "C".equals(order.get("_state")),
            "observation", order.get("description"), "location", location));
        touch(link);
        Map<String, Object> requestRow = find("request", "serviceRequest", request);
        if (requestRow != null) touch(requestRow);
    }

    // endregion

    // region codes and dates

    /** The next 6-digit code after the highest numeric value of the field in the table. */
    String nextCode(String table, String field) {
        long max = 0;
        for (Map<String, Object> row : table(table)) {
            String value = str(row, field);
            if (value != null && value.matches("\\d+")) max = Math.max(max, Long.parseLong(value));
        }
        return String.format("%06d", max + 1);
    }

    String newId() {
        return String.format("%06d", ++lastId);
    }

    long newRecno() {
        return ++lastRecno;
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMdd HH:mm").format(new Date());
    }

    /** Seed values "@d", "@d+3", "@d-2 14:30" become dates counted from today (yyyyMMdd, or yyyyMMdd HH:mm). */
    @SuppressWarnings("unchecked")
    private static Object resolveDates(Object value) {
        if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((k, v) -> resolveDates(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(ErpData::resolveDates);
        } else if (value instanceof String) {
            Matcher m = DATE_TOKEN.matcher((String) value);
            if (m.matches()) {
                Calendar day = Calendar.getInstance();
                if (m.group(1) != null) day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1).replace("+", "")));
                return new SimpleDateFormat("yyyyMMdd").format(day.getTime()) + (m.group(2) == null ? "" : m.group(2));
            }
        }
        return value;
    }

    // endregion

    // region small helpers shared by the routes

    /** The field as text (numbers and booleans too), or null. */
    static String str(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) return String.valueOf(((Double) value).longValue());
        return value == null ? null : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object value) {
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    /** An ordered map from name/value pairs. */
    static Map<String, Object> row(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    // endregion
}
