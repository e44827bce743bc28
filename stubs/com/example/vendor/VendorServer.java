/*
 * Runs a loopback HTTP server that answers a versions query and POSTed calls whose form field DATA
 * holds an AES-encrypted JSON payload; each reply is a JSON object with ERR, TXT and DATA. A
 * hello, decrypted with APIUtils.getMagicKey(), is accepted when its api_key equals the SHA-256 of
 * a key listed in the data file and its hmac checks out. It then stores a Session under a random
 * cookie id, with a fresh 16-byte AES session key and a message token, and sends both back
 * encrypted with that API key. Each later call finds its session by cookie, decrypts with the
 * session key and compares the msgtoken; the token is replaced before act runs, so even a refused
 * call's reply carries the one the client must send next. act requires a login before any other
 * action, and its clearing counts and charges change the vouchers loaded from the file in memory
 * only.
 */
package com.example.vendor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.synotra.synotra.Utils.AESCrypt;
import com.synotra.synotra.Utils.APIUtils;
import com.synotra.synotra.Utils.EncryptUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's ticket clearing server, which can't be had here: a small working
 * replacement that listens on a port of this machine (127.0.0.1) and speaks the app's protocol.
 * Its API keys, users and vouchers come from vendor-data.json beside it; sessions, clearings and
 * charges live in memory. The app reaches it through the system properties vendor.prod.url and
 * vendor.stage.url (see api/API), e.g. http://127.0.0.1:8080/index.cfm/.
 *
 * Run alone from the project's root: mvn -q compile exec:java -Dexec.args="8080"
 */
public class VendorServer {

    public static final String DATA_FILE = "stubs/com/example/vendor/vendor-data.json";
    private static final String COOKIE = "SESSIONID";
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * One signed-in device: the API key it said hello with, its AES session key (Base64), the only
     * message token it may send next, its user once logged in, and the voucher it cleared last.
     */
    private static class Session {
        String apiKey;
        String sessionKey;
        String msgtoken;
        String user;
        JsonObject lastCleared;
    }

