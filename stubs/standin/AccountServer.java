/*
 * Stand-in for the account server (a sign-in service, not rebuilt; see README) and for the game's
 * account server (bind_soft_account). It runs in-process on 127.0.0.1 and answers the calls that
 * the MobileAuth SDK and SdkZhanwang make, computed from what it is sent and what it has stored.
 * The web pages of the flows are not served: whoever plays the browser reads the launched URL and
 * delivers the redirect, with an account from createAccount.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.netease.ntunisdk.base.utils.Crypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class AccountServer {

    private static final int MIN_LENGTH = 3;
    private static final int MAX_LENGTH = 12;
    private static final String[][] CHARACTERS = {{"A", "Z"}, {"a", "z"}, {"0", "9"}};

    /** An account the server knows; a guest account has a guestId. */
    public static class Account {
        public final String id;
        public final String token;
        public final String guestId;
        String battleTagName;
        final String battleTagCode;
        boolean hasFreeChange = true;

        Account(String id, String guestId, String battleTagName) {
            this.id = id;
            this.token = "token-" + UUID.randomUUID();
            this.guestId = guestId;
            this.battleTagName = battleTagName;
            this.battleTagCode = String.valueOf(1000 + Long.parseLong(id) % 9000);
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String gameSignKey;
    private final AtomicLong nextId = new AtomicLong(100000);
    private final Map<String, Account> byId = new ConcurrentHashMap<>();
    private final Map<String, Account> byToken = new ConcurrentHashMap<>();
    private final Map<String, Account> byGuestId = new ConcurrentHashMap<>();
    private final Map<String, String> boundSoftAccounts = new ConcurrentHashMap<>();
    private final Map<String, String> boundGuestIds = new ConcurrentHashMap<>();
    /** The bodies of the client reports, in the order they came. */
    public final List<String> clientReports = new CopyOnWriteArrayList<>();

    /**
     * @param gameSignKey the key the game's account server checks X-Client-Sign with
     */
    public AccountServer(String gameSignKey) throws IOException {
        this.gameSignKey = gameSignKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A user signing up on the account site. */
    public Account createAccount(String battleTagName) {
        return add(new Account(String.valueOf(nextId.incrementAndGet()), null, battleTagName));
    }

    /** The site no longer honours this guest id, as after a heal-up or a merge. */
    public void retireGuest(String guestId) {
        byGuestId.remove(guestId);
    }

    /** The soft account that the game's account server bound to a game account id, or null. */
    public String boundSoftAccount(String aid) {
        return boundSoftAccounts.get(aid);
    }

    /** The bnet_guest_id that the game's account server bound with that soft account, or null. */
    public String boundGuestId(String aid) {
        return boundGuestIds.get(aid);
    }

    private Account add(Account account) {
        byId.put(account.id, account);
        byToken.put(account.token, account);
        if (account.guestId != null) {
            byGuestId.put(account.guestId, account);
        }
        return account;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Account bearer = auth != null && auth.startsWith("BnetToken ")
                ? byToken.get(auth.substring("BnetToken ".length())) : null;

        if (path.equals("/creation/headless")) {
            createGuest(exchange, "true".equals(query.get("generateAuthToken")));
        } else if (path.equals("/login") && auth != null && auth.startsWith("BNET_GUEST ")) {
            loginGuest(exchange, byGuestId.get(auth.substring("BNET_GUEST ".length())));
        } else if (path.equals("/login/info") && method.equals("POST")) {
            Account account = byToken.get(field(body, "token"));
            send(exchange, account == null ? 400 : 200, account == null ? "{}" : info(account));
        } else if (path.equals("/login/sso/generate") && method.equals("POST")) {
            generateSso(exchange, byToken.get(field(body, "login_ticket")));
        } else if (path.equals("/creation/api/battletag") && bearer == null) {
            send(exchange, 401, "{}");
        } else if (path.equals("/creation/api/battletag") && method.equals("GET")) {
            send(exchange, 200, battleTagInfo(bearer).toString());
        } else if (path.equals("/creation/api/battletag") && method.equals("POST")) {
            changeBattleTag(exchange, bearer, query.get("battletag"));
        } else if (path.equals("/login/client-report") && method.equals("POST")) {
            clientReports.add(body);
            send(exchange, 200, "{}");
        } else if (path.equals("/geoip")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            boolean cn = host != null && host.endsWith(".cn");
            send(exchange, 200, "{\"datacenter_region\":\"" + (cn ? "CN" : "US")
                    + "\",\"country_alpha2\":\"" + (cn ? "CN" : "US") + "\"}");
        } else if (path.equals("/bind_soft_account")) {
            bindSoftAccount(exchange, method, query);
        } else {
            send(exchange, 404, "Not Found");
        }
    }

    private void createGuest(HttpExchange exchange, boolean generateAuthToken) throws IOException {
        String id = String.valueOf(nextId.incrementAndGet());
        Account account = add(new Account(id, UUID.randomUUID().toString(), "Guest" + id));
        JsonObject ids = new JsonObject();
        ids.addProperty("accountId", account.id);
        ids.addProperty("uniqueId", account.guestId);
        if (generateAuthToken) {
            ids.addProperty("authToken", account.token);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "true");
        reply.add("account", ids);
        send(exchange, 200, reply.toString());
    }

    private void loginGuest(HttpExchange exchange, Account account) throws IOException {
        if (account == null) {
            exchange.getResponseHeaders().add("x-bnet-authenticate",
                    "BattlenetToken error-code=\"ERROR_TOKEN\"");
            send(exchange, 401, "");
            return;
        }
        exchange.getResponseHeaders().add("Location",
                "http://localhost:0/?ST=" + account.token + "&accountId=" + account.id);
        send(exchange, 302, "");
    }

    private String info(Account account) {
        JsonObject info = new JsonObject();
        info.addProperty("display_name", account.battleTagName);
        info.addProperty("account_id", account.id);
        info.addProperty("account_name", "account-" + account.id);
        info.addProperty("battle_tag_name", account.battleTagName);
        info.addProperty("battle_tag_code", account.battleTagCode);
        return info.toString();
    }

    private void generateSso(HttpExchange exchange, Account account) throws IOException {
        JsonObject reply = new JsonObject();
        if (account == null) {
            reply.addProperty("result", "INVALID_LOGIN_TOKEN");
        } else {
            reply.addProperty("authentication_token", "sso-" + UUID.randomUUID());
            reply.addProperty("result", "SUCCESS");
        }
        send(exchange, 200, reply.toString());
    }

    private JsonObject battleTagInfo(Account account) {
        JsonObject accountInfo = new JsonObject();
        accountInfo.addProperty("hasBattleTag", account.battleTagName != null);
        if (account.battleTagName != null) {
            accountInfo.add("battleTag", battleTag(account));
        }
        accountInfo.addProperty("hasFreeChange", account.hasFreeChange);
        accountInfo.addProperty("isGenerated", account.guestId != null);
        JsonArray characters = new JsonArray();
        for (String[] range : CHARACTERS) {
            JsonObject c = new JsonObject();
            c.addProperty("start", range[0]);
            c.addProperty("end", range[1]);
            characters.add(c);
        }
        JsonObject rules = new JsonObject();
        rules.addProperty("name", "default");
        rules.addProperty("minLength", MIN_LENGTH);
        rules.addProperty("maxLength", MAX_LENGTH);
        rules.add("characters", characters);
        JsonArray changeRules = new JsonArray();
        changeRules.add(rules);
        JsonObject info = new JsonObject();
        info.add("accountInfo", accountInfo);
        info.add("changeRules", changeRules);
        return info;
    }

    private JsonObject battleTag(Account account) {
        JsonObject tag = new JsonObject();
        tag.addProperty("name", account.battleTagName);
        tag.addProperty("code", account.battleTagCode);
        return tag;
    }

    private void changeBattleTag(HttpExchange exchange, Account account, String name) throws IOException {
        JsonArray errors = new JsonArray();
        String tag = name == null ? "" : name;
        if (tag.length() < MIN_LENGTH || tag.length() > MAX_LENGTH) {
            errors.add(error("LENGTH", "The name must be " + MIN_LENGTH + " to " + MAX_LENGTH + " characters long"));
        }
        for (char c : tag.toCharArray()) {
            if (!allowed(c)) {
                errors.add(error("CHARACTERS", "The character '" + c + "' is not allowed"));
                break;
            }
        }
        if (errors.size() > 0) {
            send(exchange, 400, errors.toString());
            return;
        }
        account.battleTagName = tag;
        account.hasFreeChange = false;
        JsonObject reply = new JsonObject();
        reply.addProperty("battleTag", tag + "#" + account.battleTagCode);
        reply.add("battleTagInformation", battleTag(account));
        send(exchange, 200, reply.toString());
    }

    private static boolean allowed(char c) {
        for (String[] range : CHARACTERS) {
            if (c >= range[0].charAt(0) && c <= range[1].charAt(0)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    /**
     * The game's account server: the signature must be HMAC-SHA256 over the method and the URL as
     * sent, and the soft account must be one this server knows, with its own guest id or "0".
     */
    private void bindSoftAccount(HttpExchange exchange, String method, Map<String, String> query) throws IOException {
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
        String sign = exchange.getRequestHeaders().getFirst("X-Client-Sign");
        int code;
        try {
            Account account = byId.get(String.valueOf(query.get("soft_account")));
            String guestId = query.get("bnet_guest_id");
            if (sign == null || !sign.equals(Crypto.hmacSHA256Signature(gameSignKey,
                    Crypto.getSignSrc(method, url, "")))) {
                code = 401;
            } else if (isEmpty(query.get("aid")) || isEmpty(query.get("region_id")) || account == null
                    || !("0".equals(guestId) || String.valueOf(account.guestId).equals(guestId))) {
                code = 400;
            } else {
                boundSoftAccounts.put(query.get("aid"), account.id);
                boundGuestIds.put(query.get("aid"), guestId);
                code = 200;
            }
        } catch (Exception e) {
            code = 500;
        }
        send(exchange, 200, "{\"code\":" + code + "}");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** A string field of a JSON body, "" when it is missing. */
    private String field(String json, String name) {
        JsonObject object = gson.fromJson(json, JsonObject.class);
        return object == null || !object.has(name) ? "" : object.get(name).getAsString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
