package com.vmware.loginsight.vsphere.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.standin.VCenterServer;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

/**
 * ESXi syslog auto-configuration against the stand-in vCenter on loopback (vCenter serves on 443).
 */
public class VimVsphereConfigurerTest {

    /**
     * Writes a self-signed certificate for 127.0.0.1 into keystore (PKCS12, password changeit) and
     * returns a server context over it, for the stand-in vCenter.
     */
    public static SSLContext standInSsl(File keystore) throws Exception {
        // Removes whatever the path already holds, such as the empty file File.createTempFile
        // leaves, so keytool writes a new keystore rather than adding the alias to an existing
        // one.
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "vc",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given; the null trust managers and random source take the JSSE
        // defaults, which is enough for a context that serves the certificate.
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    @Test
    public void configuresSyslogOfEsxiHost() throws Exception {
        File keystore = File.createTempFile("vcenter", ".p12");
        SSLContext ssl = standInSsl(keystore);

        VCenterServer vcenter = new VCenterServer("admin", "secret");
        VCenterServer.EsxHost esx = vcenter.addHost("host-10", "esx1.local", "7.0.3");
        vcenter.start(443, ssl);
        // Read before the configurer runs, so the assertSame calls below compare against the
        // defaults the process had before the test.
        SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            VimVsphereConfigurer configurer = new VimVsphereConfigurer();
            VsphereConfig vsphereConfig = new VsphereConfig();
            // Certificate checks are turned off for the configurer because the server's
            // certificate is self-signed.
            vsphereConfig.setVerifySslCertificate(false);
            configurer.reconfigure(null, null, vsphereConfig, null);
            Credentials credentials = new Credentials("127.0.0.1", "admin", "secret");
            SyslogTarget target = new SyslogTarget().setAddress("127.0.0.1")
                    .setSyslogUdpPort(514).setSyslogTcpPort(514).setSyslogSslPort(6514);

            ConfigureVsphereHostsRequest request = new ConfigureVsphereHostsRequest();
            request.setCredentials(credentials).setTarget(target).setConfigure(true).setAllHosts(true)
                    .setTransport(Transport.UDP);
            configurer.configureHosts(request);

            // The expected log host joins the UDP transport, the target address and the UDP port
            // 514; the TCP and SSL ports set on the target are not used.
            assertEquals("udp://127.0.0.1:514", esx.options.get("Syslog.global.logHost").getValue());
            assertTrue(esx.enabledRulesets.contains("syslog"));
            // Taking the first host works because the server holds only the one host added above.
            Host host = configurer.getHosts(new GetVsphereHostsRequest(credentials).setTarget(target)).getHosts().get(0);
            assertEquals("esx1.local", host.getHost());
            assertTrue(host.isConfigured());
            // The self-signed vCenter is reached unverified, while the other HTTPS connections of the
            // process keep their checks.
            assertSame(defaultSocketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(defaultHostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            // Runs even when an assertion fails, so the port is freed and the keystore file is
            // removed.
            vcenter.stop();
            keystore.delete();
        }
    }
}
