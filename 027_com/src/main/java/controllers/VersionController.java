/*
 * GET api/v1|v2/version: the product version; without a session only if the API settings allow it.
 * The answer is written field by field, as ApiClient reads it.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.version.VersionProvider;

import play.mvc.Result;

public class VersionController extends ApiController {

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
}
