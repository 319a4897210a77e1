// Stands in for the provisioning server (and its onboarding pages), which is outside this build:
// a small HTTP server on this machine (com.sun.net.httpserver) that answers the client's
// provisioning login and refresh requests with a login response built from the users, accounts
// and settings that a run gives it, refuses an unknown user or a wrong password (a failed status),
// registers onboarding devices and signs users in from its onboarding page.
package localhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

public final class ProvisioningServer implements AutoCloseable {

    /** The error text of a refused login (an unknown user or a wrong password). */
    public static final String WRONG_LOGIN = "Wrong user name or password";

    /** A user the server knows: a password, the accounts and the settings its login gets. */
    public static final class User {
        final String password;
        final List<String[]> accounts = new ArrayList<>(); // protocol, then name, value pairs
        final Map<String, Map<String, String>> lists = new LinkedHashMap<>();

        User(String password) {
            this.password = password;
        }

        /** An account of the protocol (sip, xmpp) with its data: name, value, name, value, ... */
        public User account(String protocol, String... data) {
            String[] account = new String[data.length + 1];
            account[0] = protocol;
            System.arraycopy(data, 0, account, 1, data.length);
            accounts.add(account);
            return this;
        }

        /**
         * A setting sent as a data element of the list (login_response, core_data_list,
         * app_data_list, gui_data_list, ...).
         */
        public User data(String list, String name, String value) {
            lists.computeIfAbsent(list, k -> new LinkedHashMap<>()).put(name, value);
            return this;
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final List<Map<String, String>> logins = new CopyOnWriteArrayList<>();
    private final List<String> devices = new CopyOnWriteArrayList<>();

    /** Starts the server on a free port of this machine's loopback address. */
    public ProvisioningServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/login", this::login);
        server.createContext("/onboarding", this::onboarding);
        server.start();
    }

    /** Adds (or replaces) a user; its accounts and settings are given on the returned user. */
    public synchronized User user(String name, String password) {
        User user = new User(password);
        users.put(name, user);
        return user;
    }

    /** The provisioning address the login screen points at (ProvisioningServerUrl). */
    public String loginUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/login";
    }

    /** The onboarding page's address (UrlToOnboardingWebPage). */
    public String onboardingUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/onboarding";
    }

    /** The login requests received: the attributes of their login element (user, uuid, ...). */
    public List<Map<String, String>> logins() {
        return new ArrayList<>(logins);
    }

    /** The device ids registered from the onboarding page's address. */
    public List<String> devices() {
        return new ArrayList<>(devices);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> login = new LinkedHashMap<>();
        try {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(read(exchange.getRequestBody()))));
            Element element = (Element) request.getElementsByTagName("login").item(0);
            for (int i = 0; element != null && i < element.getAttributes().getLength(); i++) {
                login.put(element.getAttributes().item(i).getNodeName(), element.getAttributes().item(i).getNodeValue());
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", "malformed request");
            return;
        }
        logins.add(login);
        User user;
        synchronized (this) {
            user = users.get(login.get("user"));
        }
        send(exchange, 200, "text/xml", response(user != null && user.password.equals(login.get("password")) ? user : null));
    }

    /** The login response: the user's accounts and settings, or for no user a refusal. */
    private static String response(User user) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("cpc_mobile");
            root.setAttribute("version", "1.0");
            doc.appendChild(root);
            Element loginResponse = child(root, "login_response");
            Element status = child(loginResponse, "status");
            status.setAttribute("success", Boolean.toString(user != null));
            if (user == null) {
                status.setAttribute("error_text", WRONG_LOGIN);
                return serialize(doc);
            }
            for (Map.Entry<String, Map<String, String>> list : user.lists.entrySet()) {
                Element parent = list.getKey().equals("login_response") ? loginResponse : child(root, list.getKey());
                for (Map.Entry<String, String> data : list.getValue().entrySet()) {
                    dataElement(parent, data.getKey(), data.getValue());
                }
            }
            Element accountList = child(root, "account_list");
            for (String[] account : user.accounts) {
                Element accountElement = child(accountList, "account");
                accountElement.setAttribute("protocol", account[0]);
                for (int i = 1; i + 1 < account.length; i += 2) {
                    dataElement(accountElement, account[i], account[i + 1]);
                }
            }
            return serialize(doc);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String serialize(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString("UTF-8");
    }

    private static Element child(Element parent, String name) {
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        return element;
    }

    private static void dataElement(Element parent, String name, String value) {
        Element data = child(parent, "data");
        data.setAttribute("name", name);
        data.setAttribute("value", value);
    }

    /**
     * GET: the onboarding page, a sign-in form. POST uuid=...: registers the device. POST
     * username=...&password=...: a known user is sent on to the app's onboarding link, which
     * carries the credentials and the provisioning address; otherwise the form again.
     */
    private void onboarding(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        if ("POST".equals(exchange.getRequestMethod())) {
            for (String pair : read(exchange.getRequestBody()).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
                }
            }
        }
        if (form.containsKey("uuid")) {
            devices.add(form.get("uuid"));
            send(exchange, 200, "text/plain", "registered");
            return;
        }
        String name = form.get("username");
        User user;
        synchronized (this) {
            user = name == null ? null : users.get(name);
        }
        if (user != null && user.password.equals(form.get("password"))) {
            exchange.getResponseHeaders().add("Location", "onboarding://login?username=" + URLEncoder.encode(name, "UTF-8")
                    + "&password=" + URLEncoder.encode(user.password, "UTF-8") + "&url=" + URLEncoder.encode(loginUrl(), "UTF-8"));
            send(exchange, 302, "text/plain", "");
            return;
        }
        send(exchange, 200, "text/html", "<html><body><form method=\"post\">"
                + (name == null ? "" : "<p>" + WRONG_LOGIN + "</p>")
                + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
