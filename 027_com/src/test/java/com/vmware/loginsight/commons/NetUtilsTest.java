/*
 * Checks how NetUtils builds http and https URLs from host, port and path, and that equalIPs
 * compares parsed addresses instead of strings.
 */
package com.vmware.loginsight.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetUtilsTest {

    @Test
    public void urlsJoinHostPortAndPath() throws Exception {
        // The explicit port 8443 stays in the URL, and a slash is put between it and the path.
        assertEquals("https://vidm.example.com:8443/SAAS/API/1.0/REST/auth/token",
                NetUtils.httpsURL("vidm.example.com", 8443, "SAAS/API/1.0/REST/auth/token"));
        // The IPv6 literal is bracketed. The path's leading slash is not doubled, and no port is
        // written.
        assertEquals("https://[::1]/sdk/webService", NetUtils.httpsURL("::1", "/sdk/webService"));
        assertEquals("http://127.0.0.1:9000", NetUtils.httpURL(NetUtils.LOCALHOST, 9000));
        // Port 443 with https is left out of the URL, which ends in a slash.
        assertEquals("https://host.example.com/", NetUtils.getLogInsightUrl(443, "host.example.com", true, true));
    }

    @Test
    public void equalIPsComparesAddressesNotText() {
        // Different texts for the same IPv6 loopback address compare equal.
        assertTrue(NetUtils.equalIPs("0:0:0:0:0:0:0:1", "::1"));
        assertTrue(NetUtils.equalIPs("127.0.0.1", "127.0.0.1"));
        assertFalse(NetUtils.equalIPs("127.0.0.1", "127.0.0.2"));
        // A null address gives false instead of throwing.
        assertFalse(NetUtils.equalIPs(null, "127.0.0.1"));
    }
}
