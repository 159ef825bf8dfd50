/*
 * Interactive queries: run (POST api/v1/queries), more results (POST api/v1/queries/more) and
 * cancel (DELETE api/v1/queries/:token). Results are written with the web search formatter.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.api.providers.query.QueriesProvider;
import com.vmware.loginsight.api.providers.query.QueryApiRequest.MoreResultsRequest;
import com.vmware.loginsight.api.providers.query.QueryApiRequest.SearchRequest;
import com.vmware.loginsight.web.search.LogSearchResultsFormatter;

import java.util.concurrent.CompletionStage;

import play.mvc.Http;
import play.mvc.Result;

public class QueriesController extends ApiController {

   /**
    * Grouped results go through groupedResultsToJsonObject; otherwise messages are formatted with
    * the PIQL string and the given offset. Any formatter exception becomes error(e) instead of
    * failing the completion stage.
    */
   private static Result results(SearchResults results, int offset) {
      try {
         JsonNode json = results.isSetGroupResults() ?
               LogSearchResultsFormatter.groupedResultsToJsonObject(results) :
               LogSearchResultsFormatter.messagesToJsonObject(results, results.getPiql(), offset, true, null);
         return ok(json);
      } catch (Exception e) {
         return error(e);
      }
   }

   public CompletionStage<Result> query() {
      // request() is read once here, outside the async lambda, and the lambda uses that captured
      // object for both body and user.
      Http.Request request = request();
      return async(() -> {
         SearchRequest search = body(request, SearchRequest.class);
         return QueriesProvider.getInstance().query(user(request), search)
               .thenApply(results -> results(results, search.getOffset()));
      });
   }

   public CompletionStage<Result> moreResults() {
      Http.Request request = request();
      return async(() -> {
         user(request);
         // Only a session is resolved, with no capability, before the more results request is
         // parsed.
         return QueriesProvider.getInstance().getMoreResults(body(request, MoreResultsRequest.class))
               .thenApply(results -> results(results, 0));
      });
   }

   public Result cancel(String token) {
      return call(() -> {
         user(request());
         QueriesProvider.getInstance().cancelQuery(token);
         return ok();
      });
   }
}
