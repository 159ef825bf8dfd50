/*
 * Shared steps of the REST controllers: the caller's user from the "Authorization: Bearer <sessionId>"
 * header (the session ApiClient obtains from POST sessions, or makes itself with capabilities only),
 * JSON bodies, and provider errors as HTTP results.
 */
package controllers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.agents.TooManyAgentsException;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public abstract class ApiController extends Controller {

   private static final String BEARER_PREFIX = "Bearer ";

   /**
    * Reads and writes objects field by field, for the answers and requests that have no getters or
    * setters (the version, log export tasks).
    */
   protected static final ObjectMapper FIELDS = new ObjectMapper()
         .setSerializationInclusion(JsonInclude.Include.NON_NULL)
         .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
         .setVisibility(new ObjectMapper().getSerializationConfig().getDefaultVisibilityChecker()
               .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
               .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
               .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE));

   /**
    * Returns the user of a valid session, or throws UNAUTHORIZED.
    */
   protected static RBACUser user(Http.Request request) throws ApiProvidersException {
      try {
         RBACUser user = session(request).getUser();
         if (user != null) {
            return user;
         }
      } catch (ApiProvidersException e) {
         throw e;
      } catch (Exception e) {
         // a user that cannot be read is refused below
      }
      throw new ApiProvidersException(HttpResponseCode.UNAUTHORIZED, HttpResponseCode.UNAUTHORIZED.getErrorMessage());
   }

   /**
    * Returns the user of a valid session that holds one of the capabilities (null for the internal,
    * capability-only sessions that ApiClient makes), or throws UNAUTHORIZED / FORBIDDEN.
    */
   protected static RBACUser user(Http.Request request, Capability... capabilities) throws ApiProvidersException {
      Session session = session(request);
      try {
         for (Capability capability : capabilities) {
            if (session.hasCapability(capability)) {
               return session.getUser();
            }
         }
      } catch (Exception e) {
         // a capability that cannot be read is refused below
      }
      throw new ApiProvidersException(HttpResponseCode.FORBIDDEN, HttpResponseCode.FORBIDDEN.getErrorMessage());
   }

   private static Session session(Http.Request request) throws ApiProvidersException {
      String header = request.header(Http.HeaderNames.AUTHORIZATION).orElse("");
      if (header.startsWith(BEARER_PREFIX)) {
         try {
            Session session = Session.deserialize(header.substring(BEARER_PREFIX.length()).trim(),
                  APIConfigManager.getInstance().getApiConfig());
            if (session != null && session.isValid()) {
               return session;
            }
         } catch (Exception e) {
            // an unreadable session is refused below
         }
      }
      throw new ApiProvidersException(HttpResponseCode.UNAUTHORIZED, HttpResponseCode.UNAUTHORIZED.getErrorMessage());
   }

   /**
    * A query-string flag of the current request; absent reads as false.
    */
   protected static boolean flag(String name) {
      return Boolean.parseBoolean(request().getQueryString(name));
   }

   protected static <T> T body(Http.Request request, Class<T> type) throws ApiProvidersException {
      JsonNode json = request.body().asJson();
      if (json == null) {
         throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "The request body must be JSON.");
      }
      try {
         return Json.fromJson(json, type);
      } catch (RuntimeException e) {
         throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, e.getMessage());
      }
   }

   protected static Result error(Throwable t) {
      Throwable cause = t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
      if (cause instanceof BadRequestException) {
         cause = new ApiProvidersException(HttpResponseCode.BAD_REQUEST, cause.getMessage());
      }
      if (cause instanceof TooManyAgentsException) {
         cause = new ApiProvidersException(HttpResponseCode.SERVICE_UNAVAILABLE, cause.getMessage());
      }
      if (cause instanceof ApiProvidersException) {
         ApiProvidersException e = (ApiProvidersException) cause;
         return status(e.getHttpResponseCode().getStatusCode(), e.getErrorBody().toJson());
      }
      return internalServerError(Json.newObject().put("errorMessage", String.valueOf(cause.getMessage())));
   }

   protected static Result json(Object response) {
      return response == null ? ok() : ok(Json.toJson(response));
   }

   /**
    * Runs one provider call; its ApiProvidersException becomes the error result.
    */
   protected static Result call(ProviderCall call) {
      try {
         return call.run();
      } catch (Exception e) {
         return error(e);
      }
   }

   protected static CompletionStage<Result> async(AsyncProviderCall call) {
      try {
         return call.run().exceptionally(ApiController::error);
      } catch (Exception e) {
         return CompletableFuture.completedFuture(error(e));
      }
   }

   protected interface ProviderCall {
      Result run() throws Exception;
   }

   protected interface AsyncProviderCall {
      CompletionStage<Result> run() throws Exception;
   }
}
