package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.agents.AgentManager;
import com.vmware.loginsight.agents.TooManyAgentsException;
import com.vmware.loginsight.config.ApiServerConfig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.junit.Test;

import play.core.server.Server;
import play.libs.Json;

public class AdminIntegrationRoutesTest {

   @Test
   public void issue10RoutesReachTheirControllers() throws Exception {
      Server server = VersionRouteTest.startApiServer(new ApiServerConfig());
      int port = (Integer) server.httpPort().get();
      try {
         // no session: refused before any provider runs
         assertEquals(401, status(port, "GET", "/api/v1/notification/email"));
         assertEquals(401, status(port, "GET", "/api/v1/vrops"));
         assertEquals(401, status(port, "GET", "/api/v1/content/contentpack/list"));
         // a body that is not JSON is refused
         assertEquals(400, status(port, "POST", "/api/v1/log-filters"));
         assertEquals(400, status(port, "POST", "/api/v1/notification/webhook/test"));
         assertEquals(404, status(port, "GET", "/api/v1/no-such-setting"));
      } finally {
         server.stop();
      }
   }

   /**
    * Agents report their status without a session, at the log forwarder's path: the answer carries
    * their config's hash, the status reads back; a bad IP and a new agent past the limit are refused.
    */
   @Test
   public void agentsReportTheirStatus() throws Exception {
      Server server = VersionRouteTest.startApiServer(new ApiServerConfig());
      int port = (Integer) server.httpPort().get();
      try {
         String report = "{\"ip\":\"10.0.0.1\",\"os\":\"Linux\",\"config_hash\":\"\"}";
         assertTrue(body(put(port, "/api/v1/agent/status/agent-1", report)).contains("\"config_hash\""));
         assertTrue(body(new URL("http", "127.0.0.1", port, "/api/v1/agent/status/agent-1").openConnection())
               .contains("\"os\":\"Linux\""));
         assertEquals(400, put(port, "/api/v1/agent/status/agent-2", "{\"ip\":\"10.0.0.999\"}").getResponseCode());
         try {
            for (int i = 0; ; i++) {
               AgentManager.INSTANCE.setStatus("agent-" + i, Json.parse(report));
            }
         } catch (TooManyAgentsException e) {
            assertEquals(503, put(port, "/api/v1/agent/status/agent-new", report).getResponseCode());
         }
      } finally {
         AgentManager.INSTANCE.clearAll();
         server.stop();
      }
   }

   private static HttpURLConnection put(int port, String path, String json) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", port, path).openConnection();
      connection.setRequestMethod("PUT");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      connection.getOutputStream().write(json.getBytes("UTF-8"));
      return connection;
   }

   private static String body(URLConnection connection) throws Exception {
      try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
         return body.useDelimiter("\\A").next();
      }
   }

   private static int status(int port, String method, String path) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", port, path).openConnection();
      connection.setRequestMethod(method);
      if ("POST".equals(method)) {
         connection.setDoOutput(true);
         connection.getOutputStream().write("x".getBytes("UTF-8"));
      }
      return connection.getResponseCode();
   }
}
