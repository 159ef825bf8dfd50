/*
 * Authentication sources: Active Directory (api/v1/ad), vIDM (api/v1/vidm) and VIDB (api/v1/vidb)
 * settings and their connection tests, each handed to ADProvider, VIDMProvider or VIDBProvider.
 */
package controllers;

import com.vmware.loginsight.api.providers.ad.ADConfigRequest;
import com.vmware.loginsight.api.providers.ad.ADProvider;
import com.vmware.loginsight.api.providers.vidb.VIDBProvider;
import com.vmware.loginsight.api.providers.vidb.request.VIDBConfigRequest;
import com.vmware.loginsight.api.providers.vidb.request.VIDBRequest;
import com.vmware.loginsight.api.providers.vidm.VIDMConfigRequest;
import com.vmware.loginsight.api.providers.vidm.VIDMProvider;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.Result;

/**
 * VIEW_AUTH guards reads, and EDIT_AUTH guards saves and connection tests. In every save and test,
 * the body is parsed before the capability check.
 */
public class AuthConfigController extends ApiController {

   private static final Capability VIEW_AUTH = Capability.fromPermission(Capability.AUTHENTICATION_CONFIG,
         Capability.Access.VIEW);
   private static final Capability EDIT_AUTH = Capability.fromPermission(Capability.AUTHENTICATION_CONFIG,
         Capability.Access.EDIT);

   public Result ad() {
      return call(() -> {
         // The user check runs only for its exception, and the configuration is fetched without
         // the user.
         user(request(), VIEW_AUTH);
         return json(ADProvider.getInstance().getADAuthenticationConfig());
      });
   }

   public Result saveAd() {
      return call(() -> {
         ADProvider.getInstance().saveADAuthenticationConfig(body(request(), ADConfigRequest.class),
               user(request(), EDIT_AUTH));
         return ok();
      });
   }

   public Result testAd() {
      return call(() -> {
         // Testing needs EDIT_AUTH, not just view access, and answers a bare 200 when the provider
         // returns without throwing.
         ADProvider.getInstance().testADAuthenticationConfig(body(request(), ADConfigRequest.class), user(request(), EDIT_AUTH));
         return ok();
      });
   }

   public Result vidm() {
      return call(() -> {
         user(request(), VIEW_AUTH);
         return json(VIDMProvider.getInstance().getVIDMConfig());
      });
   }

   public Result vidmState() {
      return call(() -> {
         user(request(), VIEW_AUTH);
         // The state is readable under the same VIEW_AUTH capability as the configuration.
         return json(VIDMProvider.getInstance().getState());
      });
   }

   public Result saveVidm() {
      return call(() -> {
         VIDMProvider.getInstance().configure(body(request(), VIDMConfigRequest.class), user(request(), EDIT_AUTH));
         return ok();
      });
   }

   public Result testVidm() {
      return call(() -> {
         VIDMProvider.getInstance().testConnection(body(request(), VIDMConfigRequest.class), user(request(), EDIT_AUTH));
         return ok();
      });
   }

   public Result vidb() {
      return call(() -> {
         user(request(), VIEW_AUTH);
         return json(VIDBProvider.getInstance().getVIDBConfig());
      });
   }

   public Result saveVidb() {
      // Unlike saveAd and saveVidm, the VIDB save returns the provider's answer as JSON.
      return call(() -> json(VIDBProvider.getInstance().configure(body(request(), VIDBConfigRequest.class),
            user(request(), EDIT_AUTH))));
   }

   /**
    * Answers with the HTTP status VIDB gave.
    */
   public Result testVidb() {
      // The test body is a VIDBRequest, not the VIDBConfigRequest used by saveVidb.
      return call(() -> json(VIDBProvider.getInstance().testConnection(body(request(), VIDBRequest.class),
            user(request(), EDIT_AUTH))));
   }
}
