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
         HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1",
               (Integer) server.httpPort().get(), "/api/v1/deployment/join").openConnection();
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type", "application/json");
         connection.setDoOutput(true);
         connection.getOutputStream().write("{}".getBytes("UTF-8"));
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
      new RBACUserDAO().findLocalUser("admin").setPassword("Secret123!x", false);
      DeploymentProvider.setInstance(new DeploymentProvider() {
         @Override
         protected StrataNodeType getNodeType() {
            return StrataNodeType.STANDALONE;
         }
      });
      Server server = VersionRouteTest.startApiServer(new ApiServerConfig());
      try {
         assertEquals(409, post(server, "/api/v1/deployment/new",
               "{\"user\":{\"userName\":\"admin\",\"password\":\"Other456!y\",\"email\":\"a@example.com\"}}"));
         assertEquals(409, post(server, "/api/v1/deployment/join", "{\"masterFQDN\":\"127.0.0.1\",\"masterPort\":9543}"));
         assertNotNull(new RBACUserDAO().authenticateLocalUser("admin", "Secret123!x", false));
      } finally {
         server.stop();
         DeploymentProvider.setInstance(null);
      }
   }

   private static int post(Server server, String path, String body) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1",
            (Integer) server.httpPort().get(), path).openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes("UTF-8"));
      return connection.getResponseCode();
   }
}
