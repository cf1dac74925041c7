/*
 * Guards HTTP resources with CAS sign-in. init reads each setting from the filter's init
 * parameters, falls back to the servlet context's cas-prefixed ones, and then to the constants
 * below. doFilter applies these settings to each request in a fixed order. A logout request for a
 * signed-in session ends the session and goes to the CAS logout URL, and a relogin request drops
 * the session. Ignored paths and trusted addresses pass straight through. Any other request needs
 * a session user or a ticket that validates. The user name and UserAttributes are stored in the
 * session under configurable keys, and an OU check then chooses between passing on, redirecting to
 * rejectedUrl, or sending 403.
 */
package com.lorbero.cas.client.filter;

import com.lorbero.cas.client.UserAttributes;
import com.lorbero.cas.client.Util;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class implements the functionality of a filter to 
 * redirect requests to a CAS server for authentication
 * and user attribute discovery.
 * @see    UserAttributes
 */
public class CASFilter implements Filter {

    /**
     * Default session key for the user name. AuthTag falls back to the same constant, so with
     * defaults a sign-in through either one is visible to both.
     */
    public static final String CAS_SESSION_USER = "cas.client.user";
    public static final String CAS_SESSION_USER_ATTRIBUTES = "cas.client.userattributes";
    /**
     * Default name of the request parameter that starts logout. Only the exact value "true"
     * counts.
     */
    public static final String CAS_LOGOUT_PARAMETER = "logout";
    /**
     * The relogin parameter name is fixed. Unlike the other parameters, init never overrides it.
     */
    public static final String CAS_RELOGIN_PARAMETER = "relogin";
    /**
     * Default name of the parameter that carries the return URL to the CAS login page. AuthTag
     * also uses it as its serviceName default.
     */
    public static final String CAS_LOGIN_REDIRECT_PARAMETER = "service";
    /**
     * Default name of the return-URL parameter on the CAS logout redirect. LogoutTag uses it as
     * its default too.
     */
    public static final String CAS_LOGOUT_REDIRECT_PARAMETER = "backurl";
    
    /**
     * Remote addresses whose requests pass without authentication or OU check. An address matches
     * either as it is or in the form Util.getMaskIpv4Addr gives for it.
     */
    private Set trustyIps = new HashSet();
	/**
	 * Paths that pass without authentication. An entry matches either the full servlet path or the
	 * directory part that ends in '/', as split in doFilter.
	 */
	private Set ignoreUris = new HashSet();
    /**
     * OUs matched with Util.containsAny against the user's cas:ou values. The result decides
     * between passing on and rejecting.
     */
    private Set acceptedOus = new HashSet();
    private String loginUrl;
    private String validateUrl;
    private String logoutUrl;
    private String authorizedProxy;
    private String logoutRedirectUrl;
    private String loginRedirectUrl;
    private String serverName;
    private String rejectedUrl;
    private String sessionUser;
    private String sessionUserAttribute;
    private String logoutParameter;
    private String loginRedirectParameter;
    private String logoutRedirectParameter;
    /**
     * True only when the filter's "renew" parameter is exactly "true". There is no context
     * fallback for it.
     */
    private boolean renew;

