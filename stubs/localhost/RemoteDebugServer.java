// Stand-in for the help desk's remote debug servers (RemoteDebugAuthUrl, RemoteDebugUrl): a
// localhost server that signs a user in with HTTP basic credentials at /auth, answering a new
// token, and keeps the log text posted to /debug with a token it gave out.
package localhost;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteDebugServer extends LocalHttpServer {
    private final String user;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final StringBuffer log = new StringBuffer();

    public RemoteDebugServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
    }

    /** The log text posted so far. */
    public String receivedLog() {
        return log.toString();
    }

    /** How many sign-ins succeeded. */
    public int sessions() {
        return tokens.size();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/auth")) {
            if (!isBasic(exchange, user, password)) {
                answer(exchange, 401, "");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, token);
        } else if (path.endsWith("/debug")) {
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                answer(exchange, 401, "");
                return;
            }
            log.append(new String(readBody(exchange), StandardCharsets.UTF_8));
            answer(exchange, 200, "");
        } else {
            answer(exchange, 404, "");
        }
    }
}
