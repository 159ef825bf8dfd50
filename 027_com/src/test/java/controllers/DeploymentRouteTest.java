/*
 * Starts the API server with VersionRouteTest.startApiServer and posts JSON to its deployment
 * routes through send. A join without a primary's address gets 400, and on a standalone node whose
 * admin has a password, first launch and join both get 409 and the password is kept.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.api.providers.deployment.DeploymentProvider;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

import play.core.server.Server;

public class DeploymentRouteTest {

   @Test
   public void joiningWithoutAPrimaryIsRefused() throws Exception {
      Server server = VersionRouteTest.startApiServer(new ApiServerConfig());
      try {
         HttpURLConnection connection = send(server, "POST", "/api/v1/deployment/join", "{}");
         // An error status makes HttpURLConnection's getInputStream throw, so the 400 body is read
         // from getErrorStream instead. The \\A delimiter makes next() return the whole body.
         assertEquals(400, connection.getResponseCode());
         try (Scanner body = new Scanner(connection.getErrorStream(), "UTF-8")) {
            assertTrue(body.useDelimiter("\\A").next().contains("masterFQDN"));
         }
      } finally {
         server.stop();
      }
   }

   /**
    * On a standalone node whose default user already has a password of its own, the first launch
    * and a join are refused, and the password stays.
    */
   @Test
   public void deployedNodeRefusesFirstLaunchAndJoin() throws Exception {
      RBACUserDAOCassandraTest.migrate();
      // This runs before the server starts. Secret123!x is the password that the refused requests
      // must leave in place.
      new RBACUserDAO().findLocalUser("admin").setPassword("Secret123!x", false);
      DeploymentProvider.setInstance(new DeploymentProvider() {
         @Override
         protected StrataNodeType getNodeType() {
            return StrataNodeType.STANDALONE;
         }
      });
      Server server = VersionRouteTest.startApiServer(new ApiServerConfig());
      try {
         assertEquals(409, send(server, "POST", "/api/v1/deployment/new",
               "{\"user\":{\"userName\":\"admin\",\"password\":\"Other456!y\",\"email\":\"a@example.com\"}}").getResponseCode());
         assertEquals(409, send(server, "POST", "/api/v1/deployment/join", "{\"masterFQDN\":\"127.0.0.1\",\"masterPort\":9543}")
               .getResponseCode());
         // The refused first launch carried Other456!y, so logging in with the first password
         // shows that the 409 changed nothing.
         assertNotNull(new RBACUserDAO().authenticateLocalUser("admin", "Secret123!x", false));
      } finally {
         server.stop();
         // This runs in finally after server.stop(), so the STANDALONE override is undone even
         // when an assertion fails.
         DeploymentProvider.setInstance(null);
      }
   }

   /** A JSON request to the server's routes; the connection holds the answer. */
   static HttpURLConnection send(Server server, String method, String path, String json) throws Exception {
      // httpPort is a Scala Option, so get() gives an Object, which is cast to the int port that
      // the URL needs.
      HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1",
            (Integer) server.httpPort().get(), path).openConnection();
      connection.setRequestMethod(method);
      connection.setRequestProperty("Content-Type", "application/json");
      // setDoOutput must be true before getOutputStream, or HttpURLConnection gives no output
      // stream. The exchange completes when the caller asks for the response code.
      connection.setDoOutput(true);
      connection.getOutputStream().write(json.getBytes("UTF-8"));
      return connection;
   }
}
