package com.lorbero.cas.client;

import com.lorbero.cas.client.filter.CASFilter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Jetty 9.4 on localhost with CASFilter on /secure/*, a page that shows the session's user and OUs,
 * and a CAS validate URL (/cas/validate) that answers the tickets a test issues, each once.
 */
public class JettyCas {
    /**
     * Static, so stopAll() reaches every server started during a test, even when one test builds
     * several instances.
     */
    private static final List<Server> started = new ArrayList<>();
    /** ticket: service, user, comma list of OUs, proxy or null */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<>();
    /**
     * A counter for each instance, so each server names its tickets ST-1, ST-2 and so on.
     */
    private int issued;
    public final String base;
    public final String validateUrl;
    /**
     * Holds only the name=value part of the last Set-Cookie seen. Tests set it to null to act as a
     * fresh browser with no session.
     */
    public String cookie;

    /**
     * filterParams are read as name, value pairs, so JettyCas("renew", "true") sets the filter's
     * renew init parameter to true.
     */
    public JettyCas(String... filterParams) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Opening the connector before start binds a free port. That makes base and validateUrl
        // known in time to be handed to the filter as init parameters.
        connector.open();
        server.addConnector(connector);
        base = "http://127.0.0.1:" + connector.getLocalPort();
        validateUrl = base + "/cas/validate";

        // SESSIONS gives the filter and the page servlet a working request.getSession().
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setInitParameter("cas-login-url", "http://cas.test/login");
        context.setInitParameter("cas-logout-url", "http://cas.test/logout");
        context.setInitParameter("cas-validate-url", validateUrl);
        FilterHolder filter = context.addFilter(CASFilter.class, "/secure/*", EnumSet.of(DispatcherType.REQUEST));
        for (int i = 0; i < filterParams.length; i += 2) {
            filter.setInitParameter(filterParams[i], filterParams[i + 1]);
        }
        // One servlet at "/" serves both the validate path and every page behind the filter.
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (request.getRequestURI().equals("/cas/validate")) {
                    // Jetty's writer encodes the reply in GBK, so a reader that ignored the
                    // declared charset would garble a non-ASCII user name.
                    response.setContentType("text/xml; charset=GBK"); // for Util.retrieve to detect
                    response.getWriter().print(answer(request.getParameter("ticket"), request.getParameter("service")));
                    return;
                }
                // Any other path reports the session's user and its cas:ou values, for example
                // "served alice [staff, admin]", or "served null" when nobody is signed in.
                UserAttributes attributes = (UserAttributes) request.getSession().getAttribute(CASFilter.CAS_SESSION_USER_ATTRIBUTES);
                response.getWriter().print("served " + request.getSession().getAttribute(CASFilter.CAS_SESSION_USER)
                        + (attributes == null ? "" : " " + Arrays.toString(attributes.getAttributes("cas:ou"))));
            }
        }), "/");
        server.setHandler(context);
        server.start();
        started.add(server);
    }

    public static void stopAll() throws Exception {
        for (Server server : started) {
            server.stop();
        }
        started.clear();
    }

    public String ticket(String service, String user, String ous, String proxy) {
        String ticket = "ST-" + ++issued;
        tickets.put(ticket, new String[] {service, user, ous, proxy});
        return ticket;
    }

    private String answer(String ticket, String service) {
        // remove makes each ticket good for one validation only. The service must match the
        // registered string exactly, so a replayed ticket, or one sent for another URL, gets
        // authenticationFailure.
        String[] bound = tickets.remove(ticket);
        if (bound == null || !bound[0].equals(service)) {
            return "<cas:serviceResponse><cas:authenticationFailure code=\"INVALID_TICKET\">" + ticket
                    + "</cas:authenticationFailure></cas:serviceResponse>";
        }
        StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n"
                + "<cas:authenticationSuccess><cas:user>" + bound[1] + "</cas:user><cas:attributes>");
        // "staff,admin" gives two cas:ou elements, while "" gives a single empty one.
        for (String ou : bound[2].split(",")) {
            xml.append("<cas:ou>").append(ou).append("</cas:ou>");
        }
        xml.append("</cas:attributes>");
        // A null proxy leaves cas:proxies out of the answer.
        if (bound[3] != null) {
            xml.append("<cas:proxies><cas:proxy>").append(bound[3]).append("</cas:proxy></cas:proxies>");
        }
        return xml.append("</cas:authenticationSuccess></cas:serviceResponse>").toString();
    }

    /** A GET as a browser sends it, keeping the session cookie and following no redirect. */
    public HttpURLConnection get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects stay unfollowed so that the 302's Location header can be read.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Reading a header sends the request, so the Cookie property has to be set above first. A
        // new Set-Cookie then replaces the stored cookie.
        String set = connection.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.split(";")[0];
        }
        return connection;
    }

    public String location(String path) throws IOException {
        return get(path).getHeaderField("Location");
    }

    public String body(String path) throws IOException {
        // The \A delimiter makes the whole body one token, decoded as UTF-8.
        return new Scanner(get(path).getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
