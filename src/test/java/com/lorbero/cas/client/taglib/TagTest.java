/*
 * Tests AuthTag and LogoutTag by calling doStartTag and doEndTag the way a JSP container would,
 * against Mockito mocks of the page, request, response and context. The session scope is backed by
 * a plain map, so tests can preset users and read what the tags store. authTagSignsIn reaches the
 * validate URL of a real JettyCas server. The other two tests get their settings from tag setters
 * and mocked init parameters.
 */
package com.lorbero.cas.client.taglib;

import static javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE;
import static javax.servlet.jsp.tagext.Tag.EVAL_PAGE;
import static javax.servlet.jsp.tagext.Tag.SKIP_BODY;
import static javax.servlet.jsp.tagext.Tag.SKIP_PAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lorbero.cas.client.JettyCas;
import com.lorbero.cas.client.UserAttributes;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the tags as a JSP container does, on a page http://app.test/auth.jsp. */
public class TagTest {
    /**
     * Session-scope attributes read or written through the page mock land here.
     */
    private final Map<String, Object> session = new HashMap<>();
    private final PageContext page = mock(PageContext.class);
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final ServletContext application = mock(ServletContext.class);
    /**
     * Used only to verify that LogoutTag calls invalidate().
     */
    private final HttpSession httpSession = mock(HttpSession.class);

    @Before
    public void page() {
        when(page.getRequest()).thenReturn(request);
        when(page.getResponse()).thenReturn(response);
        when(page.getServletContext()).thenReturn(application);
        when(page.getSession()).thenReturn(httpSession);
        // Only SESSION_SCOPE calls are wired. Any other scope gets Mockito's default null.
        when(page.getAttribute(anyString(), eq(PageContext.SESSION_SCOPE))).thenAnswer(call -> session.get(call.getArgument(0)));
        doAnswer(call -> session.put(call.getArgument(0), call.getArgument(1)))
                .when(page).setAttribute(anyString(), any(), eq(PageContext.SESSION_SCOPE));
        when(request.getServerName()).thenReturn("app.test");
        when(request.getServerPort()).thenReturn(80);
        when(request.getRequestURI()).thenReturn("/auth.jsp");
        // The remote address that trusty-ip patterns are matched against.
        when(request.getRemoteAddr()).thenReturn("10.1.1.1");
    }

    @After
    public void stop() throws Exception {
        JettyCas.stopAll();
    }

    @Test
    public void authTagSignsIn() throws Exception {
        JettyCas cas = new JettyCas();
        when(application.getInitParameter("cas-login-url")).thenReturn("http://cas.test/login");
        when(application.getInitParameter("cas-validate-url")).thenReturn(cas.validateUrl);
        AuthTag tag = new AuthTag();
        tag.setPageContext(page);
        tag.setAcceptedOu("staff");
        tag.setRenew(true);
        // With no ticket and no user, the body is still included. doEndTag redirects to login and
        // skips the rest of the page.
        assertEquals(EVAL_BODY_INCLUDE, tag.doStartTag());
        assertEquals(SKIP_PAGE, tag.doEndTag());
        // Unlike the filter's redirect, the tag sends the service unencoded, with renew after it.
        verify(response).sendRedirect("http://cas.test/login?service=http://app.test/auth.jsp&renew=true");

        String ticket = cas.ticket("http://app.test/auth.jsp", "alice", "staff", null);
        when(request.getParameter("ticket")).thenReturn(ticket);
        // The ticket is bound to the URL without it, so validation succeeds only if the tag leaves
        // the ticket parameter out when it rebuilds the service.
        when(request.getQueryString()).thenReturn("ticket=" + ticket);
        assertEquals(EVAL_BODY_INCLUDE, tag.doStartTag());
        assertEquals(EVAL_PAGE, tag.doEndTag());
        assertEquals("alice", session.get("cas.client.user"));
        // Sign-in must change the session id.
        verify(request).changeSessionId();
        assertEquals("staff", ((UserAttributes) session.get("cas.client.userattributes")).getAttributes("cas:ou")[0]);

        AuthTag trusting = new AuthTag();
        trusting.setPageContext(page);
        trusting.setTrustyIp("10.1.1.*");
        assertEquals(SKIP_BODY, trusting.doStartTag());
        assertEquals(EVAL_PAGE, trusting.doEndTag());

        // the same handler, reused for a request from another address
        session.clear();
        // With an empty session and an address outside the pattern, the tag redirects to login,
        // without renew this time.
        when(request.getRemoteAddr()).thenReturn("10.2.2.2");
        assertEquals(EVAL_BODY_INCLUDE, trusting.doStartTag());
        assertEquals(SKIP_PAGE, trusting.doEndTag());
        verify(response).sendRedirect("http://cas.test/login?service=http://app.test/auth.jsp");
    }

    @Test
    public void authTagRefusesWhatItCannotServe() throws Exception {
        AuthTag tag = new AuthTag();
        tag.setPageContext(page);
        // No login URL from the setters or the context mock, which answers null, so doStartTag
        // must throw.
        assertThrows(JspTagException.class, tag::doStartTag);

        UserAttributes attributes = new UserAttributes();
        attributes.addAttribute("cas:ou", "students");
        session.put("cas.client.user", "bob");
        // A user already in the session skips validation, so no JettyCas server is needed.
        session.put("cas.client.userattributes", attributes);
        tag.setLoginUrl("http://cas.test/login");
        tag.setAcceptedOu("staff");
        tag.doStartTag();
        assertEquals(SKIP_PAGE, tag.doEndTag());
        // bob's only OU is students, outside accepted-ou staff, so he gets 403 and the page is
        // skipped.
        verify(response).sendError(HttpServletResponse.SC_FORBIDDEN);

        tag.setRejectedUrl("http://app.test/rejected.html");
        tag.doStartTag();
        assertEquals(SKIP_PAGE, tag.doEndTag());
        // With rejectedUrl set, the same refusal redirects there instead of sending 403.
        verify(response).sendRedirect("http://app.test/rejected.html");
    }

    @Test
    public void logoutTagEndsTheSession() throws Exception {
        when(application.getInitParameter("cas-logout-url")).thenReturn("http://cas.test/logout");
        LogoutTag tag = new LogoutTag();
        tag.setPageContext(page);
        tag.setService("index.jsp");
        assertEquals(SKIP_BODY, tag.doStartTag());
        assertEquals(SKIP_PAGE, tag.doEndTag());
        verify(httpSession).invalidate();
        verify(response).sendRedirect("http://cas.test/logout?backurl=http://app.test/index.jsp");
    }
}
