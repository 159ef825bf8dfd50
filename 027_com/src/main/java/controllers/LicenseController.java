/*
 * Licences (api/v1/licenses): the cluster's licence and entitlement state, adding and removing keys,
 * each handed to LicensesProvider; the session (a user's, or the admin tool's capability-only one)
 * must hold the licence capability.
 */
package controllers;

import com.vmware.loginsight.api.providers.license.LicensesProvider;
import com.vmware.loginsight.commons.license.LicenseRequest;
import com.vmware.loginsight.rbac.Capability;

import java.util.UUID;

import play.mvc.Result;

public class LicenseController extends ApiController {

   private static final Capability VIEW = Capability.fromPermission("LICENSE", Capability.Access.VIEW);
   private static final Capability EDIT = Capability.fromPermission("LICENSE", Capability.Access.EDIT);

   public Result state() {
      return call(() -> {
         user(request(), VIEW);
         return json(LicensesProvider.getInstance().getLicenseState());
      });
   }

   /**
    * The system licence state itself, as the admin tool's "license show" reads it.
    */
   public Result systemLicenseState() {
      return call(() -> {
         user(request(), VIEW);
         return json(LicensesProvider.getInstance().getSystemLicenseState().getSystemLicenseState());
      });
   }

   public Result systemState() {
      return call(() -> {
         user(request(), VIEW);
         return json(LicensesProvider.getInstance().getSystemLicenseState());
      });
   }

   public Result add() {
      return call(() -> json(LicensesProvider.getInstance().addLicense(body(request(), LicenseRequest.class),
            user(request(), EDIT))));
   }

   public Result remove(String id) {
      return call(() -> {
         LicensesProvider.getInstance().removeLicense(UUID.fromString(id), user(request(), EDIT));
         return ok();
      });
   }
}
