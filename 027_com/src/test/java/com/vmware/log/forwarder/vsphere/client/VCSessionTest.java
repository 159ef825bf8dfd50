/*
 * Starts a local VCenterServer on port 443 with a self-signed certificate, using a temporary .p12
 * file passed to standInSsl. Each test then logs in through VCSession or VsphereConnector. It
 * captures the JVM-wide HttpsURLConnection socket factory and hostname verifier beforehand and
 * checks with assertSame that the same objects are still installed afterwards. Reaching the server
 * must therefore not work by replacing those process defaults.
 */
package com.vmware.log.forwarder.vsphere.client;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.log.forwarder.vsphere.connector.VsphereConnector;
import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.loginsight.standin.VCenterServer;
import com.vmware.loginsight.vsphere.config.VimVsphereConfigurerTest;
import com.vmware.vim25.VimService;

import java.io.File;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The forwarder's vCenter connections against the stand-in vCenter on 443, whose certificate is
 * self-signed: a session and a connection test both reach it, and the other HTTPS connections of the
 * process keep their checks.
 */
public class VCSessionTest {

    private File keystore;
    private VCenterServer vcenter;
    private SSLSocketFactory defaultSocketFactory;
    private HostnameVerifier defaultHostnameVerifier;

    @Before
    public void startVcenter() throws Exception {
        keystore = File.createTempFile("vcenter", ".p12");
        SSLContext ssl = VimVsphereConfigurerTest.standInSsl(keystore);
        vcenter = new VCenterServer("admin", "secret");
        vcenter.start(443, ssl);
        // The defaults are read after the server has started, so only changes made by the code
        // under test can break the assertSame checks.
        defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * The server is stopped and its key file removed after each test, so the next test can start a
     * server on 443 again.
     */
    @After
    public void stopVcenter() {
        vcenter.stop();
        keystore.delete();
    }

    @Test
    public void sessionTrustsVcenterOnItsOwnConnectionOnly() throws Exception {
        // The host is given as a bare address with no port, and the server listens on 443, the
        // HTTPS default.
        VCSession session = new VCSession("vc-1", "127.0.0.1", "admin", "secret", new VimService());
        session.login();
        try {
            // No connection error and a connected state show that login succeeded against the
            // self-signed certificate.
            assertNull(session.getConnectionError());
            assertTrue(session.isConnected());
            assertSame(defaultSocketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(defaultHostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            // close runs even when an assertion fails, so the session does not outlive the test.
            session.close();
        }
    }

    @Test
    public void connectionTestReachesVcenter() throws Exception {
        VsphereConfigDto config = new VsphereConfigDto();
        config.hostname = "127.0.0.1";
        config.username = "admin";
        config.password = "secret";
        VsphereConnector connector = new VsphereConnector(config);
        // connect, login and logout run in that order with no catch, so any exception from them
        // fails the test.
        connector.connect();
        connector.login();
        connector.logout();
        assertSame(defaultSocketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(defaultHostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
