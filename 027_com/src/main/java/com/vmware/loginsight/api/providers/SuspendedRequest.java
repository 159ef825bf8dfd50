/*
 * Lets code that finishes its work later answer a Play HTTP request by completing the
 * CompletableFuture that holds the Result. Each method builds exactly one Result and completes the
 * future with it. CompletableFuture.complete only takes effect once, so the first call decides the
 * response and any later call is ignored.
 */
package com.vmware.loginsight.api.providers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.concurrent.CompletableFuture;

import play.mvc.Result;
import play.mvc.Results;

public class SuspendedRequest {
   protected final CompletableFuture<Result> resultFuture;

   public SuspendedRequest(CompletableFuture<Result> resultFuture)   {
      this.resultFuture = resultFuture ;
   }

   public void success(ObjectNode responseData) {
      Result result = Results.ok(responseData);
      resultFuture.complete(result);
   }

   public void status(int httpResponseCode) {
      Result result = Results.status(httpResponseCode);
      resultFuture.complete(result);
   }

   /**
    * errorDescription must be a JsonNode or a String, because any other type fails the cast. A
    * null is not a JsonNode, so it takes the String path and produces {"errorMessage":null}.
    */
   public void status(ApiProvidersException.HttpResponseCode errCode, Object errorDescription) {
      Result result = null;

      boolean isJSON = errorDescription instanceof JsonNode;
      JsonNode jsonMessage = isJSON ? (JsonNode)errorDescription : getErrorMessageAsJson((String)errorDescription);

      // Codes map to statuses as follows: BAD_REQUEST gives 400, UNAUTHORIZED 401, NOT_FOUND 404,
      // GONE 410 and GATEWAY_TIMEOUT 504. Every other code falls to 500.
      switch (errCode)
      {
      case BAD_REQUEST:
         result = Results.badRequest(jsonMessage);
         break;
      case UNAUTHORIZED:
         result = Results.unauthorized(jsonMessage);
         break;
      case NOT_FOUND:
         result = Results.notFound(jsonMessage);
         break;
      case GONE:
         result = Results.status(410, jsonMessage);
         break;
      case GATEWAY_TIMEOUT:
         result = Results.status(504, jsonMessage);
         break;
      default:
         result = Results.internalServerError(jsonMessage);
         break;
      }
      resultFuture.complete(result);
   }

   public void unavailable(int retryAfterSeconds)   {
      // Answers 503 with no body and a Retry-After header in seconds; for example, 30 sends
      // "Retry-After: 30".
      Result res = Results.status(503).withHeader("Retry-After", String.valueOf(retryAfterSeconds));
      resultFuture.complete(res)  ;
   }

   /**
    * Wraps a plain error message into a JSON object
    * @param message Error message text
    * @return JSON object with the message under "errorMessage"
    */
   private JsonNode getErrorMessageAsJson(String message) {
      ObjectNode node = new ObjectMapper().createObjectNode();
      node.put("errorMessage", message);
      return node;
   }
}
