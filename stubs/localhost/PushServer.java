// Stands in for the push server, which is outside this build: a small HTTP server on this machine
// (com.sun.net.httpserver). Devices register their push token for an account (POST /register:
// token, accountUUID, account); a test request (POST /test: token, accountUUID, testPushID) sends
// the registered token a test push with that testPushID, and tunnelMessage sends an account's
// chat message as a "tunnelMessage" push. It sends through Fcm, from the sender id it is given.
package localhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class PushServer {
    private final HttpServer server;
    private final String senderId;
    private final List<JSONObject> registrations = new CopyOnWriteArrayList<>();
    private final AtomicInteger messageIds = new AtomicInteger();

    private PushServer(HttpServer server, String senderId) {
        this.server = server;
        this.senderId = senderId;
    }

    /** Starts the server on a free port of this machine; it sends as the sender (FCM project) id. */
    public static PushServer start(String senderId) throws IOException {
        PushServer push = new PushServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), senderId);
        push.server.createContext("/register", exchange -> push.answer(exchange, push.register(body(exchange))));
        push.server.createContext("/test", exchange -> push.answer(exchange, push.test(body(exchange))));
        push.server.start();
        return push;
    }

    public String url() { return "http://localhost:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The accounts (user@domain) registered for push so far. */
    public List<String> registeredAccounts() {
        List<String> accounts = new ArrayList<>();
        for (JSONObject r : registrations) accounts.add(r.optString("account"));
        return accounts;
    }

    /** Sends the account's chat message from the sender (user@domain) as a push; false when the account is not registered. */
    public boolean tunnelMessage(String account, String from, String text) {
        JSONObject r = registration("account", account);
        if (r == null) return false;
        Map<String, String> data = new HashMap<>();
        data.put("event", "tunnelMessage");
        data.put("accountUUID", r.optString("accountUUID"));
        data.put("caller", from);
        data.put("callee", account);
        data.put("contentType", "text/plain");
        data.put("contents", text);
        data.put("messageId", "push-" + messageIds.incrementAndGet());
        return Fcm.send(r.optString("token"), senderId, data);
    }

    private int register(JSONObject request) {
        if (request == null || request.optString("token").isEmpty() || request.optString("accountUUID").isEmpty()) return 400;
        JSONObject old = registration("accountUUID", request.optString("accountUUID"));
        if (old != null) registrations.remove(old);
        registrations.add(request);
        return 200;
    }

    private int test(JSONObject request) {
        if (request == null || request.optString("testPushID").isEmpty()) return 400;
        JSONObject r = registration("accountUUID", request.optString("accountUUID"));
        if (r == null || !r.optString("token").equals(request.optString("token"))) return 404;
        Map<String, String> data = new HashMap<>();
        data.put("event", "pushTest");
        data.put("accountUUID", r.optString("accountUUID"));
        data.put("testPushID", request.optString("testPushID"));
        return Fcm.send(r.optString("token"), senderId, data) ? 200 : 410;
    }

    private JSONObject registration(String key, String value) {
        for (JSONObject r : registrations) if (r.optString(key).equals(value)) return r;
        return null;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        try {
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        } catch (JSONException e) {
            return null;
        }
    }

    private void answer(HttpExchange exchange, int status) throws IOException {
        byte[] text = (status == 200 ? "OK" : "refused").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, text.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(text);
        }
    }
}
