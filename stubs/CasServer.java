// A stand-in for a CAS server, for running the library here; it is not a sign-in service and checks no password.
// It issues one-time tickets from a form, answers CAS 2.0 ticket validation from what it issued, and shows a
// logout page. Start it with: java stubs/CasServer.java [port]   (port 8081 by default, on localhost)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CasServer {
    /** Issued and not yet validated: ticket to { service, user, comma list of OUs, proxy }. */
    private static final Map<String, String[]> tickets = new ConcurrentHashMap<>();
    private static final AtomicInteger issued = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/cas/login", CasServer::login);
        server.createContext("/cas/proxyValidate", CasServer::validate);
        // Both validate paths share one handler, so /serviceValidate also lists cas:proxies. Under
        // the CAS 2.0 protocol, /serviceValidate accepts no proxy ticket and only /proxyValidate
        // reports proxies.
        server.createContext("/cas/serviceValidate", CasServer::validate);
        server.createContext("/cas/logout", CasServer::logout);
        server.start();
        System.out.println("CAS stand-in on http://localhost:" + port + "/cas/");
    }

    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> parameters = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static void login(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = parameters(exchange);
        String service = parameters.getOrDefault("service", "");
        String user = parameters.getOrDefault("username", "").trim();
        if (user.isEmpty()) {
            send(exchange, 200, "text/html; charset=UTF-8", "<html><body><h1>CAS stand-in: sign in</h1>"
                    + "<form method=\"post\" action=\"/cas/login\">"
                    + "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\">"
                    + "<p>User name <input name=\"username\"></p>"
                    + "<p>OUs, comma-separated <input name=\"ou\"></p>"
                    + "<p>Proxying service (optional) <input name=\"proxy\"></p>"
                    + "<p><button>Sign in</button></p></form></body></html>");
            return;
        }
        String ticket = "ST-" + issued.incrementAndGet();
        tickets.put(ticket, new String[] {service, user, parameters.getOrDefault("ou", ""), parameters.getOrDefault("proxy", "")});
        exchange.getResponseHeaders().set("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
        send(exchange, 302, "text/plain", "");
    }

    private static void validate(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = parameters(exchange);
        String ticket = parameters.getOrDefault("ticket", "");
        String[] bound = tickets.remove(ticket);
        StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n");
        // A missing ticket or service gives INVALID_TICKET or INVALID_SERVICE here, where the CAS
        // protocol answers INVALID_REQUEST.
        if (bound == null || !bound[0].equals(parameters.get("service"))) {
            xml.append("  <cas:authenticationFailure code=\"").append(bound == null ? "INVALID_TICKET" : "INVALID_SERVICE")
                    .append("\">Ticket ").append(escape(ticket)).append(" not recognized</cas:authenticationFailure>\n");
        } else {
            xml.append("  <cas:authenticationSuccess>\n    <cas:user>").append(escape(bound[1])).append("</cas:user>\n    <cas:attributes>\n");
            for (String ou : bound[2].split(",")) {
                if (!ou.trim().isEmpty()) {
                    xml.append("      <cas:ou>").append(escape(ou.trim())).append("</cas:ou>\n");
                }
            }
            xml.append("    </cas:attributes>\n");
            if (!bound[3].trim().isEmpty()) {
                xml.append("    <cas:proxies>\n      <cas:proxy>").append(escape(bound[3].trim())).append("</cas:proxy>\n    </cas:proxies>\n");
            }
            xml.append("  </cas:authenticationSuccess>\n");
        }
        send(exchange, 200, "text/xml; charset=UTF-8", xml.append("</cas:serviceResponse>\n").toString());
    }

    private static void logout(HttpExchange exchange) throws IOException {
        String back = parameters(exchange).get("backurl");
        send(exchange, 200, "text/html; charset=UTF-8", "<html><body><h1>CAS stand-in: you are signed out</h1>"
                + (back == null ? "" : "<p><a href=\"" + escape(back) + "\">Back to " + escape(back) + "</a></p>")
                + "</body></html>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
