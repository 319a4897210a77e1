// Stands in for three outside servers that place calls for the user, on this machine
// (com.sun.net.httpserver): the Genband SOPI server's click to dial (a SOAP request; the server
// calls the user back and connects the target), the Genband WAM server's single stage dialing
// (hands out an IMRN, a number that reaches the target when the device's own phone dials it), and
// the call-back service (a form post; it rings the user back connected to the destination). The
// user's phone is played by the SDK stand-in's far end (FarEnd.callIn). Each request must carry
// the credentials a run gives it.
package localhost;

import com.counterpath.sdk.FarEnd;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CallServers extends LocalHttpServer {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> imrnTargets = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextImrn = new AtomicInteger(1);

    private CallServers() throws IOException {
    }

    /** Starts the servers on a free port of this machine. */
    public static CallServers start() throws IOException {
        return new CallServers();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/sopi")) {
            clickToDial(exchange);
        } else if (path.startsWith("/wam")) {
            imrn(exchange);
        } else if (path.startsWith("/callback")) {
            callBack(exchange);
        } else {
            answer(exchange, 404, "");
        }
    }

    public String sopiUrl() { return url("/sopi"); }

    public String wamUrl() { return url("/wam"); }

    public String callBackUrl() { return url("/callback"); }

    /** The user (user@domain, or the call-back service's user id) may use the servers with the password. */
    public void addUser(String user, String password) {
        passwords.put(user, password);
    }

    /** What the servers were asked to do, one line each. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The target that the IMRN reaches; null for a number the WAM server did not hand out. */
    public String targetOf(String imrn) {
        return imrnTargets.get(imrn);
    }

    /** SOAP clickToDial: rings the user (over VoIP, at its account) from the destination. */
    private void clickToDial(HttpExchange exchange) throws IOException {
        String user = authorizedUser(exchange);
        if (user == null) return;
        String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        String originator = element(body, "originator");
        String destination = element(body, "destination");
        if (destination.isEmpty()) {
            answer(exchange, 400, "No destination");
            return;
        }
        requests.add("click to dial " + originator + " -> " + destination + " for " + user);
        String from = destination.startsWith("sip:") ? destination : "sip:" + destination + "@" + user.substring(user.indexOf('@') + 1);
        answer(exchange, FarEnd.callIn(user, from, destination) < 0 ? 404 : 200, "");
    }

    /** An IMRN for the destination, in the realm: "tel:+1" followed by the realm's next number. */
    private void imrn(HttpExchange exchange) throws IOException {
        String user = authorizedUser(exchange);
        if (user == null) return;
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String destination = query.getOrDefault("destination", "");
        if (destination.isEmpty()) {
            answer(exchange, 400, "No destination");
            return;
        }
        String imrn = String.format("tel:+1555%07d", nextImrn.getAndIncrement());
        imrnTargets.put(imrn, destination);
        requests.add("IMRN " + imrn + " for " + destination + " from " + query.get("originator") + " in " + query.get("realm"));
        answer(exchange, 200, "<imrnResponse><imrn>" + imrn + "</imrn></imrnResponse>");
    }

    /** Form post (serviceId, userId, password, localNumber, destination): rings userId from the destination. */
    private void callBack(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(readBody(exchange), StandardCharsets.UTF_8));
        String user = form.getOrDefault("userId", "");
        String destination = form.getOrDefault("destination", "");
        if (!form.getOrDefault("password", "").equals(passwords.get(user))) {
            answer(exchange, 403, "Forbidden");
            return;
        }
        requests.add("call back " + user + " at " + form.get("localNumber") + " -> " + destination);
        String from = "sip:" + destination + "@" + user.substring(user.indexOf('@') + 1);
        answer(exchange, FarEnd.callIn(user, from, destination) < 0 ? 404 : 200, "");
    }

    /** The user of a request with Basic credentials that match; otherwise answered 401 and null. */
    private String authorizedUser(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0]))) {
                return credentials[0];
            }
        }
        readBody(exchange);
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"calls\"");
        answer(exchange, 401, "Unauthorized");
        return null;
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