    /**
     * Initializes the CAS filter and takes parameters
     * from the context and filter.  Filter parameters override context
     * parameters.
     * @param  config  The filter configuration
     * @throws ServletException
     */
    public void init(FilterConfig config) throws ServletException {
        ServletContext context = config.getServletContext();
        
        // Of all the settings, only loginUrl stops init when it is missing. Every other one may
        // stay null.
        loginUrl = config.getInitParameter("login-url");
        if (loginUrl == null) {
            loginUrl = context.getInitParameter("cas-login-url");
        }
        if (loginUrl == null) {
            throw new ServletException("'login-url' parameter is required.");
        }

        logoutUrl = config.getInitParameter("logout-url");
        if (logoutUrl == null) {
            logoutUrl = context.getInitParameter("cas-logout-url");
        }
        validateUrl = config.getInitParameter("validate-url");
        
        if (validateUrl == null) {
            validateUrl = context.getInitParameter("cas-validate-url");
        }
        sessionUser = config.getInitParameter("session-user");
        if (sessionUser == null) {
            sessionUser = context.getInitParameter("cas-session-user");
        }
        if (sessionUser == null) {
            sessionUser = CAS_SESSION_USER;
        }

        sessionUserAttribute = config.getInitParameter("session-userattribute");
        if (sessionUserAttribute == null) {
            sessionUserAttribute = context.getInitParameter("cas-session-userattribute");
        }
        if (sessionUserAttribute == null) {
            sessionUserAttribute = CAS_SESSION_USER_ATTRIBUTES;
        }

		// Unlike most settings, the logout parameter name is read only from the filter config. It
		// has no context fallback.
		logoutParameter = config.getInitParameter("logout-parameter");
		if (logoutParameter == null) {
			logoutParameter = CAS_LOGOUT_PARAMETER;
		}

		loginRedirectUrl = config.getInitParameter("login-redirect-url");
		if (loginRedirectUrl == null) {
			loginRedirectUrl = context.getInitParameter("cas-login-redirect-url");
		}
		
		logoutRedirectUrl = config.getInitParameter("logout-redirect-url");
		if (logoutRedirectUrl == null) {
			logoutRedirectUrl = context.getInitParameter("cas-logout-redirect-url");
		}
		
		loginRedirectParameter = config.getInitParameter("login-redirect-parameter");
		if (loginRedirectParameter == null) {
			loginRedirectParameter = context.getInitParameter("cas-login-redirect-parameter");
		}
		if (loginRedirectParameter == null) {
			loginRedirectParameter = CAS_LOGIN_REDIRECT_PARAMETER;
		}
		
		logoutRedirectParameter = config.getInitParameter("logout-redirect-parameter");
		if (logoutRedirectParameter == null) {
			logoutRedirectParameter = context.getInitParameter("cas-logout-redirect-parameter");
		}
		if (logoutRedirectParameter == null) {
			logoutRedirectParameter = CAS_LOGOUT_REDIRECT_PARAMETER;
		}

        authorizedProxy = config.getInitParameter("authorized-proxy");
        if (authorizedProxy == null) {
            authorizedProxy = context.getInitParameter("cas-authorized-proxy");
        }

		// By default, do not renew
		renew = "true".equals(config.getInitParameter("renew"));

        serverName = config.getInitParameter("server-name");
        if (serverName == null) {
            serverName = context.getInitParameter("cas-server-name");
        }

        String acceptedOu = config.getInitParameter("accepted-ou");
        if (acceptedOu == null) {
            acceptedOu = context.getInitParameter("cas-accepted-ou");
        }
        // The same Util.splitToSet call fills ignoreUris and trustyIps below from their configured
        // strings.
        Util.splitToSet(acceptedOu, acceptedOus);

		rejectedUrl = config.getInitParameter("rejected-url");
		if (rejectedUrl == null) {
			rejectedUrl = context.getInitParameter("cas-rejected-url");
		}

		String ignoreUri = config.getInitParameter("ignore-uri");
        if (ignoreUri == null) {
            ignoreUri = context.getInitParameter("cas-ignore-uri");
        }
        Util.splitToSet(ignoreUri, ignoreUris);
        
		String trustyIp = config.getInitParameter("trusty-ip");
        if (trustyIp == null) {
            trustyIp = context.getInitParameter("cas-trusty-ip");
        }
        Util.splitToSet(trustyIp, trustyIps);
    }

