/*
 * Checks Util.getAuthenticatedUserAttributes against a JettyCas server: each way validation can
 * fail must give null, and an answer sent in GBK must still yield the non-ASCII user name.
 */
package com.lorbero.cas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class UtilTest {

    /**
     * Stops every JettyCas server after each test, so ports and threads do not pile up.
     */
    @After
    public void stop() throws Exception {
        JettyCas.stopAll();
    }

    @Test
    public void failedValidationGivesNoUser() throws Exception {
        JettyCas cas = new JettyCas();
        String service = cas.base + "/secure/page";
        // authenticationFailure
        assertNull(Util.getAuthenticatedUserAttributes(null, cas.validateUrl, null, service, "ST-unknown"));
        // nothing listening, and an answer that is no XML
        assertNull(Util.getAuthenticatedUserAttributes(null, "http://127.0.0.1:1/cas", null, service, cas.ticket(service, "alice", "staff", null)));
        // /other reaches the page servlet, whose plain "served null" reply is no XML, so it must
        // give null rather than attributes.
        assertNull(Util.getAuthenticatedUserAttributes(null, cas.base + "/other", null, service, cas.ticket(service, "alice", "staff", null)));
        // a proxied ticket where no proxy is authorized
        assertNull(Util.getAuthenticatedUserAttributes(null, cas.validateUrl, null, service, cas.ticket(service, "alice", "staff", "https://portal.test/proxy")));
    }

    @Test
    public void answerIsReadInItsCharset() throws Exception {
        JettyCas cas = new JettyCas();
        String service = cas.base + "/secure/page";
        // The reply is encoded in GBK, so this passes only if the answer is decoded in the charset
        // its Content-Type names.
        UserAttributes attributes = Util.getAuthenticatedUserAttributes(null, cas.validateUrl, null, service, cas.ticket(service, "\u5f20\u4e09", "staff", null));
        assertEquals("\u5f20\u4e09", attributes.getAttributes("cas:user")[0]);
    }
}
