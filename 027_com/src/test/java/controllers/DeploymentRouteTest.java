package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.config.ApiServerConfig;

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
}
