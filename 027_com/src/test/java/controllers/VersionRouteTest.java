package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.config.ApiServerConfig;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Test;

import play.Mode;
import play.api.Application;
import play.core.server.NettyServerProvider;
import play.core.server.Server;
import play.core.server.ServerConfig;
import play.inject.guice.GuiceApplicationBuilder;
import scala.Option;

public class VersionRouteTest {

   /** The API server's routes on a free loopback port, with config as its settings. */
   public static Server startApiServer(ApiServerConfig config) throws Exception {
      APIConfigManager configs = new APIConfigManager();
      configs.configure(Collections.singletonList(config));
      APIConfigManager.setInstance(configs);
      File root = new File(System.getProperty("user.dir"));
      Application app = new GuiceApplicationBuilder().in(root).in(Mode.TEST)
            .overrides(new AbstractModule() {
               @Override
               protected void configure() {
                  bind(play.api.routing.Router.class).toProvider(ApiRouter.class);
               }
            }).build().asScala();
      return new NettyServerProvider().createServer(new ServerConfig(root, Option.apply(0), Option.empty(),
            "127.0.0.1", app.mode(), System.getProperties(), app.configuration()), app);
   }

   @Test
   public void versionAnswersThroughTheRoutes() throws Exception {
      Server server = startApiServer(new ApiServerConfig());
      try {
         HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1",
               (Integer) server.httpPort().get(), "/api/v2/version").openConnection();
         assertEquals(200, connection.getResponseCode());
         try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
            assertTrue(body.useDelimiter("\\A").next().contains("\"version\""));
         }
      } finally {
         server.stop();
      }
   }
}
