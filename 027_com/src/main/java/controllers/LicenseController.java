/*
 * Licences (api/v1/licenses): the cluster's licence and entitlement state, adding and removing keys,
 * each handed to LicensesProvider.
 */
package controllers;

import com.vmware.loginsight.api.providers.license.LicensesProvider;
import com.vmware.loginsight.commons.license.LicenseRequest;

import java.util.UUID;

import play.mvc.Result;

public class LicenseController extends ApiController {

   public Result state() {
      return call(() -> {
         user(request());
         return json(LicensesProvider.getInstance().getLicenseState());
      });
   }

   public Result systemState() {
      return call(() -> {
         user(request());
         return json(LicensesProvider.getInstance().getSystemLicenseState());
      });
   }

   public Result add() {
      return call(() -> json(LicensesProvider.getInstance().addLicense(body(request(), LicenseRequest.class),
            user(request()))));
   }

   public Result remove(String id) {
      return call(() -> {
         LicensesProvider.getInstance().removeLicense(UUID.fromString(id), user(request()));
         return ok();
      });
   }
}
