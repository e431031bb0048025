/*
 * Serves every request on one loopback HTTP server through handle(), which builds a Call, routes
 * it by path while holding the lock on the shared ErpData, and turns a Fail, an
 * IllegalArgumentException or another RuntimeException into a JSON error body with the Fail's
 * status, 400 or 500. Portal login stores a random token on the user map, which GetBranchFilters,
 * IncludeDevice and ExcludeDevice must be sent back. Gateway authenticate and refresh put random
 * tokens in the data's token maps, and each gateway call needs a bearer access token found there.
 * restart() builds a new server over the same ErpData, so tokens stay valid across it.
 */
package stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stub.server.ErpData.list;
import static stub.server.ErpData.row;
import static stub.server.ErpData.str;

/**
 * Stands in for the three outside servers the app talks to, all on one local port:
 * the login portal (paths under /api/: loginv2, GetBranchFilters, IncludeDevice, LastAccess,
 * ExcludeDevice), the auth gateway (paths under /api/api/v1/: auth/app/authenticate and refresh,
 * and per set gateway/{setId}/api/framework/environment/v1/branches, gateway/{setId}/{app}/version
 * and loginV2) and the ERP web service behind the gateway (gateway/{setId}/{app}/..., ErpRoutes).
 * Errors are {errorCode, errorMessage}; see ErpRoutes for the order conflict answer.
 * Start: java stub.server.StubServer [port, default 8089] [data file, default stubs/server/data.json].
 */
public final class StubServer {

    public static final String DEFAULT_DATA = "stubs/server/data.json";
    /** The portal's answer key for the user's gateway alias, as LoginService reads it. */
    private static final String ALIAS_KEY = "aliasMingle";
    private static final String[] FILTER_KEYS = {"ctt", "sA2", "sB1", "sH4", "sT4", "sT6", "sT9", "std", "ste", "taf"};

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final ErpData data;
    private final ErpRoutes erp;
    private final boolean log;
    private final int boundPort;

    private StubServer(int port, String dataFile, boolean log) throws IOException {
        this(port, new ErpData(Paths.get(dataFile)), log);
    }

    private StubServer(int port, ErpData data, boolean log) throws IOException {
        this.data = data;
        this.erp = new ErpRoutes(data);
        this.log = log;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        boundPort = http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer server = start(port, args.length > 1 ? args[1] : DEFAULT_DATA, true);
        System.out.println("Servidor de apoio em " + server.url());
        System.out.println("Portal: " + server.portalUrl() + "   Gateway: " + server.gatewayUrl());
    }

