/*
 * GET api/v1|v2/version: the product version; without a session only if the API settings allow it.
 * The answer is written field by field, as ApiClient reads it.
 */
package controllers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.version.VersionProvider;

import play.mvc.Result;

public class VersionController extends ApiController {

   private static final ObjectMapper FIELDS = new ObjectMapper()
         .setSerializationInclusion(JsonInclude.Include.NON_NULL)
         .setVisibility(new ObjectMapper().getSerializationConfig().getDefaultVisibilityChecker()
               .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
               .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
               .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE));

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
