package controllers;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.ApiException;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.rbac.Capability;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;

import play.core.server.Server;

/**
 * The admin tool's internal session (no user, capabilities only) removes a licence through the
 * routes when it holds the licence edit capability, and is refused without it; likewise a role.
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
}
