package controllers;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.google.inject.AbstractModule;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.ApiException;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.rbac.Capability;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;

import play.Mode;
import play.api.Application;
import play.core.server.NettyServerProvider;
import play.core.server.Server;
import play.core.server.ServerConfig;
import play.inject.guice.GuiceApplicationBuilder;
import scala.Option;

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
      APIConfigManager configs = new APIConfigManager();
      configs.configure(Collections.singletonList(config));
      APIConfigManager.setInstance(configs);
      LicenseCheck licenseCheck = mock(LicenseCheck.class);
      LicenseCheck.setInstance(licenseCheck);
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