	/**
	 * A filter chain to authenticate requests against CAS
	 * 
	 * @param request  HttpServletRequest
	 * @param response HttpServletResponse
	 * @param chain    FilterChain
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
	                throws IOException, ServletException {
    
        // The CAS filter works only for HTTP resources
        if (!(request instanceof HttpServletRequest) ||
            !(response instanceof HttpServletResponse)) {
            // Non-HTTP requests are rejected, not passed on, so the chain is never reached without
            // the check.
            throw new ServletException("CASFilter protects only HTTP resources");
        }
    
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        
        // Get the session, creating one if needed
        HttpSession        session = httpRequest.getSession();
    
        String service;
    
		// Control logout process
        if ("true".equals(httpRequest.getParameter(logoutParameter)) && session!=null && session.getAttribute(sessionUser)!=null) {
        	// Logout only happens when the session holds a user. Otherwise the request goes on as
        	// usual, and the logout parameter is later stripped from the login service URL.
        	session.invalidate();
            // The return URL is built from the request or from logoutRedirectUrl. Its own backurl
            // parameter is then removed before it is encoded into the redirect.
            service = Util.removeUrlParameter(Util.getService(httpRequest, serverName, logoutRedirectUrl), logoutRedirectParameter);
        	// Redirect to CAS logout
        	httpResponse.sendRedirect(logoutUrl + "?" + logoutRedirectParameter + "=" + Util.encodeUrl(service));
        	// Returning here keeps the chain from running after the redirect.
        	return;
        }
    
		// Control relogin requests
		if ("true".equals(httpRequest.getParameter(CAS_RELOGIN_PARAMETER))) {
			// Setting session to null marks the relogin. After the ticket validates, a fresh
			// session is made with getSession(true) instead of changing the id of the invalidated
			// one.
			session.invalidate();
			session = null;
		}
	
		// Determine the clean request URL
		String servletPath = httpRequest.getServletPath();
        String pathInfo = httpRequest.getPathInfo();
		String objPath;
		String dirPath;
		// For example, servletPath "/app" and pathInfo "/docs/a.jsp" give objPath
		// "/app/docs/a.jsp". lastIndexOf returns 9, so pos is 10 and dirPath is "/app/docs/".
		objPath = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
		int pos = objPath.lastIndexOf("/") + 1;
		// If objPath has no '/', pos is 0 and dirPath is "". So a configured empty entry would
		// match such paths.
		dirPath = objPath.substring(0, pos);

        // Ignore special URIs
        if (!ignoreUris.contains(objPath) && !ignoreUris.contains(dirPath)) {
        
            // Ignore trusty IPs
            String remoteAddr = httpRequest.getRemoteAddr();
            // Trusted addresses are checked only after the path check and before any session
            // look-up.
            if (!trustyIps.contains(remoteAddr) && !trustyIps.contains(Util.getMaskIpv4Addr(remoteAddr))) {
    
                // The session attribute is the indicator that the client already authenticated against CAS.
                if (session==null || session.getAttribute(sessionUser)==null) {
                    // If not, check the request for a CAS ticket.
                    service = Util.removeUrlParameter(Util.removeUrlParameter(Util.getService(httpRequest, serverName, loginRedirectUrl), "ticket"), logoutParameter);
					// The service URL above has both ticket and logout parameters removed, so
					// validation and the next login redirect both use the plain page address.
					String ticket = httpRequest.getParameter("ticket");
					UserAttributes userAttributes;
		            // The short-circuit runs validation only for a non-empty ticket.
		            // userAttributes is assigned inside the condition, and a null result falls
		            // into the login redirect.
		            if (ticket==null || ticket.equals("") || (userAttributes = Util.getAuthenticatedUserAttributes(httpRequest, validateUrl, authorizedProxy, service, ticket)) == null) {

			            StringBuilder loginUrlBuilder = new StringBuilder(loginUrl);
			            // With loginUrl L, renew on and the default parameter name, the result is
			            // "L?renew=true&service=" followed by the encoded service URL. With renew
			            // off, it is "L?service=...".
			            loginUrlBuilder.append(renew ? "?renew=true&" : "?").append(loginRedirectParameter).append("=").append(Util.encodeUrl(service));
			            httpResponse.sendRedirect(loginUrlBuilder.toString());
			            return;
		            }

		            // The session is null here only after a relogin request. A session from before the
		            // sign-in gets a new id, so an id known before it is of no use afterwards.
		            if (session == null) {
			        	session = httpRequest.getSession(true);
			        } else {
			        	httpRequest.changeSessionId();
			        }
		            // The session user is the first cas:user value. This relies on the validation
		            // result carrying at least one.
		            session.setAttribute(sessionUser, userAttributes.getAttributes("cas:user")[0]);
		            session.setAttribute(sessionUserAttribute, userAttributes);
			    }

	            // Verify the acceptable OU
	            UserAttributes userAttributes = (UserAttributes)session.getAttribute(sessionUserAttribute);

	            // The OU check runs on every protected request, including those that arrive with
	            // an existing session user. Changed OUs therefore apply as soon as the filter is
	            // re-initialised.
	            if (Util.containsAny(acceptedOus, userAttributes.getAttributes("cas:ou"))) {
	                chain.doFilter(httpRequest, httpResponse);
	            } else if (rejectedUrl != null) {
					// redirect to a notice page that shows that
					// the user is not authorized to access the resource.
		            httpResponse.sendRedirect(rejectedUrl);
				} else {
		            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
				}
            } else {
                // Requests from trusted addresses skip both sign-in and the OU check, and they get
                // no session user.
                chain.doFilter(httpRequest, httpResponse);
            }
        } else {
            // Ignored paths pass through even without a session.
            chain.doFilter(httpRequest, httpResponse);
        }
	}

    /**
     * Called when the filter is taken out of service; nothing to release.
     */
    public void destroy() {
    }
}
