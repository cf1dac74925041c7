/*
 * Ends the session in doStartTag and redirects to the CAS logout URL. The return URL comes from
 * Util.getService, under a parameter name taken from the serviceName attribute, the context's
 * cas-logout-redirect-parameter, or CASFilter's default "backurl". doEndTag returns SKIP_PAGE, so
 * nothing after the tag is evaluated.
 */
package com.lorbero.cas.client.taglib;

import com.lorbero.cas.client.Util;
import com.lorbero.cas.client.filter.CASFilter;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Invalidates the session and redirects to the logout
 * url with a parameter indicating the service to redirect
 * to after logging out.
 * <pre>
 * 		&lt;cus:logout 
 *			logoutUrl="https://cas.example/logout" 
 *			service="http://app.example/login" /&gt;
 * </pre>
 */
public class LogoutTag extends TagSupport {

    private String logoutUrl;

    private String service;
    
    private String serviceName;
    
    public int doStartTag() throws JspException {
        try {
            HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
            
            try {
                // Any exception here is ignored, such as one from a session already invalidated,
                // so the redirect below still happens.
                pageContext.getSession().invalidate();
            } catch (Exception e) {
            }
            
            ServletContext application = pageContext.getServletContext();
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            
            // The server name comes only from the context. There is no tag attribute for it.
            String serverName = application.getInitParameter("cas-server-name");

            // A value resolved from the context stays in the field for later uses of the same
            // handler.
            if (serviceName == null) {
                serviceName = application.getInitParameter("cas-logout-redirect-parameter");
                if (serviceName == null) {
                    serviceName = CASFilter.CAS_LOGOUT_REDIRECT_PARAMETER;
                }
            }
            
            if (logoutUrl == null) {
                logoutUrl = application.getInitParameter("cas-logout-url");
            }
            // With logout URL L and return URL R from Util.getService, this gives "L?backurl=R"
            // under the default name.
            response.sendRedirect(logoutUrl + "?" + serviceName + "=" + Util.getService(request, serverName, service));
            return SKIP_BODY;
        } catch (IOException e) {
            // Only an IOException from the redirect reaches here. It is rethrown as a tag
            // exception with its message.
            throw new JspTagException(e.getMessage());
        }
    }

    public int doEndTag() {
        return SKIP_PAGE;
    }
    
    public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
    }

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

    public void setService(String service) {
		this.service = service;
	}
}
