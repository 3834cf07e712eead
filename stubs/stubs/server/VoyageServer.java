/*
 * Stand-in for the SDK's game server, run on this machine (127.0.0.1 only). It answers each
 * endpoint the SDK calls with the reply shapes the SDK reads, checks the request signature for
 * real, and keeps accounts, sessions, orders, events and role uploads in memory. Not part of the
 * SDK.
 *
 * Every reply is HTTP 200 with {"code","message","result","traceId"}; code 0 is success. Other
 * codes: 1000 signature invalid, 1002 token invalid, 1003 third party token invalid, 1004 provider
 * account already bound, 1005 account is closing, 1006 trace id invalid, 2001 product not found,
 * 2002 duplicate cp order, 2003 order already verified, 2004 order not found, 2005 purchase token
 * empty. An unknown path gets HTTP 404.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.catalog.Catalog;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VoyageServer {

    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_APP_ID = "1001";
    public static final String DEFAULT_APP_KEY = "demo-app-key";
    public static final String DEFAULT_CONFIG = "{\"googleConfig\":{\"clientId\":\"demo-google-client-id\"},"
            + "\"facebookConfig\":{\"clientId\":\"demo-facebook-app-id\",\"clientToken\":\"demo-facebook-client-token\"},"
            + "\"lineConfig\":{\"channelId\":\"demo-line-channel\"}}";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One account: created on its first login, named by its openId. */
    private static final class Account {
        final String openId = randomHex(16);
        final Set<String> guestIds = new HashSet<>();
        final Set<String> providerKeys = new HashSet<>();
        boolean closing;
        int waitingDays;
    }

    private static final class Order {
        final String orderNo;
        final String cpOrderNo;
        final String productId;
        final Account account;
        boolean verified;

        Order(String orderNo, String cpOrderNo, String productId, Account account) {
            this.orderNo = orderNo;
            this.cpOrderNo = cpOrderNo;
            this.productId = productId;
            this.account = account;
        }
    }

    /** A finished reply: business code, message and result (null allowed). */
    private static final class Reply {
        final int code;
        final String message;
        final Object result;
        String traceId = randomHex(16);

        Reply(int code, String message, Object result) {
            this.code = code;
            this.message = message;
            this.result = result;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();

    // All state below is guarded by "this".
    private JsonElement config = JsonParser.parseString(DEFAULT_CONFIG);
    private final Map<String, Account> guestAccounts = new HashMap<>();
    private final Map<String, Account> providerAccounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Account> closingTraces = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Map<String, String>> roles = new ArrayList<>();
    private long orderCounter;

    private VoyageServer(int port) throws IOException {
        appKeys.put(DEFAULT_APP_ID, DEFAULT_APP_KEY);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "voyage-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server bound to 127.0.0.1:port (0 picks a free port, see {@link #port()}). */
    public static VoyageServer start(int port) {
        try {
            VoyageServer voyageServer = new VoyageServer(port);
            voyageServer.server.start();
            return voyageServer;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Adds an app the server accepts, with its signing key. */
    public void addApp(String appId, String appKey) {
        appKeys.put(appId, appKey);
    }

    /** Replaces the result of client/init/config (a JSON object); null restores the default. */
    public synchronized void setConfig(String json) {
        config = JsonParser.parseString(json == null ? DEFAULT_CONFIG : json);
    }

    /** The operation events received so far, in order (numbers as Integer, Long or Double). */
    public synchronized List<Map<String, Object>> events() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> event : events) copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(event)));
        return Collections.unmodifiableList(copy);
    }

    /** The role uploads received so far, in order: the form as sent plus the session's openId. */
    public synchronized List<Map<String, String>> roles() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> role : roles) copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(role)));
        return Collections.unmodifiableList(copy);
    }

    /** Usage: VoyageServer [port] [--config=JSON] [appId:appKey ...] */
    public static void main(String[] args) throws InterruptedException {
        int port = DEFAULT_PORT;
        String configJson = null;
        Map<String, String> apps = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--config=")) {
                configJson = arg.substring("--config=".length());
            } else if (arg.contains(":")) {
                int colon = arg.indexOf(':');
                apps.put(arg.substring(0, colon), arg.substring(colon + 1));
            } else if (i == 0) {
                port = Integer.parseInt(arg);
            } else {
                throw new IllegalArgumentException("unknown argument: " + arg);
            }
        }
        VoyageServer voyageServer = start(port);
        apps.forEach(voyageServer::addApp);
        if (configJson != null) voyageServer.setConfig(configJson);
        System.out.println("voyage server stand-in listening on http://127.0.0.1:" + voyageServer.port() + "/");
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = readBody(exchange.getRequestBody());

            Map<String, String> params = new LinkedHashMap<>(parseForm(exchange.getRequestURI().getRawQuery()));
            JsonObject json = null;
            if (contentType != null && contentType.toLowerCase().contains("json")) {
                JsonElement element = body.isEmpty() ? null : parseJson(body);
                json = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            } else {
                params.putAll(parseForm(body));
            }
            String shown = json != null ? GSON.toJson(json) : params.toString();

            Map<String, String> headers = new TreeMap<>();
            exchange.getRequestHeaders().forEach((name, values) -> {
                if (values != null && !values.isEmpty()) headers.put(name.toLowerCase(), values.get(0));
            });

            String route = routeOf(path);
            Reply reply = route == null ? null : dispatch(route, headers, params, json);
            if (reply == null) {
                byte[] bytes = "{\"code\":404,\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
                send(exchange, 404, bytes);
                System.out.println(method + " " + path + " " + shown + " -> 404");
                return;
            }
            JsonObject out = new JsonObject();
            out.addProperty("code", reply.code);
            out.addProperty("message", reply.message);
            out.add("result", reply.result == null ? JsonNull.INSTANCE : GSON.toJsonTree(reply.result));
            out.addProperty("traceId", reply.traceId);
            send(exchange, 200, GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            System.out.println(method + " " + path + " " + shown + " -> 200 code " + reply.code);
        } catch (RuntimeException e) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 500 " + e);
            send(exchange, 500, ("{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The path after the last "voyage/" segment; null when none. */
    static String routeOf(String path) {
        int at = path.lastIndexOf("/voyage/");
        if (at < 0) return null;
        String route = path.substring(at + "/voyage/".length());
        while (route.endsWith("/")) route = route.substring(0, route.length() - 1);
        return route;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static JsonElement parseJson(String body) {
        try {
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- signing ----

    static String hmacSha1Hex(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app key when the headers name a known app and carry a matching signature, else null. */
    private String checkHeaderSignature(Map<String, String> headers) {
        String appKey = appKeys.get(headers.getOrDefault("voyage-app-id", ""));
        String signature = headers.get("voyage-signature");
        if (appKey == null || signature == null) return null;
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) { // TreeMap: sorted by name
            String name = header.getKey();
            if (!name.startsWith("voyage-") || name.equals("voyage-signature") || header.getValue().isEmpty()) continue;
            if (text.length() > 0) text.append('&');
            text.append(name).append('=').append(header.getValue());
        }
        return hmacSha1Hex(appKey, text.toString()).equalsIgnoreCase(signature) ? appKey : null;
    }

    /** The order body's own sign: its other entries sorted by key, each value as its JSON text. */
    private static boolean checkBodySign(String appKey, JsonObject body) {
        JsonElement sign = body.get("sign");
        if (sign == null || !sign.isJsonPrimitive()) return false;
        TreeMap<String, JsonElement> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            if (!entry.getKey().equals("sign")) sorted.put(entry.getKey(), entry.getValue());
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : sorted.entrySet()) {
            JsonElement value = entry.getValue();
            String shown = value.isJsonNull() ? "null" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
            if (text.length() > 0) text.append('&');
            text.append(entry.getKey()).append('=').append(shown);
        }
        return hmacSha1Hex(appKey, text.toString()).equalsIgnoreCase(sign.getAsString());
    }

    // ---- endpoints ----

    private static Reply ok(Object result) {
        return new Reply(0, "success", result);
    }

    private static Reply fail(int code, String message) {
        return new Reply(code, message, null);
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** Null for an unknown route (HTTP 404). */
    private synchronized Reply dispatch(String route, Map<String, String> headers, Map<String, String> params, JsonObject json) {
        if (!isKnown(route)) return null;
        String appKey = checkHeaderSignature(headers);
        if (appKey == null) return fail(1000, "signature invalid");
        if (json == null) json = new JsonObject();

        switch (route) {
            case "client/init/android":
            case "client/security/activate":
                return ok(true);
            case "client/init/config":
                return ok(config);
            case "client/security/guest/check": {
                String uniqueId = params.getOrDefault("uniqueId", "");
                Account account = guestAccounts.get(uniqueId);
                return ok(!uniqueId.isBlank() && (account == null || account.providerKeys.isEmpty()));
            }
            case "client/security/guest/login": {
                String uniqueId = params.getOrDefault("uniqueId", "");
                if (uniqueId.isBlank()) return fail(1003, "third party token invalid");
                Account account = guestAccounts.get(uniqueId);
                boolean register = account == null;
                if (register) {
                    account = new Account();
                    account.guestIds.add(uniqueId);
                    guestAccounts.put(uniqueId, account);
                }
                return login(account, register, null, params);
            }
            case "client/security/login/google":
            case "client/security/login/facebook":
            case "client/security/login/line": {
                String key = providerKey(route, params.get("token"));
                if (key == null) return fail(1003, "third party token invalid");
                Account account = providerAccounts.get(key);
                boolean register = account == null;
                if (register) {
                    account = new Account();
                    account.providerKeys.add(key);
                    providerAccounts.put(key, account);
                }
                return login(account, register, null, params);
            }
            case "client/security/login/continue": {
                Account account = closingTraces.remove(params.getOrDefault("traceId", ""));
                if (account == null) return fail(1006, "trace id invalid");
                account.closing = false;
                return login(account, false, null, params);
            }
            default:
                break;
        }

        if (route.equals("client/data")) {
            JsonElement data = json.get("data");
            if (data != null && data.isJsonArray()) {
                for (JsonElement item : (JsonArray) data) {
                    if (item.isJsonObject()) events.add(toPlainMap(item.getAsJsonObject()));
                }
            }
            return ok(true);
        }

        // Everything below needs a session.
        String token = headers.getOrDefault("voyage-client-token", "");
        Account account = sessions.get(token);
        if (account == null) return fail(1002, "token invalid");

        switch (route) {
            case "client/security/login":
                return login(account, false, token, params);
            case "client/security/guest/bound/google":
            case "client/security/guest/bound/facebook":
            case "client/security/guest/bound/line": {
                String key = providerKey(route, params.get("token"));
                if (key == null) return fail(1003, "third party token invalid");
                Account owner = providerAccounts.get(key);
                if (owner != null && owner != account) return fail(1004, "third party account already bound");
                providerAccounts.put(key, account);
                account.providerKeys.add(key);
                return ok(true);
            }
            case "client/security/logout":
                sessions.remove(token);
                return ok(true);
            case "client/security/logout/check": {
                account.waitingDays = parseInt(params.get("waitingDays"), account.waitingDays);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("closing", account.closing);
                result.put("waitingDays", account.waitingDays);
                return ok(result);
            }
            case "client/security/logout/complete":
                account.closing = !Boolean.parseBoolean(params.getOrDefault("cancel", "false"));
                return ok(true);
            case "client/recharge/product/check": {
                Catalog.Product product = Catalog.byProductId(params.getOrDefault("productId", ""));
                if (product == null) return fail(2001, "product not found");
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("productId", product.productId);
                result.put("thirdProductId", product.playProductId);
                result.put("productType", product.productType);
                return ok(result);
            }
            case "client/recharge/order/create":
                return createOrder(appKey, account, json);
            case "client/recharge/google/verify": {
                Order order = orders.get(params.getOrDefault("orderNo", ""));
                if (order == null || order.account != account) return fail(2004, "order not found");
                if (params.getOrDefault("purchaseToken", "").isEmpty()) return fail(2005, "purchase token empty");
                if (order.verified) return new Reply(2003, "order already verified", true);
                order.verified = true;
                return ok(true);
            }
            case "client/recharge/order/query": {
                Order order = findOrder(account, params.getOrDefault("cpOrderNo", ""));
                return ok(order != null && order.verified);
            }
            case "client/data/roleInfo": {
                Map<String, String> role = new LinkedHashMap<>(params);
                role.put("openId", account.openId);
                roles.add(role);
                return ok(true);
            }
            default:
                return null;
        }
    }

    private static boolean isKnown(String route) {
        switch (route) {
            case "client/init/android":
            case "client/init/config":
            case "client/security/activate":
            case "client/security/guest/check":
            case "client/security/guest/login":
            case "client/security/login/google":
            case "client/security/login/facebook":
            case "client/security/login/line":
            case "client/security/guest/bound/google":
            case "client/security/guest/bound/facebook":
            case "client/security/guest/bound/line":
            case "client/security/login":
            case "client/security/login/continue":
            case "client/security/logout":
            case "client/security/logout/check":
            case "client/security/logout/complete":
            case "client/recharge/product/check":
            case "client/recharge/order/create":
            case "client/recharge/google/verify":
            case "client/recharge/order/query":
            case "client/data":
            case "client/data/roleInfo":
                return true;
            default:
                return false;
        }
    }

    /** "google:alice" for a google token "google-id-token:alice"; null when the token has no ':'. */
    private static String providerKey(String route, String token) {
        if (token == null || token.indexOf(':') < 0) return null;
        String provider = route.substring(route.lastIndexOf('/') + 1);
        return provider + ":" + token.substring(token.indexOf(':') + 1);
    }

    /** A login reply for account, or 1005 with a remembered trace id while it is closing. */
    private Reply login(Account account, boolean register, String token, Map<String, String> params) {
        if (account.closing && Boolean.parseBoolean(params.getOrDefault("cancelClosing", "false"))) {
            account.closing = false;
        }
        if (account.closing) {
            Reply reply = fail(1005, "account is closing");
            closingTraces.put(reply.traceId, account);
            return reply;
        }
        if (token == null) {
            token = randomHex(24);
            sessions.put(token, account);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("token", token);
        result.put("openId", account.openId);
        result.put("register", register);
        return ok(result);
    }

    private Reply createOrder(String appKey, Account account, JsonObject body) {
        if (!checkBodySign(appKey, body)) return fail(1000, "signature invalid");
        String productId = str(body, "productId");
        if (Catalog.byProductId(productId) == null) return fail(2001, "product not found");
        if (!str(body, "openId").equals(account.openId)) return fail(1002, "token invalid");
        String cpOrderNo = str(body, "cpOrderNo");
        if (findOrder(account, cpOrderNo) != null) return fail(2002, "duplicate cp order");
        String orderNo = "VO" + System.currentTimeMillis() + String.format("%04d", ++orderCounter % 10000);
        Order order = new Order(orderNo, cpOrderNo, productId, account);
        orders.put(orderNo, order);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("orderNo", order.orderNo);
        result.put("cpOrderNo", order.cpOrderNo);
        result.put("productId", order.productId);
        return ok(Collections.singletonMap("order", result));
    }

    private Order findOrder(Account account, String cpOrderNo) {
        for (Order order : orders.values()) {
            if (order.account == account && order.cpOrderNo.equals(cpOrderNo)) return order;
        }
        return null;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A JSON object as plain Java values: whole numbers as Integer or Long, others as Double. */
    private static Map<String, Object> toPlainMap(JsonObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            Object plain;
            if (value.isJsonNull()) {
                plain = null;
            } else if (value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) plain = primitive.getAsBoolean();
                else if (primitive.isNumber()) plain = plainNumber(primitive.getAsString());
                else plain = primitive.getAsString();
            } else {
                plain = value.toString();
            }
            map.put(entry.getKey(), plain);
        }
        return map;
    }

    private static Object plainNumber(String text) {
        BigDecimal number = new BigDecimal(text);
        try {
            long whole = number.longValueExact();
            return whole >= Integer.MIN_VALUE && whole <= Integer.MAX_VALUE ? (Object) (int) whole : (Object) whole;
        } catch (ArithmeticException e) {
            return number.doubleValue();
        }
    }
}
