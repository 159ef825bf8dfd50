/*
 * Exercises vIDM password logins through the Authenticator. A local HTTPS test server, built with
 * a TLS context from loopbackTls, holds one tenant user in one group, and Cassandra holds the same
 * user as imported. The VIDMAuthenticationConfig points at that server with the client id and
 * secret the server was created with. The right password yields the stored user, a wrong one is
 * refused, and VIDMValidator finds the user's group by its short name.
 */
package com.vmware.loginsight.aaa.vidm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.aaa.AuthDirectoryProviderFactory;
import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.Authenticator;
import com.vmware.loginsight.api.AuthenticationProvider;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.standin.VIDMServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/**
 * vIDM password logins through the Authenticator against the vIDM stand-in over HTTPS on loopback,
 * with the users kept in Cassandra: an imported user signs in, a wrong password is refused and the
 * user's group can be imported by its name.
 */
public class VIDMLoginTest {

    /** A self-signed certificate for 127.0.0.1 made by the JDK's keytool; the store is also the trust store. */
    private static SSLContext loopbackTls() throws Exception {
        // A fresh temporary directory per call keeps each store separate.
        Path store = Files.createTempDirectory("vidm").resolve("vidm.jks");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "vidm", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS", "-keystore", store.toString(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A non-zero keytool exit fails the test before any server starts.
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        // The JVM's default TLS context is made once; the tests of other stand-ins set their own.
        SSLContext trusting = SSLContext.getInstance("TLS");
        // The default managers read the trust store property when created, which is why the
        // property is set first.
        trusting.init(null, null, null);
        SSLContext.setDefault(trusting);
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // This context is the server's and presents the self-signed certificate; clients use the
        // default context set above.
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    @Test
    public void importedUserInWrongPasswordOut() throws Exception {
        RBACUserDAOCassandraTest.migrate();
        // Set on the static DirectoryManager before any lookups run.
        DirectoryManager.setDirectoryProviderFactory(new AuthDirectoryProviderFactory());
        // The client id and secret given here are the same ones the config below repeats.
        try (VIDMServer vidm = new VIDMServer("tenant1", "li-client", "client-secret", loopbackTls())) {
            // Eight random characters keep the name unique across runs against the same Cassandra.
            String name = "carol" + UUID.randomUUID().toString().substring(0, 8);
            vidm.addUser(name + "@corp.example", "Carol-123!", Collections.singletonList("ops@corp.example"));
            // Stores the user as imported, by short name and domain, with the full name@domain
            // form passed twice.
            new RBACUserDAO().createVidmUser(name, "corp.example", name + "@corp.example", name + "@corp.example");
            VIDMAuthenticationConfig vidmConfig = new VIDMAuthenticationConfig();
            vidmConfig.setEnabled(true);
            // The server's host goes into the domain setting, and its port into the port setting.
            vidmConfig.setAuthVIDMDomain("127.0.0.1");
            vidmConfig.setVidmPort(vidm.getPort());
            vidmConfig.setAuthVIDMTenant("tenant1");
            vidmConfig.setAuthVIDMClientId("li-client");
            vidmConfig.setAuthVIDMClientSecret("client-secret");
            vidmConfig.setAuthVIDMRedirectUrl("https://127.0.0.1:9443/login");
            AuthenticationConfig authConfig = new AuthenticationConfig();
            authConfig.setVIDMAuthConfig(vidmConfig);
            Authenticator authenticator = new Authenticator(authConfig);

            // Logs in with name@domain; the stored user name comes back without the domain.
            User user = authenticator.authenticate(new AuthenticationRequest(name + "@corp.example", "Carol-123!", AuthenticationProvider.VIDM));
            assertEquals(name, user.getUserName());
            assertEquals(AuthenticationMethod.VIDM, user.getAuthMethod());
            try {
                // Only AuthenticationFailedException counts as a refusal.
                authenticator.authenticate(new AuthenticationRequest(name + "@corp.example", "wrong", AuthenticationProvider.VIDM));
                fail("wrong password accepted");
            } catch (AuthenticationFailedException expected) {
            }
            assertEquals("ops", new VIDMValidator(vidmConfig).validateGroup(new Group(DirectoryType.VIDM, "corp.example", "ops", null)).getName());
        }
    }
}
