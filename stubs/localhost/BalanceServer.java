// Stand-in for the account balance (airtime sharing) server (the account's AccountBalanceUrl,
// "${username}" standing for the user): a localhost server that answers GET /balance/<user> with
// the user's balance as XML (amount, currency, minutes), and 404 for a user it has no balance of.
package localhost;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BalanceServer extends LocalHttpServer {
    private final Map<String, String[]> balances = new ConcurrentHashMap<>();

    public BalanceServer() throws IOException {
    }

    public void setBalance(String user, String amount, String currency, String minutes) {
        balances.put(user, new String[]{amount, currency, minutes});
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] balance = path.startsWith("/balance/") ? balances.get(path.substring("/balance/".length())) : null;
        if (!"GET".equals(exchange.getRequestMethod()) || balance == null) {
            answer(exchange, 404, "");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><balance><amount>" + balance[0]
                + "</amount><currency>" + balance[1] + "</currency><minutes>" + balance[2] + "</minutes></balance>");
    }
}
