package com.vmware.loginsight.commons.vrops;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.standin.VropsServer;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/**
 * Alert notification to the Operations server, here the stand-in server on loopback (it serves on 443).
 */
public class VropsAdapterRestApiTest {

    @Test
    public void postsNotificationEvent() throws Exception {
        VropsConfig config = new VropsConfig();
        config.setLocation("127.0.0.1");
        config.setUsername("admin");
        config.setPassword("secret");
        config.setVerifySslCertificate(false);
        VropsAdapterRestApi adapter = new VropsAdapterRestApi(config, new LogUiConfig(), new AuthenticationConfig(),
                new LoadBalancerConfig(), new DistributedConfig());

        VropsServer server = new VropsServer("admin", "secret");
        server.start(443, selfSignedContext());
        try {
            assertEquals(200, adapter.testConnection());
            assertEquals(200, adapter.addNotificationEvent("39d28f70-4e8b-47ab-951e-f855127a3059",
                    "{\"subject\":\"disk full\",\"details\":{\"host\":\"web1\"}}", "CRITICAL", false, 0).getResponseCode());
        } finally {
            server.stop();
        }
        assertEquals(1, server.events.size());
        assertEquals("\"disk full\"", server.events.get(0).get("message").asText());
        assertEquals("web1", server.events.get(0).get("details").get("host").asText());
    }

    private static SSLContext selfSignedContext() throws Exception {
        File keystore = File.createTempFile("vrops", ".p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "vrops",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        keystore.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }
}
