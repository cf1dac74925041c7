/*
 * Performs, inside a JSP page, the same CAS sign-in the filter performs per request. doStartTag
 * resolves the settings: each tag attribute falls back to a servlet context parameter and then to
 * CASFilter's constants. doEndTag does the authentication. A trusted remote address sets
 * trustedClient, which makes doStartTag skip the body and doEndTag evaluate the page without
 * checks. Otherwise doEndTag sends an existing session user through the OU check, validates a
 * ticket if one is present, or redirects to the login page and stops the page. Settings resolved
 * from the context stay in the fields until reset runs.
 */
package com.lorbero.cas.client.taglib;

import com.lorbero.cas.client.UserAttributes;
import com.lorbero.cas.client.Util;
import com.lorbero.cas.client.filter.CASFilter;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * In the beginning of JSP, this tag gets the ticket in
 * request parameters, then check the ticket to find out
 * whether user has logged in or not. If not, redirect
 * to the login url; otherwise, get user information and
 * stores them in the session scope for use in the JSP page.
 * Requests from trusty IPs skip authentication.
 */
public class AuthTag extends TagSupport {

    private String loginUrl;

    private String validateUrl;

    /**
     * Passed to Util.getService as the return-URL setting, the way the filter passes
     * loginRedirectUrl.
     */
    private String service;

    /**
     * Name of the return-URL parameter on the login redirect. The default is "service".
     */
    private String serviceName;

    private String serverName;

    private String acceptedOu;

    private String rejectedUrl;

    private String trustyIp;

    /**
     * Session key for the user name. With defaults it matches the filter's key.
     */
    private String username;

    /**
     * Session key for the UserAttributes object, read back by isAcceptedOu.
     */
    private String userAttribute;

    private String authorizedProxy;

    private Set trustyIps;

    private Set acceptedOus;

    /**
     * Taken from pageContext in each doStartTag and used again in doEndTag. doStartTag must
     * therefore run first.
     */
    private HttpServletRequest request;

    private HttpServletResponse response;

    /**
     * Set by doStartTag and read by doEndTag, so both methods take the same branch for one tag.
     */
    private boolean trustedClient = false;

    private boolean renew = false;

