/*
 * Starts the Play API server on loopback and drives its admin and integration routes over HTTP.
 * Most tests get their server through admin(). That helper runs the changelogs, starts a server
 * and keeps it in a field for the @After hook. It also installs a proxy daemon whose config
 * requests are parsed back into the API's configuration, so settings saved through a route read
 * back. The search-master and daemon pools are pointed at proxies built from
 * java.lang.reflect.Proxy. Tests that need no session start their own server and stop it in
 * finally. The raw helpers status and body send requests without any session.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.aaa.AuthDirectoryProviderFactory;
import com.vmware.loginsight.aaa.vidb.VIDBLoginTest;
import com.vmware.loginsight.agents.AgentManager;
import com.vmware.loginsight.agents.TooManyAgentsException;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.ApiException;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchMasterClientPools;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.PhoneHomeConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.ServiceGroup;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.logexport.service.LogExportArchiveTest;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.standin.VIDBServer;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import play.core.server.Server;
import play.libs.Json;

/**
 * The server field is set only by admin(). Tests that start their own server keep it in a local
 * variable instead.
 */
public class AdminIntegrationRoutesTest {

   private Server server;

   @After
   public void stopServer() {
      // The field stays null in tests that never call admin().
      if (server != null) {
         server.stop();
      }
   }

