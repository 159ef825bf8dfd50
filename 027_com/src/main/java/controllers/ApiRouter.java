/*
 * The REST API's routes: each hands the request to its controller, which calls the provider.
 * Bound as Play's router by APIServiceController.
 */
package controllers;

import com.vmware.loginsight.api.providers.events.simple_query.SimpleQueryProvider.Noun;

import javax.inject.Inject;
import javax.inject.Provider;

import play.api.routing.Router;
import play.routing.RoutingDsl;

public class ApiRouter implements Provider<Router> {

   private final RoutingDsl dsl;

   @Inject
   public ApiRouter(RoutingDsl dsl) {
      this.dsl = dsl;
   }

   @Override
   public Router get() {
      VersionController version = new VersionController();
      EventsController events = new EventsController();
      QueriesController queries = new QueriesController();
      AlertsController alerts = new AlertsController();
      return dsl
            // answered by the server itself: APIServiceController's start check, ApiClient's clock sync
            .GET("/api/v1/internal/ping").routeTo(() -> play.mvc.Results.ok())
            .GET("/api/v1/version").routeTo(version::version)
            .GET("/api/v2/version").routeTo(version::version)

            .POST("/api/v2/events/ingest").routeAsync(events::ingestJson)
            .POST("/api/v1/messages/ingest/:agentId").routeAsync((String agentId) -> events.ingestAgent(agentId, true))
            .POST("/api/v1/events/ingest/:agentId").routeAsync((String agentId) -> events.ingestAgent(agentId, false))
            .GET("/api/v1/events").routeAsync(() -> events.query(Noun.EVENTS))
            .GET("/api/v1/events/*constraints").routeAsync((String constraints) -> events.query(Noun.EVENTS))
            .GET("/api/v1/aggregated-events").routeAsync(() -> events.query(Noun.AGGREGATED_EVENTS))
            .GET("/api/v1/aggregated-events/*constraints").routeAsync((String constraints) -> events.query(Noun.AGGREGATED_EVENTS))
            .POST("/api/v1/events").routeAsync(events::queryPost)

            .POST("/api/v1/queries").routeAsync(queries::query)
            .POST("/api/v1/queries/more").routeAsync(queries::moreResults)
            .DELETE("/api/v1/queries/:token").routeTo(queries::cancel)

            .GET("/api/v1/alerts").routeTo(alerts::list)
            .POST("/api/v1/alerts").routeTo(alerts::create)
            .GET("/api/v1/alerts/:id").routeTo(alerts::get)
            .DELETE("/api/v1/alerts/:id").routeTo(alerts::delete)
            .GET("/api/v1/alerts/:id/history").routeTo(alerts::history)
            .GET("/api/v1/alerts/:id/history/:timestamp").routeTo(alerts::historyRecord)
            .PATCH("/api/v1/alerts/:id/history/:timestamp").routeTo(alerts::updateHistoryRecord)
            .DELETE("/api/v1/alerts/:id/history/:timestamp").routeTo(alerts::deleteHistoryRecord)
            .GET("/api/v1/alerts/:id/webhooks").routeTo(alerts::webhooks)
            .POST("/api/v1/alerts/:id/webhooks/:webhookId").routeTo(alerts::addWebhook)

            .GET("/api/v2/alerts").routeTo(alerts::listV2)
            .POST("/api/v2/alerts").routeTo(alerts::createV2)
            .PATCH("/api/v2/alerts").routeTo(alerts::subscribeV2)
            .POST("/api/v2/alerts/test").routeTo(alerts::testV2)
            .GET("/api/v2/alerts/:id").routeTo(alerts::getV2)
            .PATCH("/api/v2/alerts/:id").routeTo(alerts::updateV2)
            .DELETE("/api/v2/alerts/:id").routeTo(alerts::deleteV2)
            .GET("/api/v2/alerts/:id/history").routeTo(alerts::historyV2)
            .GET("/api/v2/alerts/:id/history/:timestamp").routeTo(alerts::historyRecordV2)
            .PATCH("/api/v2/alerts/:id/history/:timestamp").routeTo(alerts::updateHistoryRecordV2)
            .DELETE("/api/v2/alerts/:id/history/:timestamp").routeTo(alerts::deleteHistoryRecordV2)
            .build().asScala();
   }
}