    /** Starts on the port (0 = any free port) with a fresh copy of the seed data. */
    public static StubServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA, false);
    }

    public static StubServer start(int port, String dataFile, boolean log) throws IOException {
        return new StubServer(port, dataFile, log);
    }

    public int port() {
        return boundPort;
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Base the app's portal calls go to ({url}api/{method}/). */
    public String portalUrl() {
        return url() + "api/";
    }

    /** Base the app's gateway calls go to ({url}api/api/v1/auth/..., .../gateway/{setId}/...). */
    public String gatewayUrl() {
        return url() + "api/api/v1/";
    }

    /** The live data, for test assertions. */
    public ErpData data() {
        return data;
    }

    /** Starts a stopped server again on its port, with the data (and sessions) it had. */
    public StubServer restart() throws IOException {
        return new StubServer(boundPort, data, log);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        Call call = null;
        try {
            call = new Call(exchange);
            synchronized (data) {
                body = route(call);
            }
        } catch (Fail f) {
            status = f.status;
            body = row("errorCode", f.code, "errorMessage", f.getMessage());
        } catch (IllegalArgumentException e) {
            status = 400;
            body = row("errorCode", 400, "errorMessage", "Requisição inválida: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = row("errorCode", 500, "errorMessage", "Erro no servidor: " + e);
        }
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        if (log) System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }

    private Object route(Call call) {
        List<String> p = call.path;
        if (p.size() >= 3 && p.get(0).equals("api") && p.get(1).equals("api") && p.get(2).equals("v1")) {
            return gateway(call, p.subList(3, p.size()));
        }
        if (p.size() >= 2 && p.get(0).equals("api")) return portal(call, p.get(1).toLowerCase());
        throw Fail.notFound(call);
    }

    // region portal

    private Object portal(Call call, String method) {
        Map<String, String> form = call.form();
        String login = form.getOrDefault("username", call.header("username"));
        Map<String, Object> user = data.user(login);
        switch (method) {
            case "loginv2": return portalLogin(user, form.getOrDefault("password", call.header("password")));
            case "getbranchfilters":
                if (user == null || !Objects.equals(form.get("token"), user.get("_portalToken"))) {
                    return row("hasError", true, "message", "Sessão do portal expirada. Entre novamente.");
                }
                Map<String, Object> filters = row("onlyThisUser", false, "onlyUserSpecialties", false, "onlyUserRelatedRequests", false);
                for (String key : FILTER_KEYS) filters.put(key, row("type", "1", "values", new ArrayList<>()));
                return row("hasError", false, "message", "", "data", row("filters", filters));
            case "lastaccess":
                if (user != null) user.put("_lastAccess", form.get("datetime"));
                return row("hasError", false, "data", row("username", login, "datetime", form.get("datetime")));
            case "includedevice":
            case "excludedevice":
                if (user == null || !Objects.equals(form.get("token"), user.get("_portalToken"))) {
                    return row("hasError", true, "message", "Sessão do portal expirada. Entre novamente.");
                }
                // The device the user's session runs on, as the app registers and removes it.
                if (method.equals("includedevice")) user.put("_device", form.get("deviceid"));
                else user.remove("_device");
                return row("hasError", false, "data", true);
            default:
                throw Fail.notFound(call);
        }
    }

    private Object portalLogin(Map<String, Object> user, String password) {
        String mode = user == null ? "none" : str(user, "portal");
        if (!"configured".equals(mode)) {
            // Not configured in the portal: the app asks the gateway (a migrated user gets the alias).
            boolean migrated = "migrated".equals(mode);
            return row("hasError", false, "message", "", "configUser", String.valueOf(migrated),
                "portalMigrated", String.valueOf(migrated), ALIAS_KEY, migrated ? user.get("alias") : "");
        }
        if (!user.get("password").equals(password)) {
            return row("hasError", true, "message", "Usuário ou senha inválidos.");
        }
        String token = UUID.randomUUID().toString();
        user.put("_portalToken", token);
        Map<String, Object> group = castMap(data.seed().get("group"));
        Map<String, Object> enterprise = castMap(data.seed().get("enterprise"));
        return row("hasError", false, "message", "", "configUser", "true", "portalMigrated", "false", ALIAS_KEY, user.get("alias"),
            "data", row("group", row("id", group.get("id"), "name", group.get("name")),
                "enterprise", row("fantasyName", enterprise.get("fantasyName"), "cnpj", enterprise.get("cnpj"), "email", enterprise.get("email")),
                "configuration", row(ALIAS_KEY, user.get("alias")),
                "token", token, "userAuth", user.get("login"), "lastAccess", lastAccess(user), "permissions", permissions(user)));
    }

    /** The seed permissions ({key, description}), or only those a user lists under "permissions". */
    private List<Map<String, Object>> permissions(Map<String, Object> user) {
        List<Map<String, Object>> all = list(data.seed().get("permissions"));
        if (user.get("permissions") == null) return all;
        List<Map<String, Object>> own = new ArrayList<>();
        for (Map<String, Object> p : all) if (((List<?>) user.get("permissions")).contains(p.get("key"))) own.add(p);
        return own;
    }

    private static String lastAccess(Map<String, Object> user) {
        Object last = user.get("_lastAccess");
        return last == null ? "" : last.toString();
    }

    // endregion

    // region gateway

    private Object gateway(Call call, List<String> p) {
        Map<String, String> form = call.form();
        if (p.equals(List.of("auth", "app", "authenticate"))) {
            Map<String, Object> user = data.user(form.get("login"));
            if (user == null || !user.get("password").equals(form.get("password"))) {
                return row("error", "Login ou senha inválidos.");
            }
            if (!String.valueOf(user.get("alias")).equalsIgnoreCase(form.get("alias"))) {
                return row("error", "Alias não encontrado: " + form.get("alias"));
            }
            return tokens(user, UUID.randomUUID().toString());
        }
        if (p.equals(List.of("auth", "app", "refresh"))) {
            Map<String, Object> user = data.refreshTokens.get(form.get("rtoken"));
            return user == null ? row("error", "Refresh token inválido ou expirado.") : tokens(user, form.get("rtoken"));
        }
        if (p.size() < 3 || !p.get(0).equals("gateway")) throw Fail.notFound(call);
        Map<String, Object> user = authorize(call);
        List<String> rest = p.subList(2, p.size());
        if (rest.equals(List.of("api", "framework", "environment", "v1", "branches"))) return branches(user);
        // rest.get(0) is the app's own path segment, taken as it comes
        List<String> tail = rest.subList(1, rest.size());
        if (tail.equals(List.of("version"))) {
            return row("hasError", false, "message", "", "data", row("ws", data.seed().get("wsVersion")));
        }
        if (tail.equals(List.of("loginV2"))) return loginV2(call, user);
        return erp.handle(call, tail, user);
    }

    private Map<String, Object> tokens(Map<String, Object> user, String refreshToken) {
        String access = UUID.randomUUID().toString();
        data.accessTokens.put(access, user);
        data.refreshTokens.put(refreshToken, user);
        Map<String, Object> gateway = castMap(data.seed().get("gateway"));
        return row("accessToken", access, "refreshToken", refreshToken, "set", row("id", gateway.get("set")),
            "muser", row("id", "mu" + user.get("worker")), "client", row("id", gateway.get("client")));
    }

    /** The user of the call's bearer token; an unknown or missing token is refused with 401. */
    private Map<String, Object> authorize(Call call) {
        String header = call.header("Authorization");
        String token = header == null ? "" : header.trim().replaceFirst("(?i)^bearer\\s+", "");
        Map<String, Object> user = data.accessTokens.get(token);
        if (user == null) throw new Fail(401, 401, "Token inválido ou expirado.");
        return user;
    }

    private Object branches(Map<String, Object> user) {
        Map<String, Object> enterprise = castMap(data.seed().get("enterprise"));
        List<Object> items = new ArrayList<>();
        for (Object code : (List<?>) user.get("branches")) {
            Map<String, Object> b = data.branch(code.toString());
            items.add(row("enterpriseGroup", b.get("enterprise"), "code", b.get("code"),
                "description", b.get("name"), "title", enterprise.get("companyName")));
        }
        return row("items", items, "hasNext", false);
    }

    /** The branch of the tenantId header as the ERP describes it to the app, for this user. */
    private Object loginV2(Call call, Map<String, Object> user) {
        Map<String, Object> b = data.tenantBranch(call.header("tenantId"));
        if (b == null || !((List<?>) user.get("branches")).contains(b.get("code"))) {
            return row("hasError", true, "message", "Usuário sem acesso à filial " + call.header("tenantId") + ".");
        }
        Map<String, Object> enterprise = castMap(data.seed().get("enterprise"));
        Map<String, Object> worker = data.find("worker", "code", str(user, "worker"));
        List<Object> keys = new ArrayList<>();
        for (Map<String, Object> permission : permissions(user)) keys.add(permission.get("key"));
        return row("hasError", false, "message", "", "data", List.of(row(
            "BRANCHCODE", b.get("code"), "BRANCHNAME", b.get("name"), "LOCALIZATION", b.get("localization"),
            "ENTERPRISECODE", b.get("enterprise"), "COMPANYNAME", enterprise.get("fantasyName"),
            "CNPJ", enterprise.get("cnpj"), "EMAIL", user.getOrDefault("email", user.get("login")),
            "RELEASE", data.seed().get("release"), "LASTACCESS", lastAccess(user),
            "ENTERPRISECREATEDAT", enterprise.get("createdAt"), "CUSTOMTIMEOUT", "",
            "WORKERCODE", user.get("worker"), "WORKERNAME", worker.get("name"),
            "EXECUTORCODE", user.get("worker"), "EXECUTORNAME", worker.get("name"),
            "REQUESTERCODE", user.get("worker"), "REQUESTERNAME", worker.get("name"),
            "SPECIALITY", user.get("speciality"), "SPECIALTIES", user.get("specialties"),
            "MULTIPLEORDERS", b.get("multipleOrders"), "FACILITIES", b.get("facilities"),
            "SURVEYREQUEST", b.get("surveyRequest"), "PREVENTIVEFORREQUEST", b.get("preventiveForRequest"),
            "ISVALIDFORREQUEST", b.get("validForRequest"), "ISVALIDFORORDER", b.get("validForOrder"),
            "FAILURECONTROL", b.get("failureControl"), "USETASK", b.get("useTask"), "PERMISSIONS", keys)));
    }

    // endregion

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    /** One HTTP call: method, decoded path segments, headers and body. */
    static final class Call {
        final String method;
        final List<String> path = new ArrayList<>();
        final Headers headers;
        final String body;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        /** The body as a JSON object (an empty body is an empty object). */
        Map<String, Object> json() {
            if (body.isBlank()) return row();
            Object value = Json.parse(body);
            if (!(value instanceof Map)) throw new Fail(400, 400, "Corpo da requisição inválido.");
            return castMap(value);
        }

        Map<String, String> form() {
            Map<String, String> form = new HashMap<>();
            String type = header("Content-Type");
            if (type == null || !type.startsWith("application/x-www-form-urlencoded")) return form;
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return form;
        }
    }

    /** An error answer: HTTP status plus the {errorCode, errorMessage} body. */
    static final class Fail extends RuntimeException {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        static Fail notFound(Call call) {
            return new Fail(404, 404, "Recurso não encontrado: " + call.method + " /" + String.join("/", call.path));
        }
    }
}
