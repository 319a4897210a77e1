// Stand-in for a BroadWorks XSI (Xtended Services Interface) server (the BroadWorksXsiServer
// setting): a localhost server of one user's /com.broadsoft.xsi-actions/v2.0/user/<user>/ resources
// behind HTTP basic authentication. It keeps the enterprise directory (paged by start and results),
// the user's services as the app last put them (BroadWorks Anywhere with its locations), and the
// calls the app asks it to place (calls/new), which its call logs list as placed.
package localhost;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class XsiServer extends LocalHttpServer {
    private static final String NS = "http://schema.broadsoft.com/xsi";
    private static final String[] SERVICES = {"BroadWorks Anywhere", "Call Forwarding Always", "Call Forwarding Busy",
            "Call Forwarding No Answer", "Do Not Disturb", "Remote Office", "Simultaneous Ring Personal"};

    private final String user;
    private final String password;
    private final List<String> directory = new CopyOnWriteArrayList<>();
    private final Map<String, String> services = new LinkedHashMap<>();
    /** The BroadWorks Anywhere locations by number, as the app created them. */
    public final Map<String, String> locations = new LinkedHashMap<>();
    /** The numbers the app asked this server to call (calls/new). */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** The user's placed calls, as call log entries: those this server placed for the app. */
    private final List<String> placed = new CopyOnWriteArrayList<>();

    public XsiServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        for (String service : SERVICES) {
            String resource = service.replace(" ", "");
            services.put(resource, document(resource, resource.equals("BroadWorksAnywhere")
                    ? "<alertAllLocationsForClickToDialCalls>false</alertAllLocationsForClickToDialCalls>"
                    : "<active>false</active>"));
        }
    }

    /** The XSI root that BroadWorksXsiServer names. */
    public String root() {
        return url("");
    }

    /** Adds a user of the enterprise directory. */
    public XsiServer person(String userId, String firstName, String lastName, String number) {
        directory.add("<directoryDetails><userId>" + userId + "</userId><firstName>" + firstName + "</firstName><lastName>"
                + lastName + "</lastName><groupId>group</groupId><number>" + number + "</number><extension>"
                + number.substring(Math.max(0, number.length() - 4)) + "</extension><additionalDetails><emailAddress>"
                + userId + "</emailAddress></additionalDetails></directoryDetails>");
        return this;
    }

    /** The service's document as the app last put it (e.g. "DoNotDisturb"). */
    public synchronized String service(String resource) {
        return services.get(resource);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!isBasic(exchange, user, password)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"xsi\"");
            answer(exchange, 401, "");
            return;
        }
        String prefix = "/com.broadsoft.xsi-actions/v2.0/user/" + user + "/";
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(prefix)) {
            answer(exchange, 404, "");
            return;
        }
        String resource = path.substring(prefix.length());
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        synchronized (this) {
            if (resource.equals("services")) {
                StringBuilder list = new StringBuilder();
                for (String service : SERVICES) {
                    list.append("<service><name>").append(service).append("</name><uri>").append(prefix)
                            .append("services/").append(service.replace(" ", "")).append("</uri></service>");
                }
                answer(exchange, 200, document("Services", list.toString()));
            } else if (resource.equals("directories/Enterprise")) {
                // This stub reads only start and results from the query and ignores any other
                // query parameters, so every request pages through the whole directory; an XSI
                // server instead narrows the enterprise directory by the search criteria given,
                // such as first or last name.
                int start = Integer.parseInt(query.getOrDefault("start", "1"));
                int results = Integer.parseInt(query.getOrDefault("results", "50"));
                List<String> page = directory.subList(Math.min(start - 1, directory.size()),
                        Math.min(start - 1 + results, directory.size()));
                answer(exchange, 200, document("Enterprise", "<startIndex>" + start + "</startIndex><numberOfRecords>"
                        + page.size() + "</numberOfRecords><totalAvailableRecords>" + directory.size()
                        + "</totalAvailableRecords><enterpriseDirectory>" + String.join("", page) + "</enterpriseDirectory>"));
            } else if (resource.equals("directories/CallLogs")) {
                // The received and missed lists are always empty in this stub, which logs only the
                // calls it was asked to place, whereas an XSI server lists the user's received and
                // missed calls as well.
                answer(exchange, 200, document("CallLogs", "<placed>" + String.join("", placed) + "</placed><received/><missed/>"));
            } else if (resource.equals("calls/new") && method.equals("POST")) {
                // This stub only records the number and a placed log entry, with no call set up,
                // and it answers 201 with an empty body, whereas an XSI server starts the call and
                // returns its call start information.
                calls.add(query.get("address"));
                placed.add("<callLogsEntry><countryCode>1</countryCode><phoneNumber>" + query.get("address")
                        + "</phoneNumber><name></name><time>" + java.time.OffsetDateTime.now() + "</time><callLogId>placed"
                        + placed.size() + "</callLogId></callLogsEntry>");
                answer(exchange, 201, "");
            } else if (resource.equals("services/BroadWorksAnywhere/Location") && method.equals("POST")) {
                String body = new String(readBody(exchange), StandardCharsets.UTF_8);
                locations.put(between(body, "phoneNumber"), "<location><phoneNumber>" + between(body, "phoneNumber")
                        + "</phoneNumber><description>" + between(body, "description") + "</description><active>"
                        + between(body, "active") + "</active></location>");
                answer(exchange, 201, "");
            } else if (resource.startsWith("services/BroadWorksAnywhere/Location/") && method.equals("DELETE")) {
                answer(exchange, locations.remove(resource.substring(resource.lastIndexOf('/') + 1)) != null ? 200 : 404, "");
            } else if (resource.startsWith("services/") && services.containsKey(resource.substring(9))) {
                String name = resource.substring(9);
                if (method.equals("PUT")) {
                    services.put(name, new String(readBody(exchange), StandardCharsets.UTF_8));
                    answer(exchange, 200, "");
                } else if (name.equals("BroadWorksAnywhere")) {
                    answer(exchange, 200, services.get(name).replace("</BroadWorksAnywhere>",
                            "<locations>" + String.join("", locations.values()) + "</locations></BroadWorksAnywhere>"));
                } else {
                    answer(exchange, 200, services.get(name));
                }
            } else {
                answer(exchange, 404, "");
            }
        }
    }

    private static String document(String root, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + NS + "\">" + content + "</" + root + ">";
    }

    /** The text of the document's first element of that name. */
    private static String between(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        return start < 0 ? "" : xml.substring(start + name.length() + 2, xml.indexOf("</" + name + ">", start));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            out.put(parts[0], parts.length > 1 ? java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }
}
