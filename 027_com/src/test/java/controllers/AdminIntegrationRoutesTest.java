package controllers;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.config.ApiServerConfig;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import play.core.server.Server;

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
