/*
 * Event ingestion (JSON and the agent format) and the simple and aggregated event queries.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.events.EventsIngestionProvider;
import com.vmware.loginsight.api.providers.events.simple_query.SimpleQueryProvider;
import com.vmware.loginsight.web.piql.SimplifiedQuery;

import java.util.concurrent.CompletionStage;

import play.mvc.Http;
import play.mvc.Result;

/**
 * Takes events in and answers event queries, with each action wrapping its work in async and
 * returning a CompletionStage. The ingest actions first pass the JSON body through ingestBody,
 * which rejects a missing or empty body, and then hand it to EventsIngestionProvider. The query
 * actions go through the shared QUERIES provider, whose ok is routed to json. Each action reads
 * the request once and uses only that local inside its lambda.
 */
public class EventsController extends ApiController {

   /**
    * One anonymous provider instance, held statically and shared by all requests; overriding ok
    * makes the responses it builds through ok render with json.
    */
   private static final SimpleQueryProvider QUERIES = new SimpleQueryProvider() {
      @Override
      public Result ok(Object response) {
         return json(response);
      }
   };

   private static JsonNode ingestBody(Http.Request request) throws ApiProvidersException {
      JsonNode json = request.body().asJson();
      // asJson is null when the body is missing or is not JSON, and Jackson's size is 0 for an
      // empty array or object and for any scalar. So [] or 42 gets BAD_REQUEST, while an array
      // holding one event passes.
      if (json == null || json.size() == 0) {
         throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "The request body must hold events.");
      }
      return json;
   }

   /** POST api/v2/events/ingest: a JSON array of events. */
   public CompletionStage<Result> ingestJson() {
      Http.Request request = request();
      // No user check runs for JSON ingestion. Note that host comes before remote address here,
      // the reverse of the order in ingestAgent's call.
      return async(() -> EventsIngestionProvider.getInstance().ingest(ingestBody(request), request.host(),
            request.remoteAddress()));
   }

   /** POST api/v1/messages/ingest/:agentId (legacy "messages") and api/v1/events/ingest/:agentId. */
   public CompletionStage<Result> ingestAgent(String agentId, boolean legacy) {
      Http.Request request = request();
      return async(() -> {
         boolean authorized;
         try {
            // A failed user check does not stop agent ingestion: the ApiProvidersException is
            // caught and the events still go in with authorized set to false. A BAD_REQUEST from
            // ingestBody is outside this try block and is not caught.
            user(request);
            authorized = true;
         } catch (ApiProvidersException e) {
            authorized = false;
         }
         return EventsIngestionProvider.getInstance().ingest(ingestBody(request), agentId, request.remoteAddress(),
               request.host(), legacy, authorized);
      });
   }

   /** GET api/v1|v2/events/<constraints> and api/v1|v2/aggregated-events/<constraints>. */
   public CompletionStage<Result> query(SimpleQueryProvider.Noun noun) {
      Http.Request request = request();
      return async(() -> QUERIES.dispatch(noun, user(request), request));
   }

   /** POST api/v2/events: the query as a JSON body. */
   public CompletionStage<Result> queryPost() {
      Http.Request request = request();
      // user is the earlier argument, so the caller is checked before the body is bound as a
      // SimplifiedQuery.
      return async(() -> QUERIES.queryEventsPost(user(request), body(request, SimplifiedQuery.class), request));
   }
}
