/*
 * Exercises vIDB browser logins end to end. A local HTTPS test server holds the tenant's users and
 * groups, Cassandra holds the imported users, and VIDBConnector registers an OAuth client whose id
 * and secret feed the VIDBAuthenticationConfig. A sign-in returns a browser code, the directory
 * provider turns it into user info, and the authenticator maps that to a stored user or refuses
 * it. loopbackTls builds the server's TLS context and replaces the JVM-wide default one, so it
 * runs before any client connects. The API server is then started to import and delete a user
 * through the users route.
 */
package com.vmware.loginsight.aaa.vidb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.aaa.AuthDirectoryProviderFactory;
import com.vmware.loginsight.aaa.vidb.validator.VIDBUserGroupValidator;
import com.vmware.loginsight.aaa.vidm.exception.UserNotFoundException;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.standin.VIDBServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.Test;

import controllers.VersionRouteTest;
import play.core.server.Server;

/**
 * vIDB browser logins against the vIDB stand-in over HTTPS on loopback, with the users kept in
 * Cassandra: an imported user signs in, a user who is neither imported nor in an imported group is
 * refused, a wrong password gets no code, and a user whose name has a space can be imported. An
 * admin imports and deletes a vIDB user through the users route.
 */
public class VIDBLoginTest {

    /** A self-signed certificate for 127.0.0.1 made by the JDK's keytool; the store is also the trust store. */
    public static SSLContext loopbackTls() throws Exception {
        // Each call makes a new temporary directory, so repeated calls never reuse a store.
        Path store = Files.createTempDirectory("vidb").resolve("vidb.jks");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "vidb", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS", "-keystore", store.toString(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // keytool must exit with 0; otherwise the store is missing and the test fails here.
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        // The JVM's default TLS context is made once; the tests of other stand-ins set their own.
        SSLContext trusting = SSLContext.getInstance("TLS");
        // Null managers make the context use the default key and trust managers, which read the
        // javax.net.ssl.trustStore property when they are created, so this must come after that
        // property is set.
        trusting.init(null, null, null);
        SSLContext.setDefault(trusting);
        // HttpsURLConnection keeps its own default socket factory, so it is replaced as well.
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Server side: key managers from the same store present the self-signed certificate, and
        // the trust managers are left at their defaults.
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    @Test
    public void importedUserInOtherUserOut() throws Exception {
        // Builds the Cassandra schema before any users are stored.
        RBACUserDAOCassandraTest.migrate();
        // Try-with-resources closes the test server when the test ends, whether it passes or
        // fails.
        try (VIDBServer vidb = new VIDBServer("tenant1", "administrator@vsphere.local", "Admin-123!", loopbackTls())) {
            // Eight characters of a random UUID keep user names unique across runs against the
            // same Cassandra.
            String imported = "ann" + UUID.randomUUID().toString().substring(0, 8);
            String stranger = "bob" + UUID.randomUUID().toString().substring(0, 8);
            vidb.addUser(imported + "@corp.example", "Ann-123!", Collections.singletonList("ops@corp.example"));
            vidb.addUser(stranger + "@corp.example", "Bob-123!", Arrays.asList("guests@corp.example"));
            // A name containing a space, used later for the import check.
            vidb.addUser("Ann Lee@corp.example", "Ann-123!", Collections.singletonList("ops@corp.example"));
            // Only the first user is imported into Cassandra; the second is known only to the vIDB
            // server.
            new RBACUserDAO().createVidbUser(imported, imported + "@corp.example", "corp.example");

            VIDBConnector connector = VIDBConnector.getInstance();
            // The administrator token is used here only to register the OAuth client below.
            String adminToken = connector.login("administrator@vsphere.local", "Admin-123!", "127.0.0.1", vidb.getPort(), "tenant1");
            VIDBAuthenticationConfig config = new VIDBAuthenticationConfig();
            config.setEnabled(true);
            config.setAuthMethod(AuthenticationMethod.VIDB);
            config.setHostname("127.0.0.1");
            config.setPort(vidb.getPort());
            config.setTenant("tenant1");
            config.setClientRedirectUrl("127.0.0.1");
            // Registers a client with this redirect URL; its generated id and secret go into the
            // config before the provider and authenticator are built from it.
            VIDBOAuthClient client = connector.createOAuthClient("127.0.0.1", vidb.getPort(), "tenant1", adminToken,
                    "https://127.0.0.1:9443/login");
            config.setClientId(client.getClientId());
            config.setClientSecret(client.getSecret());
            VIDBDirectoryProvider provider = new VIDBDirectoryProvider(config);
            VIDBAuthenticator authenticator = new VIDBAuthenticator(config);

            // signIn yields a browser code, the provider exchanges it for user info, and the
            // authenticator maps that to the stored user.
            User user = authenticator.authenticate(provider.queryUserInfoByBrowserCode(vidb.signIn(imported + "@corp.example", "Ann-123!")));
            assertEquals(imported, user.getUserName());
            assertEquals(AuthenticationMethod.VIDB, user.getAuthMethod());
            try {
                // The second user is neither imported nor in an imported group, so the lookup
                // throws UserNotFoundException.
                authenticator.authenticate(provider.queryUserInfoByBrowserCode(vidb.signIn(stranger + "@corp.example", "Bob-123!")));
                fail("user outside the imported users and groups signed in");
            } catch (UserNotFoundException expected) {
            }
            // A wrong password gets no browser code at all, so signIn returns null.
            assertNull(vidb.signIn(imported + "@corp.example", "wrong"));
            assertEquals("Ann Lee", new VIDBUserGroupValidator(config).validateUser("Ann Lee", "corp.example").getUserName());
            // The user's directory groups load through the providers the program makes from its settings.
            DirectoryManager.setDirectoryProviderFactory(new AuthDirectoryProviderFactory());
            AuthenticationConfig settings = new AuthenticationConfig();
            settings.setAuthConfigs(Collections.singletonList(config));
            // The providers are made from settings that hold only this vIDB config, and the user's
            // directory groups must come back non-null.
            assertNotNull(new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders(settings)).getUser(user)
                    .getDirectoryGroups());

            // An admin imports the refused user through the users route and deletes it again, its auth row with it.
            DirectoryManager.getInstance().configure(Collections.singletonList(settings));
            ApiServerConfig apiConfig = new ApiServerConfig();
            // apiConfig is handed to both the server and the client below, so both use these same
            // generated session keys.
            apiConfig.generateSessionEncryptionKey();
            apiConfig.generateSessionHmacKey();
            Server server = VersionRouteTest.startApiServer(apiConfig);
            try {
                // Acts as the local admin user, with a session of 60, through the same config the
                // server uses.
                ApiClient admin = new ApiClient(apiConfig, new Session(new RBACUserDAO().findLocalUser("admin"), 60),
                        "http://127.0.0.1:" + server.httpPort().get());
                // Imports the refused user as a VIDB user and reads the new user's id from the
                // JSON reply.
                String id = admin.request(JsonNode.class, "POST", "users",
                        Map.of("username", stranger, "type", "VIDB", "domain", "corp.example")).get("id").asText();
                admin.request(String.class, "DELETE", "users/" + id);
                // Deleting must remove both the user row and its user_auth row for that name and
                // method.
                assertNull(new RBACUserDAO().getUser(UUID.fromString(id)));
                assertNull(new RBACUserDAO().executeRead("select id from user_auth where user_name = ? and type = ? ALLOW FILTERING",
                        stranger, AuthenticationMethod.VIDB.getValue()).one());
            } finally {
                // Stopped in finally so that a failed assertion does not leave the server running.
                server.stop();
            }
        }
    }
}
