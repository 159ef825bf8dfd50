package controllers;

import static org.junit.Assert.assertEquals;

import com.google.inject.AbstractModule;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.config.ApiServerConfig;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.junit.Test;

import play.Mode;
import play.api.Application;
import play.core.server.NettyServerProvider;
import play.core.server.Server;
import play.core.server.ServerConfig;
import play.inject.guice.GuiceApplicationBuilder;
import scala.Option;

public class AdminIntegrationRoutesTest {

   @Test
   public void issue10RoutesReachTheirControllers() throws Exception {
      APIConfigManager configs = new APIConfigManager();
      configs.configure(Collections.singletonList(new ApiServerConfig()));
      APIConfigManager.setInstance(configs);
      File root = new File(System.getProperty("user.dir"));
      Application app = new GuiceApplicationBuilder().in(root).in(Mode.TEST)
            .overrides(new AbstractModule() {
               @Override
               protected void configure() {
                  bind(play.api.routing.Router.class).toProvider(ApiRouter.class);
               }
            }).build().asScala();
      Server server = new NettyServerProvider().createServer(new ServerConfig(root, Option.apply(0), Option.empty(),
            "127.0.0.1", app.mode(), System.getProperties(), app.configuration()), app);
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