    public int doStartTag() throws JspException {

        request = (HttpServletRequest) pageContext.getRequest();
        response = (HttpServletResponse) pageContext.getResponse();

        ServletContext application = pageContext.getServletContext();

        // A new set is created on each call, so addresses from an earlier use of a reused handler
        // do not build up.
        trustyIps = new HashSet();
        if (trustyIp == null) {
            // Unlike the filter, the only sources are the tag attribute and the context parameter.
            trustyIp = application.getInitParameter("cas-trusty-ip");
        }
        Util.splitToSet(trustyIp, trustyIps);

        String remoteAddr = request.getRemoteAddr();
        trustedClient = trustyIps.contains(remoteAddr) || trustyIps.contains(Util.getMaskIpv4Addr(remoteAddr));
        if (trustedClient) {
            // The body is skipped for trusted clients, but doEndTag still returns EVAL_PAGE, so
            // the rest of the page renders.
            return SKIP_BODY;
        }

        if (loginUrl == null) {
            loginUrl = application.getInitParameter("cas-login-url");
        }
        if (loginUrl == null) {
            // Trusted clients return before this check, so a missing login URL only fails for
            // other clients.
            throw new JspTagException("'cas-login-url' parameter in servlet context is required.");
        }

        if (validateUrl == null) {
            validateUrl = application.getInitParameter("cas-validate-url");
        }

        if (serviceName == null) {
            serviceName = application.getInitParameter("cas-login-redirect-parameter");
            if (serviceName == null) {
                serviceName = CASFilter.CAS_LOGIN_REDIRECT_PARAMETER;
            }
        }

        if (serverName == null) {
            serverName = application.getInitParameter("cas-server-name");
        }

        if (username == null) {
            username = application.getInitParameter("cas-session-user");
            if (username == null) {
                username = CASFilter.CAS_SESSION_USER;
            }
        }

        if (userAttribute == null) {
            userAttribute = application.getInitParameter("cas-session-userattribute");
            if (userAttribute == null) {
                userAttribute = CASFilter.CAS_SESSION_USER_ATTRIBUTES;
            }
        }

		if (rejectedUrl == null) {
			rejectedUrl = application.getInitParameter("cas-rejected-url");
		}

        // Establish the list of OUs that are allowed to access a resource
        acceptedOus = new HashSet();
        if (acceptedOu == null) {
            acceptedOu = application.getInitParameter("cas-accepted-ou");
        }
        if (acceptedOu != null) {
            // Only the whole string is trimmed. For example, " A, B " becomes "A, B" and splits
            // into "A" and " B", keeping the inner space.
            String[] ary = acceptedOu.trim().split(",");
            for (int i = 0; i < ary.length; i++) {
                acceptedOus.add(ary[i]);
            }
        }

        // The body is included before any check. Authentication happens in doEndTag, after the
        // body.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * This expects the UserAttributes stored beside the session user at sign-in. A session user
     * without it would fail here.
     */
    private boolean isAcceptedOu(UserAttributes userAttributes) {
        return Util.containsAny(acceptedOus, userAttributes.getAttributes("cas:ou"));
    }

    public int doEndTag() throws JspException {

        if (trustedClient) {
            return EVAL_PAGE;
        }

        try {
            // An existing session user skips ticket handling and goes straight to the OU decision.
            if (pageContext.getAttribute(username, PageContext.SESSION_SCOPE) != null) {
                if (isAcceptedOu((UserAttributes) pageContext.getAttribute(userAttribute, PageContext.SESSION_SCOPE))) {
                    return EVAL_PAGE;
                }
                if (rejectedUrl != null) {
                    response.sendRedirect(rejectedUrl);
                    return SKIP_PAGE;
                }
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return SKIP_PAGE;
            }

            String service;
            String ticket = request.getParameter("ticket");

            // Only the ticket parameter is removed here, while the filter also removes its logout
            // parameter.
            service = Util.removeUrlParameter(Util.getService(request, serverName, this.service), "ticket");
            UserAttributes userAttributes;
            if (ticket == null || ticket.equals("")
                    || (userAttributes = Util.getAuthenticatedUserAttributes(request, validateUrl, authorizedProxy, service, ticket)) == null) {

                StringBuilder urlBuilder = new StringBuilder(loginUrl);
                // With loginUrl L and defaults, this gives "L?service=" followed by the service
                // URL, and "&renew=true" is appended after it when renew is set.
                urlBuilder.append('?').append(this.serviceName).append('=').append(service);
                if (renew) {
                    urlBuilder.append("&renew=true");
                }

                response.sendRedirect(urlBuilder.toString());
                return SKIP_PAGE;
            }

            // These are the same session keys the filter uses, so with defaults a login through
            // either is seen by both. The session gets a new id, as in the filter.
            request.changeSessionId();
            // As in the filter, the user name is the first cas:user value.
            pageContext.setAttribute(username, userAttributes.getAttributes("cas:user")[0], PageContext.SESSION_SCOPE);
            pageContext.setAttribute(userAttribute, userAttributes, PageContext.SESSION_SCOPE);

            if(isAcceptedOu(userAttributes)) {
                return EVAL_PAGE;
            } else if (rejectedUrl != null) {
				// redirect to a notice page that shows that
				// the user is not authorized to access the resource.
	            response.sendRedirect(rejectedUrl);
			} else {
	            response.sendError(HttpServletResponse.SC_FORBIDDEN);
			}

			// Both the redirect and the 403 end the page here.
			return SKIP_PAGE;
        } catch (Exception e) {
            // Any failure, including from validation or the redirect, is rethrown as a tag
            // exception that carries only the message.
            throw new JspTagException(e.getMessage());
        }
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserAttribute(String userAttribute) {
        this.userAttribute = userAttribute;
    }

    public void setRenew(boolean renew) {
        this.renew = renew;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public void setValidateUrl(String validateUrl) {
        this.validateUrl = validateUrl;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setAcceptedOu(String acceptedOu) {
        this.acceptedOu = acceptedOu;
    }

	public void setRejectedUrl(String rejectedUrl) {
		this.rejectedUrl = rejectedUrl;
	}

    public void setTrustyIp(String trustyIp) {
        this.trustyIp = trustyIp;
    }

    public void setAuthorizedProxy(String authorizedProxy) {
        this.authorizedProxy = authorizedProxy;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public AuthTag() {
        super();
        // Running reset here makes a new handler start in the same state that release leaves.
        reset();
    }

    /**
     * Clears attributes when the container releases the handler. A container may reuse the handler
     * without calling it; the trusted flag is decided again by each doStartTag.
     */
    public void release() {
        super.release();
        reset();
    }

    /**
     * request, response and the two sets are not cleared here. doStartTag replaces them on each
     * use.
     */
    private void reset() {
        this.renew = false;
        this.loginUrl = null;
        this.validateUrl = null;
        this.service = null;
        this.serviceName = null;
        this.serverName = null;
        this.acceptedOu = null;
        this.rejectedUrl = null;
        this.trustyIp = null;
        this.username = null;
        this.userAttribute = null;
        this.authorizedProxy = null;
        trustedClient = false;
    }
}