    public VendorServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        VendorServer server = new VendorServer(port, Paths.get(args.length > 1 ? args[1] : DATA_FILE));
        System.out.println("Vendor server stand-in on http://127.0.0.1:" + server.getPort() + "/index.cfm/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject reply;
        if (path.endsWith("/api/versions/")) {
            JsonArray versions = new JsonArray();
            versions.add("1");
            reply = reply(0, "", versions);
        } else if (path.contains("/api/vp/1/") && "POST".equals(exchange.getRequestMethod())) {
            String action = path.substring(path.lastIndexOf('/') + 1);
            String payload = formField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "DATA");
            reply = action.equals("hello") ? hello(payload, exchange) : call(action, payload, exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The hello is encrypted with the magic key of the day. Its api_key is the SHA-256 of one of
     * the known keys, and its hmac is keyed with that key over msgtoken + api_key. The reply opens
     * a session and is encrypted with the API key itself.
     */
    private JsonObject hello(String payload, HttpExchange exchange) {
        try {
            JsonObject hello = JsonParser.parseString(AESCrypt.decrypt(payload, APIUtils.getMagicKey())).getAsJsonObject();
            String apiKeyHash = hello.get("api_key").getAsString();
            String apiKey = null;
            for (JsonElement key : data.getAsJsonArray("keys")) {
                if (EncryptUtils.generateSha256(key.getAsString()).equals(apiKeyHash)) {
                    apiKey = key.getAsString();
                }
            }
            if (apiKey == null || !EncryptUtils.generateHmac256(hello.get("msgtoken").getAsString() + apiKeyHash, apiKey)
                    .equals(hello.get("hmac").getAsString())) {
                return reply(1, "Unknown API key", null);
            }
            byte[] aesKey = new byte[16];
            random.nextBytes(aesKey);
            Session session = new Session();
            session.apiKey = apiKey;
            session.sessionKey = Base64.getEncoder().encodeToString(aesKey);
            session.msgtoken = newToken();
            String id = newToken();
            sessions.put(id, session);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id);

            JsonObject answer = new JsonObject();
            answer.addProperty("msgtoken", session.msgtoken);
            answer.addProperty("api_session_key", session.sessionKey);
            return reply(0, "", AESCrypt.encrypt(answer.toString(), apiKey));
        } catch (Exception e) {
            return reply(1, "Unreadable hello", null);
        }
    }

    /**
     * Every call after hello comes with the session's cookie and is encrypted with its session
     * key. Whatever the outcome, a live session's reply carries the next message token.
     */
    private JsonObject call(String action, String payload, HttpExchange exchange) {
        String id = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
        Session session = id == null ? null : sessions.get(id);
        if (session == null) {
            return reply(1, "No session", null);
        }
        String refusal;
        JsonObject request = null;
        try {
            request = JsonParser.parseString(AESCrypt.decryptWith64(payload, session.sessionKey)).getAsJsonObject();
            refusal = session.msgtoken.equals(text(request, "msgtoken")) ? null : "Message token expired";
        } catch (RuntimeException e) {
            refusal = "Unreadable request";
        }
        session.msgtoken = newToken();
        JsonObject answer = new JsonObject();
        answer.addProperty("msgtoken", session.msgtoken);
        answer.addProperty("msgtimestamp", TIMESTAMP.format(LocalDateTime.now()));
        if (refusal == null) {
            refusal = act(action, request, session, answer);
        }
        if (refusal == null && action.equals("logout")) {
            sessions.remove(id);
        }
        String encrypted = AESCrypt.encryptWith64(answer.toString(), session.sessionKey);
        return refusal == null ? reply(0, "", encrypted) : reply(1, refusal, encrypted);
    }

    /**
     * Does what the call asks and adds its result to answer; returns why it was refused, or null.
     */
    private String act(String action, JsonObject request, Session session, JsonObject answer) {
        if (action.equals("login")) {
            for (JsonElement user : data.getAsJsonArray("users")) {
                JsonObject known = user.getAsJsonObject();
                if (text(known, "login").equals(text(request, "login")) && text(known, "password").equals(text(request, "password"))) {
                    session.user = text(known, "login");
                    return null;
                }
            }
            return "Wrong user or password";
        }
        if (session.user == null) {
            return "Not logged in";
        }
        switch (action) {
            case "ping":
            case "logout":
                return null;
            case "check":
            case "clear":
                JsonObject voucher = voucher("code", text(request, "code"));
                if (voucher == null) {
                    return "Unknown code";
                }
                if (action.equals("clear")) {
                    if (clearings(voucher) < 1) {
                        return "No clearings left";
                    }
                    voucher.getAsJsonObject("state").addProperty("VSTIDClearings", clearings(voucher) - 1);
                    session.lastCleared = voucher;
                }
                for (String part : new String[]{"set", "state", "checked", "caller"}) {
                    if (voucher.has(part)) {
                        answer.add(part, voucher.get(part));
                    }
                }
                return null;
            case "unclear":
                if (session.lastCleared == null) {
                    return "Nothing to unclear";
                }
                session.lastCleared.getAsJsonObject("state").addProperty("VSTIDClearings", clearings(session.lastCleared) + 1);
                session.lastCleared = null;
                return null;
            case "charge":
                JsonObject charged = voucher("VSTID", text(request, "vstid"));
                if (charged == null) {
                    return "Unknown voucher";
                }
                float amount;
                try {
                    amount = text(request, "charge").isEmpty() ? 0 : Float.parseFloat(text(request, "charge"));
                } catch (NumberFormatException e) {
                    return "Wrong amount";
                }
                JsonObject state = charged.getAsJsonObject("state");
                state.addProperty("Charges", state.get("Charges").getAsFloat() + amount);
                state.addProperty("Comments", text(request, "comment"));
                for (String field : new String[]{"VSTID", "Value", "Charges", "Comments"}) {
                    answer.add(field, state.get(field));
                }
                return null;
            default:
                return "Unknown call";
        }
    }

    /**
     * The voucher whose code (at its top) or VSTID (in its state) is value, or null.
     */
    private JsonObject voucher(String field, String value) {
        for (JsonElement element : data.getAsJsonArray("vouchers")) {
            JsonObject voucher = element.getAsJsonObject();
            JsonObject holder = field.equals("code") ? voucher : voucher.getAsJsonObject("state");
            if (holder.get(field).getAsString().equals(value)) {
                return voucher;
            }
        }
        return null;
    }

    private static int clearings(JsonObject voucher) {
        return voucher.getAsJsonObject("state").get("VSTIDClearings").getAsInt();
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : "";
    }

    private static JsonObject reply(int err, String txt, Object data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ERR", err);
        reply.addProperty("TXT", txt);
        if (data instanceof JsonElement) {
            reply.add("DATA", (JsonElement) data);
        } else {
            reply.addProperty("DATA", (String) data);
        }
        return reply;
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String cookie(String header) {
        if (header != null) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith(COOKIE + "=")) {
                    return part.trim().substring(COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    private String newToken() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