   @Test
   public void routesRefuseNoSessionNonJsonBodyAndUnknownPath() throws Exception {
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

   /** Turned off, the retention notification reads back as off; turned on, with its interval. */
   @Test
   public void retentionNotificationTurnsOffAndOn() throws Exception {
      ApiClient admin = admin();
      // Only sendNotification is sent here. The read-back checks that flag alone.
      admin.request(String.class, "PUT", "notification/retention-threshold", Map.of("sendNotification", false));
      assertFalse(admin.request(JsonNode.class, "GET", "notification/retention-threshold").get("sendNotification").asBoolean());
      admin.request(String.class, "PUT", "notification/retention-threshold",
            Map.of("sendNotification", true, "dataInterval", 2, "intervalUnit", "WEEKS"));
      // The exact JSON, key order included, must echo what the second PUT sent.
      assertEquals("{\"sendNotification\":true,\"dataInterval\":2,\"intervalUnit\":\"WEEKS\"}",
            admin.request(String.class, "GET", "notification/retention-threshold"));
   }

   /** Usage reports without criteria cover every usage type over the last 30 days. */
   @Test
   public void usageReportsDefaultToAllTypesOfTheLast30Days() throws Exception {
      ApiClient admin = admin();
      // The handler runs on whatever thread serves the RPC, so the list is synchronized.
      List<String> queries = Collections.synchronizedList(new ArrayList<>());
      // Every call on the proxy casts its first argument to a MasterSearchRequest, records its
      // query and answers with empty SearchResults.
      LogSearchMaster.Iface searchMaster = (LogSearchMaster.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {LogSearchMaster.Iface.class}, (proxy, method, args) -> {
               queries.add(((MasterSearchRequest) args[0]).getQuery());
               return new SearchResults();
            });
      // The value serve returns for the processor wrapping the proxy is registered with the
      // search-master pool under 127.0.0.1.
      LogSearchMasterClientPools.getInstance().create("127.0.0.1", LogExportArchiveTest.serve(new LogSearchMaster.Processor<>(searchMaster)), true);
      // Usage reports are served under /api/v2, so the client's API root is switched before the
      // call.
      admin.setApiRoot("/api/v2");
      String none = "{\"total\":0,\"usage\":{}}";
      assertEquals("{\"ingestion\":" + none + ",\"storage\":" + none + ",\"archive\":" + none + "}",
            admin.request(String.class, "GET", "usage-reports"));
      // One search is issued per usage type: ingestion, storage and archive.
      assertEquals(3, queries.size());
      // This pulls the start and end timestamps of the search window out of the first query.
      Matcher window = Pattern.compile("timestamp >= (\\d+) AND timestamp <= (\\d+)").matcher(queries.get(0));
      assertTrue(queries.get(0), window.find());
      // 30 days is 2,592,000,000 ms. The window's end minus its start must match that within 1000
      // ms.
      assertEquals(TimeUnit.DAYS.toMillis(30), Long.parseLong(window.group(2)) - Long.parseLong(window.group(1)), 1000);
   }

   /** The phone-home time as read is sent back unchanged. */
   @Test
   public void phoneHomeTimeIsSentBackAsRead() throws Exception {
      ApiClient admin = admin();
      String read = admin.request(String.class, "GET", "phone-home/time");
      // This is the default phone-home setting of a new node.
      assertEquals("{\"timeUnit\":\"DAYS\",\"period\":1}", read);
      // Json.parse turns the text into a JsonNode, so the PUT body is the same JSON that was read.
      admin.request(String.class, "PUT", "phone-home/time", Json.parse(read));
      assertEquals(read, admin.request(String.class, "GET", "phone-home/time"));
   }

   /**
    * The proxy test checks its request as adding a proxy does: no host or port answers 400.
    * The UI settings check theirs: a timeout below -1 or no English-only flag answers 400.
    */
   @Test
   public void proxyTestAndUiSettingsCheckTheirRequests() throws Exception {
      ApiClient admin = admin();
      // Each call breaks one rule. The proxy test has no host or port, the language call lacks the
      // flag, and -5 is below the allowed -1.
      for (Object[] call : new Object[][] {{"POST", "proxy/test", Map.of()}, {"PUT", "ui/language", Map.of()},
            {"PUT", "ui/browser-session", Map.of("timeout", -5)}}) {
         try {
            admin.request(String.class, (String) call[0], (String) call[1], call[2]);
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // succeeds fails the test.
            fail(call[1] + " took " + call[2]);
         } catch (ApiException e) {
            // The ApiException message carries the HTTP status code.
            assertTrue(e.getMessage(), e.getMessage().contains("400"));
         }
      }
   }

   /**
    * Each save of the VIDB settings stores the OAuth client it made, not the one it deleted, and a
    * VIDB user is then imported with the stored client.
    */
   @Test
   public void vidbSavesStoreTheClientTheyMade() throws Exception {
      ApiClient admin = admin();
      DistributedConfig cluster = new DistributedConfig();
      cluster.setDaemons(List.of(new DaemonInfo("127.0.0.1", 16520, "node-1", List.of(ServiceGroup.STANDALONE))));
      // The cluster and load balancer sections are added to a copy of the current sections, so
      // those already configured stay in place.
      List<IConfigSectionHandler> configs = new ArrayList<>(APIConfigManager.getInstance().getCurrentConfigurations());
      configs.addAll(List.of(new LoadBalancerConfig(), cluster));
      APIConfigManager.getInstance().configure(configs);
      try (VIDBServer vidb = new VIDBServer("tenant1", "administrator@vsphere.local", "Admin-123!", VIDBLoginTest.loopbackTls())) {
         // An eight-character random suffix makes the user name differ on every run.
         String user = "ann" + UUID.randomUUID().toString().substring(0, 8);
         vidb.addUser(user + "@corp.example", "Ann-123!", List.of("ops@corp.example"));
         Set<String> stored = new HashSet<>();
         // After each of the three identical saves, the stored client id is read back.
         for (int i = 0; i < 3; i++) {
            admin.request(String.class, "POST", "vidb", Map.of("enabled", true, "hostname", "127.0.0.1", "port", vidb.getPort(),
                  "tenant", "tenant1", "username", "administrator@vsphere.local", "password", "Admin-123!", "redirectUrl", "127.0.0.1"));
            stored.add(DirectoryManager.getInstance().getAuthConfig().getVIDBAuthConfig().getClientId());
         }
         // Three distinct ids show that each save stored a new client. A repeated id would leave
         // fewer than three.
         assertEquals(3, stored.size());
         DirectoryManager.setDirectoryProviderFactory(new AuthDirectoryProviderFactory());
         // request throws ApiException on an error status, so reaching the end of the block is the
         // check that the import worked.
         admin.request(JsonNode.class, "POST", "users", Map.of("username", user, "type", "VIDB", "domain", "corp.example"));
      }
   }

   /**
    * An admin's session on the routes of a node whose changelogs ran, holding the default alerts
    * and phone-home settings; the daemon (a stand-in) hands saved settings back to the API.
    */
   private ApiClient admin() throws Exception {
      RBACUserDAOCassandraTest.migrate();
      DirectoryManager.getInstance().configure(Collections.singletonList(new AuthenticationConfig()));
      ApiServerConfig config = new ApiServerConfig();
      // This one config both starts the server and builds the returned client, so both share these
      // generated keys.
      config.generateSessionEncryptionKey();
      config.generateSessionHmacKey();
      // Keeping the server in the field lets stopServer stop it after the test.
      server = VersionRouteTest.startApiServer(config);
      // The configuration is replaced with three sections: this server config and the default
      // alerts and phone-home settings.
      APIConfigManager.getInstance().configure(List.of(config, new AlertsConfig(), new PhoneHomeConfig()));
      DaemonCommands.Iface daemon = (DaemonCommands.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {DaemonCommands.Iface.class}, (proxy, method, args) -> {
               // Each daemon call takes its SetConfigRequest blob, reads only the alerts and
               // phone-home sections from it and applies them. A PUT saved through the daemon
               // therefore shows up in the next GET.
               APIConfigManager.getInstance().reconfigure(ConfigReader.getConfigSections(
                     new ConfigReader.ConfigSections(List.of(AlertsConfig.class, PhoneHomeConfig.class)),
                     new StringReader(((SetConfigRequest) args[0]).getConfigBlob())), false);
               return new SetConfigResult();
            });
      DaemonCommandsClientPools.getInstance().create("127.0.0.1", LogExportArchiveTest.serve(new DaemonCommands.Processor<>(daemon)), true);
      return new ApiClient(config, new Session(new RBACUserDAO().findLocalUser("admin"), 60),
            "http://127.0.0.1:" + server.httpPort().get());
   }

   /**
    * Agents report their status without a session, at the log forwarder's path: the answer carries
    * their config's hash, the status reads back with a session that may view agents, not without;
    * a bad IP and a new agent past the limit are refused.
    */
   @Test
   public void agentsReportTheirStatus() throws Exception {
      // Keys are generated so the capability-only client built below shares this config with the
      // server.
      ApiServerConfig config = new ApiServerConfig();
      config.generateSessionEncryptionKey();
      config.generateSessionHmacKey();
      Server server = VersionRouteTest.startApiServer(config);
      int port = (Integer) server.httpPort().get();
      try {
         String report = "{\"ip\":\"10.0.0.1\",\"os\":\"Linux\",\"config_hash\":\"\"}";
         // The agent PUT is sent without a session, and the answer must still carry a config_hash
         // field.
         assertTrue(body(DeploymentRouteTest.send(server, "PUT", "/api/v1/agent/status/agent-1", report))
               .contains("\"config_hash\""));
         assertEquals(401, status(port, "GET", "/api/v1/agent/status/agent-1"));
         // A session holding only view access on agents may read the status back.
         assertTrue(new ApiClient(config, Capability.fromPermission(Capability.AGENTS, Capability.Access.VIEW),
               "http://127.0.0.1:" + port).request(String.class, "GET", "agent/status/agent-1").contains("\"os\":\"Linux\""));
         // 999 is above 255, so the address is not a valid IPv4 address and the route answers 400.
         assertEquals(400, DeploymentRouteTest.send(server, "PUT", "/api/v1/agent/status/agent-2", "{\"ip\":\"10.0.0.999\"}")
               .getResponseCode());
         try {
            // The loop has no exit condition. Only the TooManyAgentsException thrown once the
            // manager is full ends it, and the catch then checks that a new agent gets 503.
            for (int i = 0; ; i++) {
               AgentManager.INSTANCE.setStatus("agent-" + i, Json.parse(report));
            }
         } catch (TooManyAgentsException e) {
            assertEquals(503, DeploymentRouteTest.send(server, "PUT", "/api/v1/agent/status/agent-new", report).getResponseCode());
         }
      } finally {
         // AgentManager.INSTANCE lives for the whole JVM, so the agents added here are cleared
         // before other tests run.
         AgentManager.INSTANCE.clearAll();
         server.stop();
      }
   }

   private static String body(URLConnection connection) throws Exception {
      try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
         // The \A delimiter makes the whole stream one token. An empty body would leave next()
         // with no token, and it would throw NoSuchElementException.
         return body.useDelimiter("\\A").next();
      }
   }

   /**
    * The request carries no session. getResponseCode returns error codes such as 401 or 404 rather
    * than throwing, so callers can compare them directly.
    */
   private static int status(int port, String method, String path) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", port, path).openConnection();
      connection.setRequestMethod(method);
      // Only POST gets a body, the one byte x.
      if ("POST".equals(method)) {
         connection.setDoOutput(true);
         connection.getOutputStream().write("x".getBytes("UTF-8"));
      }
      return connection.getResponseCode();
   }
}
