// Stand-in for the app's own server, which is not to be had here: a small HTTP server on 127.0.0.1
// that answers get_credit.php from the balances it holds, as the <string> list that
// ServerApi.xmlToList reads. The app reaches it through its "BalanceUrl" setting.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServerStandIn {
    /** ServerApi.ERR_USER_DOESNT_EXIST */
    private static final String ERR_USER_DOESNT_EXIST = "2";

    private final HttpServer server;
    private final Map<String, String> balances = new ConcurrentHashMap<String, String>();

    /** Starts on the given port of 127.0.0.1; 0 takes a free one. */
    public AppServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/vcnew/get_credit.php", this::getCredit);
        server.start();
    }

    public String getCreditUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/vcnew/get_credit.php";
    }

    public void setBalance(String user, String balance) {
        balances.put(user, balance);
    }

    private void getCredit(HttpExchange exchange) throws IOException {
        String form = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        String user = null;
        for (String pair : (form == null ? "" : form).split("&")) {
            if (pair.startsWith("phone=")) {
                user = URLDecoder.decode(pair.substring(6), "UTF-8");
            }
        }
        String balance = user == null ? null : balances.get(user);
        String strings = balance == null ? "<string>" + ERR_USER_DOESNT_EXIST + "</string>"
                : "<string>0</string><string>" + balance + "</string>";
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<resources>" + strings + "</resources>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
