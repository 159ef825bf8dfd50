package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.ApiException;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import play.core.server.Server;

/**
 * The admin tool's internal session (no user, capabilities only) removes a licence through the
 * routes when it holds the licence edit capability, and is refused without it; likewise a role.
 * A session holding only DASHBOARD is refused on the integration and sign-in settings; the
 * built-in roles of a new node reach their areas' routes.
 */
public class CapabilitySessionRouteTest {

   @Test
   public void internalSessionNeedsTheRoutesCapability() throws Exception {
      ApiServerConfig config = new ApiServerConfig();
      config.generateSessionEncryptionKey();
      config.generateSessionHmacKey();
      LicenseCheck licenseCheck = mock(LicenseCheck.class);
      LicenseCheck.setInstance(licenseCheck);
      Server server = VersionRouteTest.startApiServer(config);
      String url = "http://127.0.0.1:" + server.httpPort().get();
      UUID id = UUID.randomUUID();
      try {
         try {
            new ApiClient(config, Capability.fromPermission("LICENSE", Capability.Access.VIEW), url)
                  .request(String.class, "DELETE", "licenses/" + id);
            fail("a session without the licence edit capability removed a licence");
         } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("403"));
         }
         verify(licenseCheck, never()).removeLicenseKey(id);

         new ApiClient(config, Capability.fromPermission("LICENSE", Capability.Access.EDIT), url)
               .request(String.class, "DELETE", "licenses/" + id);
         verify(licenseCheck).removeLicenseKey(id);

         // users and roles need the access control capability: viewing does not make a role
         try {
            new ApiClient(config, Capability.fromPermission("ACCESS_CONTROL", Capability.Access.VIEW), url)
                  .request(String.class, "POST", "roles", Collections.singletonMap("name", "r"));
            fail("a session that only views access control made a role");
         } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("403"));
         }
      } finally {
         server.stop();
         LicenseCheck.setInstance(null);
      }
   }

   /**
    * What a role with only DASHBOARD holds: refused on the sign-in and integration settings, reading
    * the cloud channels (and their key) included, where an admin's session gets past the check.
    */
   @Test
   public void dashboardSessionIsRefusedOnIntegrationSettings() throws Exception {
      ApiServerConfig config = new ApiServerConfig();
      config.generateSessionEncryptionKey();
      config.generateSessionHmacKey();
      Server server = VersionRouteTest.startApiServer(config);
      String url = "http://127.0.0.1:" + server.httpPort().get();
      ApiClient dashboard = new ApiClient(config, Capability.dashboard, url);
      ApiClient admin = new ApiClient(config, Capability.editAdmin, url);
      try {
         for (String route : new String[] {"POST vidm", "POST vidb", "POST vsphere", "POST vrops", "POST nsx",
               "POST cloud-channels", "GET cloud-channels"}) {
            String[] call = route.split(" ");
            assertEquals(route, "403", status(dashboard, call[0], call[1]));
            assertFalse(route, Arrays.asList("401", "403").contains(status(admin, call[0], call[1])));
         }
      } finally {
         server.stop();
      }
   }

   /**
    * Users in the built-in roles of a node the changelogs made: a User reads the shared dashboard
    * URLs and the alerts, a Dashboard User the shared dashboard URLs but not the alerts. The User,
    * made through the users route, and the default admin read the dashboard groups they were
    * given; the User finds no unknown dashboard to delete, and an unknown content pack has no
    * dashboards to read. The User, who holds no general configuration capability, is refused the
    * configuration export, upload and import and the SMTP, system alert and retention threshold
    * changes; the default admin gets past the check on them.
    */
   @Test
   public void builtInRolesReachTheirAreas() throws Exception {
      RBACUserDAOCassandraTest.migrate();
      DirectoryManager.getInstance().configure(Collections.singletonList(new AuthenticationConfig()));
      ApiServerConfig config = new ApiServerConfig();
      config.generateSessionEncryptionKey();
      config.generateSessionHmacKey();
      Server server = VersionRouteTest.startApiServer(config);
      String url = "http://127.0.0.1:" + server.httpPort().get();
      try {
         Map<String, ApiClient> clients = new HashMap<>();
         ApiClient admin = new ApiClient(config, Capability.editAdmin, url);
         for (RBACGroup role : new RBACGroupDAO().getAllGroups()) {
            String name = "user-" + UUID.randomUUID();
            Map<String, Object> body = new HashMap<>();
            body.put("username", name);
            body.put("password", "Secret-123!");
            body.put("email", name + "@example.com");
            body.put("roleIds", Collections.singletonList(role.getId()));
            String id = admin.request(JsonNode.class, "POST", "users", body).get("id").asText();
            clients.put(role.getInternalName(), new ApiClient(config, new Session(new RBACUserDAO().getUser(UUID.fromString(id)), 60), url));
         }
         ApiClient user = clients.get(RBACGroup.DEFAULT_ROLE_NAME_USER);
         ApiClient dashboardUser = clients.get(RBACGroup.DEFAULT_ROLE_NAME_DASHBOARD_USER);
         assertEquals("200", status(user, "GET", "shared-dashboards"));
         assertEquals("200", status(user, "GET", "alerts"));
         assertEquals("200", status(dashboardUser, "GET", "shared-dashboards"));
         assertEquals("403", status(dashboardUser, "GET", "alerts"));
         assertEquals("{\"dashboards\":[]}", user.request(String.class, "GET", "content/dashboards"));
         ApiClient defaultAdmin = new ApiClient(config, new Session(new RBACUserDAO().findLocalUser("admin"), 60), url);
         assertEquals("200", status(defaultAdmin, "GET", "content/dashboards"));
         assertEquals("404", status(user, "DELETE", "content/dashboards/" + UUID.randomUUID()));
         assertEquals("404", status(user, "GET", "content/contentpack/none/dashboards"));
         for (String route : new String[] {"GET config-data", "POST config-data/file", "POST config-data/import",
               "PUT notification/email", "PATCH system-alerts", "PATCH system-alerts/x",
               "PUT notification/retention-threshold"}) {
            String[] call = route.split(" ");
            assertEquals(route, "403", status(user, call[0], call[1]));
         }
         for (String route : new String[] {"GET config-data", "POST config-data/import",
               "PUT notification/retention-threshold"}) {
            String[] call = route.split(" ");
            assertFalse(route, Arrays.asList("401", "403").contains(status(defaultAdmin, call[0], call[1])));
         }
      } finally {
         server.stop();
      }
   }

   private static String status(ApiClient client, String method, String path) {
      try {
         client.request(String.class, method, path, "GET".equals(method) ? null : Collections.emptyMap());
         return "200";
      } catch (ApiException e) {
         return e.getMessage().replaceAll("^Request failed\\. (\\d+):.*", "$1");
      }
   }
}
