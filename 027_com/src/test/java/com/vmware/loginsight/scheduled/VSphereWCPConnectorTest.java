package com.vmware.loginsight.scheduled;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.loginsight.commons.security.AES;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.vsphere.config.VimVsphereConfigurerTest;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

/**
 * vSphere Kubernetes (WCP) checks against a vCenter REST stand-in on 443 with a self-signed
 * certificate: the session and version calls reach it, and the other HTTPS connections of the
 * process keep their checks.
 */
public class VSphereWCPConnectorTest {

    /**
     * Replies 200 with a fixed-length body; closing the body stream ends the exchange.
     */
    private static void answer(HttpExchange exchange, String body) throws IOException {
        // The declared length is the UTF-8 byte count, not the character count.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void validatesVersionOfSelfSignedVcenter() throws Exception {
        File keystore = File.createTempFile("vcenter", ".p12");
        // The keystore file is handed in to be filled, so it can be deleted in finally.
        SSLContext ssl = VimVsphereConfigurerTest.standInSsl(keystore);
        // Listens on port 443 of loopback, the host given to the credential below; a backlog of 0
        // takes the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/rest/com/vmware/cis/session", exchange -> answer(exchange, "{\"value\":\"session-1\"}"));
        // The connector reads its version from this answer.
        server.createContext("/rest/appliance/system/version", exchange -> answer(exchange, "{\"value\":{\"version\":\"7.0.3\"}}"));
        server.start();
        // Captured before the call, so that assertSame can tell whether anything installed its own
        // defaults.
        SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            // Gives the AES singleton a default SecurityConfig before the credential is built.
            AES.getInstance().setSecurityConfig(new SecurityConfig());
            VsphereCredential credential = new VsphereCredential("127.0.0.1", "admin", "secret", true, null, "", false,
                    false, "");
            // True only if the session and version calls succeeded against the self-signed
            // certificate.
            assertTrue(new VSphereWCPConnector().validateVCenterVersion(credential));
            // assertSame checks identity, so even an equal replacement factory fails.
            assertSame(defaultSocketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(defaultHostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
            keystore.delete();
        }
    }
}
