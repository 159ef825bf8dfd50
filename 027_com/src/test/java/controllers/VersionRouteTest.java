/*
 * startApiServer starts the API routes for these and the other route tests, and two routes are
 * checked through it. It installs the given config as the APIConfigManager instance and builds a
 * Guice Play application in test mode with ApiRouter as its router. It then starts Netty on a free
 * loopback port. The upgrade test configures a DaemonCommandsHandler for a one-node cluster and
 * starts its upgrade service twice. It then queries the upgrade routes with sessions built from
 * the same config.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.AbstractModule;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.VersionResponse;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.ConfigurationName;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.ServiceGroup;
import com.vmware.loginsight.daemon.DaemonCommandsHandler;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.database.dao.upgrade.UpgradeDAO;
import com.vmware.loginsight.logexport.service.LogExportArchiveTest;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.upgrade.UpgradeService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
      // Each call configures a new manager holding only this one section and installs it with
      // setInstance before the application is built.
      configs.configure(Collections.singletonList(config));
      APIConfigManager.setInstance(configs);
      // The test JVM's working directory is the application root for both the builder and the
      // ServerConfig.
      File root = new File(System.getProperty("user.dir"));
      Application app = new GuiceApplicationBuilder().in(root).in(Mode.TEST)
            .overrides(new AbstractModule() {
               @Override
               protected void configure() {
                  // Inside an overriding module, this binding replaces the application's default
                  // router, so requests reach the API routes.
                  bind(play.api.routing.Router.class).toProvider(ApiRouter.class);
               }
            }).build().asScala();
      // Option(0) lets the OS choose a free port, and no HTTPS port is opened. Callers read the
      // chosen port back with httpPort().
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

   /**
    * The daemon's start makes the upgrade service the routes answer from: a new deployment records
    * its NewDeployment row, a later start writes none. GET upgrades answers a session viewing the
    * cluster with this node's version in a stable cluster, upgrades/local one viewing the licence
    * with the local version; without a session, 401.
    */
   @Test
   public void upgradesAnswerFromTheDaemonsUpgradeService() throws Exception {
      RBACUserDAOCassandraTest.migrate();
      // This version is deleted from upgrade_status below and expected in every upgrade answer.
      String version = Version.getDefaultInstance().numericVersion();
      // a new node: no upgrade row for this version yet
      new UpgradeDAO(version).executeWrite("delete from upgrade_status where version = ?", version);
      DaemonCommandsHandler daemon = new DaemonCommandsHandler(() -> { });
      // the node's only daemon serves its commands (the post-upgrade migrations a first run asks for)
      DistributedConfig cluster = new DistributedConfig();
      cluster.setDaemons(List.of(new DaemonInfo("127.0.0.1", LogExportArchiveTest.serve(new DaemonCommands.Processor<>(daemon)),
            "node-1", List.of(ServiceGroup.STANDALONE))));
      List<IConfigSectionHandler> configs = new ArrayList<>(ConfigReader.getDefaultConfigSections(
            new ConfigReader.ConfigSections(ConfigurationName.getAllClassNames())));
      // The default DistributedConfig is removed before the one-daemon cluster is added, so the
      // list holds exactly one such section.
      configs.removeIf(DistributedConfig.class::isInstance);
      configs.add(cluster);
      // The server and the daemon read the same section list, so both see the one-node cluster.
      ApiServerConfig config = ConfigurationHolder.getConfiguration(configs, ApiServerConfig.class);
      config.generateSessionEncryptionKey();
      config.generateSessionHmacKey();
      daemon.configure(configs);
      // This timestamp is taken before the first start. A deployment date at or after it (for
      // example, started 1000 and deployed 1005) shows that this start wrote the NewDeployment
      // row.
      long started = System.currentTimeMillis();
      // as on a fresh install, whose base settings make the node standalone before its first start
      daemon.startUpgradeService(false);
      long deployed = UpgradeDAO.getDeploymentDate();
      assertTrue(deployed >= started);
      // A second start must write no new row, so the deployment date stays as read above.
      daemon.startUpgradeService(false);
      assertEquals(deployed, UpgradeDAO.getDeploymentDate());

      Server server = startApiServer(config);
      String url = "http://127.0.0.1:" + server.httpPort().get();
      try {
         // A bare HttpURLConnection carries no session, so the upgrades route answers 401.
         assertEquals(401, ((HttpURLConnection) new URL(url + "/api/v1/upgrades").openConnection()).getResponseCode());
         // The client is built from the config with a CLUSTER view capability. Its answer lists
         // node versions under nodes, plus the version and stable fields.
         JsonNode upgrades = new ApiClient(config, Capability.fromPermission("CLUSTER", Capability.Access.VIEW), url)
               .request(JsonNode.class, "GET", "upgrades");
         assertEquals(version, upgrades.get("nodes").get("node-1").get("version").asText());
         assertEquals(version, upgrades.get("version").asText());
         assertTrue(upgrades.get("stable").asBoolean());
         assertEquals(version, new ApiClient(config, Capability.fromPermission("LICENSE", Capability.Access.VIEW), url)
               .request(VersionResponse.class, "GET", "upgrades/local").getVersion());
      } finally {
         server.stop();
         // This is cleared in finally after the server stops, even when an assertion fails.
         UpgradeService.setInstance(null);
      }
   }
}
