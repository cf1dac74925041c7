/*
 * Tests CASFilter end to end through JettyCas, with each test starting a server configured with
 * the filter options it needs. The tests cover the redirect to login, sign-in with a one-time
 * ticket, OU and proxy checks, logout and relogin, pages that bypass the filter, and how the
 * service URL is built. Tests reset cas.cookie whenever a request must come from a fresh browser.
 */
package com.lorbero.cas.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lorbero.cas.client.JettyCas;
import com.lorbero.cas.client.Util;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.After;
import org.junit.Test;

public class CASFilterTest {

    @After
    public void stop() throws Exception {
        JettyCas.stopAll();
    }

    /**
     * Gives the login redirect expected with no filter options: the encoded full URL of the page
     * as the service.
     */
    private static String login(JettyCas cas, String service) {
        return "http://cas.test/login?service=" + Util.encodeUrl(cas.base + service);
    }

    @Test
    public void anonymousRequestIsSentToLogin() throws Exception {
        JettyCas cas = new JettyCas("renew", "true");
        // With renew set, renew=true comes before service, and the page's own query a=1 stays
        // inside the encoded service.
        assertEquals("http://cas.test/login?renew=true&service=" + Util.encodeUrl(cas.base + "/secure/page?a=1"),
                cas.location("/secure/page?a=1"));

        FilterConfig config = mock(FilterConfig.class);
        when(config.getServletContext()).thenReturn(mock(ServletContext.class));
        // A context mock answers null to every init parameter, and init must then refuse with
        // ServletException.
        assertThrows(ServletException.class, () -> new CASFilter().init(config));
    }

    @Test
    public void ticketSignsInForTheSession() throws Exception {
        JettyCas cas = new JettyCas();
        // The unauthenticated request already creates a session, whose cookie is kept to compare
        // below.
        cas.location("/secure/page");
        String anonymous = cas.cookie;
        String ticket = cas.ticket(cas.base + "/secure/page", "alice", "staff,admin", null);
        assertEquals("served alice [staff, admin]", cas.body("/secure/page?ticket=" + ticket));
        // Sign-in must hand out a different session cookie from the one that existed before it.
        assertNotEquals(anonymous, cas.cookie);
        // Another page in the same session passes without a ticket.
        assertEquals("served alice [staff, admin]", cas.body("/secure/other"));

        cas.cookie = null;
        // A fresh browser replaying the same ticket fails, because JettyCas dropped it at first
        // validation, so it is sent back to login.
        assertEquals(login(cas, "/secure/page"), cas.location("/secure/page?ticket=" + ticket));
    }

    @Test
    public void onlyAcceptedOusPass() throws Exception {
        JettyCas cas = new JettyCas("accepted-ou", "staff,admin");
        // bob belongs only to students, which is not in accepted-ou, so he gets 403.
        assertEquals(403, cas.get("/secure/page?ticket=" + cas.ticket(cas.base + "/secure/page", "bob", "students", null)).getResponseCode());
        cas.cookie = null;
        assertEquals("served carol [admin]", cas.body("/secure/page?ticket=" + cas.ticket(cas.base + "/secure/page", "carol", "admin", null)));
        cas.cookie = null;
        // An empty OU list is refused with 403 as well.
        assertEquals(403, cas.get("/secure/page?ticket=" + cas.ticket(cas.base + "/secure/page", "dave", "", null)).getResponseCode());

        cas = new JettyCas("accepted-ou", "staff", "rejected-url", "http://app.test/rejected.html");
        // With rejected-url set, a refused user is redirected there instead of getting 403.
        assertEquals("http://app.test/rejected.html", cas.location("/secure/page?ticket=" + cas.ticket(cas.base + "/secure/page", "bob", "students", null)));
    }

    @Test
    public void proxiedTicketNeedsTheAuthorizedProxy() throws Exception {
        JettyCas cas = new JettyCas("authorized-proxy", "https://portal.test/proxy");
        String service = cas.base + "/secure/page";
        // A ticket proxied by a service other than authorized-proxy is sent back to login, not
        // answered with 403.
        assertEquals(login(cas, "/secure/page"), cas.location("/secure/page?ticket=" + cas.ticket(service, "alice", "staff", "https://other.test/proxy")));
        assertEquals("served alice [staff]", cas.body("/secure/page?ticket=" + cas.ticket(service, "alice", "staff", "https://portal.test/proxy")));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        JettyCas cas = new JettyCas();
        cas.body("/secure/page?ticket=" + cas.ticket(cas.base + "/secure/page", "alice", "staff", null));
        // logout=true redirects to the logout URL, with backurl set to the encoded current URL,
        // query included.
        assertEquals("http://cas.test/logout?backurl=" + Util.encodeUrl(cas.base + "/secure/page?logout=true"),
                cas.location("/secure/page?logout=true"));
        // After logout the session holds no user, so the same page sends the browser to login
        // again.
        assertEquals(login(cas, "/secure/page"), cas.location("/secure/page"));
    }

    @Test
    public void reloginDropsTheSession() throws Exception {
        JettyCas cas = new JettyCas();
        cas.body("/secure/page?ticket=" + cas.ticket(cas.base + "/secure/page", "alice", "staff", null));
        // relogin=true sends a signed-in user back to login, and the service keeps relogin=true.
        assertEquals(login(cas, "/secure/page?relogin=true"), cas.location("/secure/page?relogin=true"));
        // The ticket is therefore bound to the URL that still has relogin=true.
        String ticket = cas.ticket(cas.base + "/secure/page?relogin=true", "bob", "staff", null);
        assertEquals("served bob [staff]", cas.body("/secure/page?relogin=true&ticket=" + ticket));
    }

    @Test
    public void ignoredUrisAndTrustyIpsPass() throws Exception {
        // An ignore-uri entry ending in / lets pages directly in that folder through without
        // sign-in or OU check. The third assertion shows that it does not cover a page in a
        // subfolder.
        JettyCas cas = new JettyCas("ignore-uri", "/secure/open/,/secure/free.html", "accepted-ou", "staff");
        assertEquals("served null", cas.body("/secure/open/page"));
        assertEquals("served null", cas.body("/secure/free.html"));
        assertEquals(login(cas, "/secure/open/deeper/page"), cas.location("/secure/open/deeper/page"));

        cas = new JettyCas("trusty-ip", "10.1.1.1,127.0.0.*");
        assertEquals("served null", cas.body("/secure/page"));
    }

    @Test
    public void serverNameAndRedirectUrlSetTheService() throws Exception {
        JettyCas cas = new JettyCas("server-name", "app.test:8443");
        // A server-name without a scheme keeps the request's http and replaces host and port.
        assertEquals("http://cas.test/login?service=" + Util.encodeUrl("http://app.test:8443/secure/page"), cas.location("/secure/page"));

        cas = new JettyCas("server-name", "https://app.test");
        // A server-name with a scheme replaces the scheme as well, and the port is dropped.
        assertEquals("http://cas.test/login?service=" + Util.encodeUrl("https://app.test/secure/page"), cas.location("/secure/page"));

        cas = new JettyCas("login-redirect-url", "http://app.test/secure/start");
        // login-redirect-url becomes the whole service, whatever page was asked for.
        assertEquals("http://cas.test/login?service=" + Util.encodeUrl("http://app.test/secure/start"), cas.location("/secure/page"));
    }
}
