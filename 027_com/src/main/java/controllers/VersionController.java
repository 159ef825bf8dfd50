/*
 * GET api/v1|v2/version: the product version; without a session only if the API settings allow it.
 * GET api/v1/upgrades(/local): the version of each node and whether they agree (of this node), for
 * sessions that view the cluster or the licence. The answers are written field by field, as
 * ApiClient reads them.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.version.VersionProvider;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.upgrade.UpgradeService;

import play.mvc.Result;

public class VersionController extends ApiController {

   private static final Capability VIEW_CLUSTER = Capability.fromPermission(Capability.CLUSTER,
         Capability.Access.VIEW);
   private static final Capability VIEW_LICENSE = Capability.fromPermission(Capability.LICENSE,
         Capability.Access.VIEW);

   public Result version() {
      return call(() -> {
         boolean signedIn;
         try {
            user(request());
            signedIn = true;
         } catch (ApiProvidersException e) {
            signedIn = false;
         }
         return ok(FIELDS.<JsonNode>valueToTree(signedIn ? VersionProvider.getInstance().getVersion()
               : VersionProvider.getInstance().getVersionUnauthenticated()));
      });
   }

   public Result clusterVersion() {
      return call(() -> {
         user(request(), VIEW_CLUSTER, VIEW_LICENSE);
         return ok(FIELDS.<JsonNode>valueToTree(UpgradeService.getInstance().getVersion()));
      });
   }

   public Result localVersion() {
      return call(() -> {
         user(request(), VIEW_CLUSTER, VIEW_LICENSE);
         return ok(FIELDS.<JsonNode>valueToTree(UpgradeService.getInstance().getLocalVersion()));
      });
   }
}
