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
      SessionsController sessions = new SessionsController();
      EventsController events = new EventsController();
      QueriesController queries = new QueriesController();
      AlertsController alerts = new AlertsController();
      AdminController admin = new AdminController();
      LicenseController licenses = new LicenseController();
      ClusterController cluster = new ClusterController();
      CertificateController certificates = new CertificateController();
      AuthConfigController auth = new AuthConfigController();
      RbacController rbac = new RbacController();
      return dsl
            // answered by the server itself: APIServiceController's start check, ApiClient's clock sync
            .GET("/api/v1/internal/ping").routeTo(() -> play.mvc.Results.ok())
            .GET("/api/v1/version").routeTo(version::version)
            .GET("/api/v2/version").routeTo(version::version)
            .POST("/api/v1/sessions").routeTo(sessions::login)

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

            .GET("/api/v1/fips").routeTo(admin::fips)
            .PUT("/api/v1/fips").routeTo(admin::changeFips)
            .GET("/api/v1/limits").routeTo(admin::limits)
            .GET("/api/v1/limits/:name").routeTo(admin::limit)
            .PATCH("/api/v1/limits/:name").routeTo(admin::editLimit)
            .GET("/api/v1/watermark").routeTo(admin::watermark)
            .POST("/api/v1/watermark").routeTo(admin::setWatermark)
            .PATCH("/api/v1/watermark").routeTo(admin::updateWatermark)
            .DELETE("/api/v1/watermark").routeTo(admin::deleteWatermark)
            .GET("/api/v1/proxy").routeTo(admin::proxies)
            .POST("/api/v1/proxy").routeTo(admin::addProxy)
            .POST("/api/v1/proxy/test").routeTo(admin::testProxy)
            .GET("/api/v1/proxy/:id").routeTo(admin::proxy)
            .PATCH("/api/v1/proxy/:id").routeTo(admin::editProxy)
            .DELETE("/api/v1/proxy/:id").routeTo(admin::deleteProxy)

            // issue 10: licences, cluster, deployment, certificates, time, authentication, RBAC
            .GET("/api/v1/licenses").routeTo(licenses::state)
            .POST("/api/v1/licenses").routeTo(licenses::add)
            .GET("/api/v1/licenses/system").routeTo(licenses::systemState)
            .DELETE("/api/v1/licenses/:id").routeTo(licenses::remove)

            .GET("/api/v1/cluster/nodes").routeTo(cluster::nodes)
            .GET("/api/v1/cluster/nodes/:token").routeTo(cluster::node)
            .POST("/api/v1/cluster/nodes/:token").routeTo(cluster::nodeAction)
            .DELETE("/api/v1/cluster/nodes/:token").routeTo(cluster::removeNode)
            .PUT("/api/v1/cluster/nodes/:token/maintenance").routeTo(cluster::startMaintenance)
            .DELETE("/api/v1/cluster/nodes/:token/maintenance").routeTo(cluster::stopMaintenance)
            .GET("/api/v1/cluster/vips").routeTo(cluster::vips)
            .POST("/api/v1/cluster/vips").routeTo(cluster::addVip)
            .GET("/api/v1/cluster/vips/:id").routeTo(cluster::vip)
            .PATCH("/api/v1/cluster/vips/:id").routeTo(cluster::editVip)
            .DELETE("/api/v1/cluster/vips/:id").routeTo(cluster::deleteVip)
            .POST("/api/v1/deployment/new").routeTo(cluster::standalone)
            .POST("/api/v1/deployment/join").routeTo(cluster::join)
            .POST("/api/v1/deployment/approve").routeTo(cluster::approve)
            .POST("/api/v1/deployment/waitUntilStarted").routeTo(cluster::waitUntilStarted)
            .POST("/api/v1/deployment/token").routeTo(cluster::token)

            .GET("/api/v1/certificate").routeTo(certificates::chain)
            .POST("/api/v1/certificate").routeTo(certificates::add)
            .POST("/api/v1/certificate/accept").routeTo(certificates::accept)
            .GET("/api/v1/certificate/trusted").routeTo(certificates::trusted)
            .POST("/api/v1/certificate/trusted").routeTo(certificates::trust)
            .GET("/api/v1/certificate/trusted/:thumbprint").routeTo(certificates::trustedOne)
            .DELETE("/api/v1/certificate/trusted/:thumbprint").routeTo(certificates::untrust)
            .GET("/api/v1/time").routeTo(certificates::time)
            .GET("/api/v1/time/config").routeTo(certificates::ntpConfig)
            .POST("/api/v1/time/config").routeTo(certificates::setNtpConfig)
            .POST("/api/v1/time/test").routeTo(certificates::testNtp)

            .GET("/api/v1/ad").routeTo(auth::ad)
            .POST("/api/v1/ad").routeTo(auth::saveAd)
            .POST("/api/v1/ad/test").routeTo(auth::testAd)
            .GET("/api/v1/vidm").routeTo(auth::vidm)
            .POST("/api/v1/vidm").routeTo(auth::saveVidm)
            .GET("/api/v1/vidm/state").routeTo(auth::vidmState)
            .POST("/api/v1/vidm/test").routeTo(auth::testVidm)
            .GET("/api/v1/vidb").routeTo(auth::vidb)
            .POST("/api/v1/vidb").routeTo(auth::saveVidb)
            .POST("/api/v1/vidb/test").routeTo(auth::testVidb)

            .GET("/api/v1/users").routeTo(rbac::listUsers)
            .POST("/api/v1/users").routeTo(rbac::createUser)
            .GET("/api/v1/users/:id").routeTo(rbac::oneUser)
            .PATCH("/api/v1/users/:id").routeTo(rbac::updateUser)
            .DELETE("/api/v1/users/:id").routeTo(rbac::deleteUser)
            .PUT("/api/v1/users/:id/password").routeTo(rbac::updatePassword)
            .GET("/api/v1/users/:id/capabilities").routeTo(rbac::userCapabilities)
            .PUT("/api/v1/users/:id/capabilities").routeTo(rbac::setUserCapabilities)
            .PATCH("/api/v1/users/:id/capabilities").routeTo(rbac::updateUserCapabilities)
            .GET("/api/v1/users/:id/capabilities/:capability").routeTo(rbac::checkUserCapability)
            .GET("/api/v1/users/:id/roles").routeTo(rbac::userRoles)
            .PUT("/api/v1/users/:id/roles").routeTo(rbac::setUserRoles)
            .PATCH("/api/v1/users/:id/roles").routeTo(rbac::updateUserRoles)
            .GET("/api/v1/users/:id/datasets").routeTo(rbac::userDataSets)
            .PUT("/api/v1/users/:id/datasets").routeTo(rbac::setUserDataSets)
            .PATCH("/api/v1/users/:id/datasets").routeTo(rbac::updateUserDataSets)
            .GET("/api/v1/roles").routeTo(rbac::listRoles)
            .POST("/api/v1/roles").routeTo(rbac::createRole)
            .GET("/api/v1/roles/:id").routeTo(rbac::oneRole)
            .PATCH("/api/v1/roles/:id").routeTo(rbac::updateRole)
            .DELETE("/api/v1/roles/:id").routeTo(rbac::deleteRole)
            .GET("/api/v1/roles/:id/users").routeTo(rbac::roleUsers)
            .PATCH("/api/v1/roles/:id/users").routeTo(rbac::updateRoleUsers)
            .GET("/api/v1/roles/:id/capabilities").routeTo(rbac::roleCapabilities)
            .PUT("/api/v1/roles/:id/capabilities").routeTo(rbac::setRoleCapabilities)
            .PATCH("/api/v1/roles/:id/capabilities").routeTo(rbac::updateRoleCapabilities)
            .GET("/api/v1/roles/:id/datasets").routeTo(rbac::roleDataSets)
            .PUT("/api/v1/roles/:id/datasets").routeTo(rbac::setRoleDataSets)
            .PATCH("/api/v1/roles/:id/datasets").routeTo(rbac::updateRoleDataSets)
            .GET("/api/v1/datasets").routeTo(rbac::dataSets)
            .POST("/api/v1/datasets").routeTo(rbac::createDataSet)
            .GET("/api/v1/datasets/:id").routeTo(rbac::dataSet)
            .PATCH("/api/v1/datasets/:id").routeTo(rbac::updateDataSet)
            .DELETE("/api/v1/datasets/:id").routeTo(rbac::deleteDataSet)
            .GET("/api/v1/usergroups").routeTo(rbac::userGroups)
            .POST("/api/v1/usergroups").routeTo(rbac::addUserGroup)
            .PATCH("/api/v1/usergroups").routeTo(rbac::updateUserGroup)
            .GET("/api/v1/usergroups/:type").routeTo(rbac::userGroupsOf)
            .GET("/api/v1/usergroups/:type/:domain/:name").routeTo(rbac::userGroup)
            .DELETE("/api/v1/usergroups/:type/:domain/:name").routeTo(rbac::deleteUserGroup)
            .build().asScala();
   }
}
