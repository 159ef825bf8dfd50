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
      NotificationsController notifications = new NotificationsController();
      LogManagementController logs = new LogManagementController();
      ContentSupportController content = new ContentSupportController();
      IntegrationsController integrations = new IntegrationsController();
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

            // issue 10: notifications, log management, content, support, integrations
            .GET("/api/v1/notification/email").routeTo(notifications::emailConfig)
            .PUT("/api/v1/notification/email").routeTo(notifications::setEmailConfig)
            .GET("/api/v1/notification/webhook").routeTo(notifications::webhooks)
            .POST("/api/v1/notification/webhook").routeTo(notifications::addWebhook)
            .POST("/api/v1/notification/webhook/test").routeTo(notifications::testWebhook)
            .GET("/api/v1/notification/webhook/config").routeTo(notifications::webhookConfig)
            .PUT("/api/v1/notification/webhook/config").routeTo(notifications::setWebhookConfig)
            .GET("/api/v1/notification/webhook/:id").routeTo(notifications::webhook)
            .PATCH("/api/v1/notification/webhook/:id").routeTo(notifications::editWebhook)
            .DELETE("/api/v1/notification/webhook/:id").routeTo(notifications::deleteWebhook)
            .GET("/api/v1/notification/webhook/:id/alerts").routeTo(notifications::webhookAlerts)
            .GET("/api/v1/notification/retention-threshold").routeTo(notifications::retention)
            .PUT("/api/v1/notification/retention-threshold").routeTo(notifications::setRetention)
            .GET("/api/v1/system-alerts").routeTo(notifications::systemAlerts)
            .PATCH("/api/v1/system-alerts").routeTo(notifications::batchSystemAlerts)
            .GET("/api/v1/system-alerts/:id").routeTo(notifications::systemAlert)
            .PATCH("/api/v1/system-alerts/:id").routeTo(notifications::editSystemAlert)
            .GET("/api/v2/scheduled-reports").routeTo(notifications::scheduledReports)
            .POST("/api/v2/scheduled-reports").routeTo(notifications::addScheduledReport)
            .PATCH("/api/v2/scheduled-reports").routeTo(notifications::subscribeScheduledReports)
            .POST("/api/v2/scheduled-reports/test").routeTo(notifications::testScheduledReport)
            .GET("/api/v2/scheduled-reports/:id").routeTo(notifications::scheduledReport)
            .PATCH("/api/v2/scheduled-reports/:id").routeTo(notifications::editScheduledReport)
            .DELETE("/api/v2/scheduled-reports/:id").routeTo(notifications::deleteScheduledReport)
            .POST("/api/v2/usage-reports").routeTo(notifications::usageReports)

            .GET("/api/v1/log-filters").routeTo(logs::filters)
            .POST("/api/v1/log-filters").routeTo(logs::addFilter)
            .POST("/api/v1/log-filters/batch").routeTo(logs::addFilters)
            .GET("/api/v1/log-filters/:id").routeTo(logs::filter)
            .PATCH("/api/v1/log-filters/:id").routeTo(logs::editFilter)
            .DELETE("/api/v1/log-filters/:id").routeTo(logs::deleteFilter)
            .GET("/api/v1/log-masks").routeTo(logs::masks)
            .POST("/api/v1/log-masks").routeTo(logs::addMask)
            .POST("/api/v1/log-masks/batch").routeTo(logs::addMasks)
            .GET("/api/v1/log-masks/:id").routeTo(logs::mask)
            .PATCH("/api/v1/log-masks/:id").routeTo(logs::editMask)
            .DELETE("/api/v1/log-masks/:id").routeTo(logs::deleteMask)
            .GET("/api/v1/partitions").routeTo(logs::partitions)
            .POST("/api/v1/partitions").routeTo(logs::addPartition)
            .PATCH("/api/v1/partitions").routeTo(logs::editPartition)
            .POST("/api/v1/partitions/archive-test").routeTo(logs::testArchive)
            .GET("/api/v1/partitions/:id").routeTo(logs::partition)
            .GET("/api/v1/partitions/:id/status").routeTo(logs::partitionStatus)
            .DELETE("/api/v1/partitions/:id").routeTo(logs::deletePartition)
            .GET("/api/v1/log-export").routeTo(logs::exportTasks)
            .POST("/api/v1/log-export").routeTo(logs::addExportTask)
            .GET("/api/v1/log-export/:id").routeTo(logs::exportTask)
            .PATCH("/api/v1/log-export/:id").routeTo(logs::editExportTask)
            .DELETE("/api/v1/log-export/:id").routeTo(logs::cancelExportTask)

            .GET("/api/v1/agent").routeTo(content::agents)
            .POST("/api/v1/agent/search").routeTo(content::searchAgents)
            .GET("/api/v1/agent/groups").routeTo(content::agentGroups)
            .POST("/api/v1/agent/groups").routeTo(content::addAgentGroup)
            .PUT("/api/v1/agent/groups").routeTo(content::upsertAgentGroup)
            .DELETE("/api/v1/agent/groups/:name").routeTo(content::deleteAgentGroup)
            .GET("/api/v1/agent/autoupdate").routeTo(content::autoUpdate)
            .PUT("/api/v1/agent/autoupdate").routeTo(content::setAutoUpdate)
            .POST("/api/v1/content/contentpack").routeTo(content::importContentPack)
            .GET("/api/v1/content/contentpack/list").routeTo(content::contentPacks)
            .GET("/api/v1/content/contentpack/dashboards").routeTo(content::contentPackDashboards)
            .GET("/api/v1/content/contentpack/:namespace").routeTo(content::contentPack)
            .DELETE("/api/v1/content/contentpack/:namespace").routeTo(content::deleteContentPack)
            .GET("/api/v1/content/contentpack/:namespace/dashboards").routeTo(content::contentPackDashboardsOf)
            .GET("/api/v1/content/bookmarks").routeTo(content::bookmarks)
            .DELETE("/api/v1/content/bookmarks/:id").routeTo(content::deleteBookmark)
            .GET("/api/v1/content/dashboards").routeTo(content::dashboards)
            .DELETE("/api/v1/content/dashboards/:id").routeTo(content::deleteDashboard)
            .GET("/api/v1/shared-dashboards").routeTo(content::sharedDashboards)
            .POST("/api/v1/shared-dashboards").routeTo(content::addSharedDashboard)
            .GET("/api/v1/shared-dashboards/:shortName").routeTo(content::sharedDashboard)
            .PATCH("/api/v1/shared-dashboards/:shortName").routeTo(content::updateSharedDashboard)
            .DELETE("/api/v1/shared-dashboards/:shortName").routeTo(content::deleteSharedDashboard)
            .GET("/api/v1/ui/browser-session").routeTo(content::browserSession)
            .PUT("/api/v1/ui/browser-session").routeTo(content::setBrowserSession)
            .GET("/api/v1/ui/language").routeTo(content::language)
            .PUT("/api/v1/ui/language").routeTo(content::setLanguage)
            .GET("/api/v1/support-bundle").routeTo(content::supportBundle)
            .POST("/api/v2/appliance/vm-support-bundles").routeAsync(content::streamSupportBundle)
            .GET("/api/v1/phone-home").routeTo(content::phoneHome)
            .PUT("/api/v1/phone-home").routeTo(content::setPhoneHome)
            .GET("/api/v1/phone-home/time").routeTo(content::phoneHomeTime)
            .PUT("/api/v1/phone-home/time").routeTo(content::setPhoneHomeTime)
            .GET("/api/v1/salt-minion").routeTo(content::salt)
            .PUT("/api/v1/salt-minion").routeTo(content::configureSalt)
            .DELETE("/api/v1/salt-minion").routeTo(content::deleteSalt)

            .GET("/api/v1/vrops").routeTo(integrations::vrops)
            .POST("/api/v1/vrops").routeTo(integrations::addVrops)
            .PUT("/api/v1/vrops").routeTo(integrations::replaceVrops)
            .PATCH("/api/v1/vrops").routeTo(integrations::updateVrops)
            .DELETE("/api/v1/vrops").routeTo(integrations::deleteVrops)
            .POST("/api/v1/vrops/test").routeTo(integrations::testVrops)
            .POST("/api/v2/vrops").routeTo(integrations::addVropsV2)
            .PUT("/api/v2/vrops").routeTo(integrations::replaceVropsV2)
            .PATCH("/api/v2/vrops").routeTo(integrations::updateVropsV2)
            .DELETE("/api/v2/vrops").routeTo(integrations::deleteVropsV2)
            .GET("/api/v1/vsphere").routeTo(integrations::vsphere)
            .POST("/api/v1/vsphere").routeTo(integrations::addVsphere)
            .DELETE("/api/v1/vsphere").routeTo(integrations::deleteVsphereBatch)
            .POST("/api/v1/vsphere/test").routeTo(integrations::testVsphere)
            .POST("/api/v1/vsphere/hosts").routeTo(integrations::esxiHostsForNewVc)
            .PATCH("/api/v1/vsphere/hosts").routeTo(integrations::batchEsxiHosts)
            .GET("/api/v1/vsphere/:id").routeTo(integrations::vsphereOne)
            .PATCH("/api/v1/vsphere/:id").routeTo(integrations::updateVsphere)
            .DELETE("/api/v1/vsphere/:id").routeTo(integrations::deleteVsphere)
            .GET("/api/v1/vsphere/:id/hosts").routeTo(integrations::esxiHosts)
            .PUT("/api/v1/vsphere/:id/hosts").routeTo(integrations::updateEsxiHosts)
            .PATCH("/api/v1/vsphere/:id/host").routeTo(integrations::updateEsxiHost)
            .GET("/api/v1/vsphere/:id/hosts/:host").routeTo(integrations::esxiHost)
            .POST("/api/v2/vsphere").routeTo(integrations::addVsphereV2)
            .PATCH("/api/v2/vsphere/:id").routeTo(integrations::updateVsphereV2)
            .GET("/api/v1/nsx").routeTo(integrations::nsx)
            .POST("/api/v1/nsx").routeTo(integrations::addNsx)
            .PATCH("/api/v1/nsx").routeTo(integrations::updateNsx)
            .DELETE("/api/v1/nsx").routeTo(integrations::deleteNsx)
            .POST("/api/v1/nsx/test").routeTo(integrations::testNsx)
            .GET("/api/v1/nsx/providers").routeTo(integrations::nsxProviders)
            .POST("/api/v1/nsx/providers").routeTo(integrations::addNsxProvider)
            .GET("/api/v1/nsx/providers/:id").routeTo(integrations::nsxProvider)
            .PATCH("/api/v1/nsx/providers/:id").routeTo(integrations::editNsxProvider)
            .DELETE("/api/v1/nsx/providers/:id").routeTo(integrations::deleteNsxProvider)
            .GET("/api/v1/cloud-channels").routeTo(integrations::cloudChannels)
            .POST("/api/v1/cloud-channels").routeTo(integrations::addCloudChannel)
            .GET("/api/v1/cloud-channels/:id").routeTo(integrations::cloudChannel)
            .PATCH("/api/v1/cloud-channels/:id").routeTo(integrations::updateCloudChannel)
            .DELETE("/api/v1/cloud-channels/:id").routeTo(integrations::deleteCloudChannel)
            .GET("/api/v1/cloud-forwarders").routeTo(integrations::cloudForwarders)
            .POST("/api/v1/cloud-forwarders").routeTo(integrations::addCloudForwarder)
            .GET("/api/v1/cloud-forwarders/:id").routeTo(integrations::cloudForwarder)
            .PATCH("/api/v1/cloud-forwarders/:id").routeTo(integrations::updateCloudForwarder)
            .DELETE("/api/v1/cloud-forwarders/:id").routeTo(integrations::deleteCloudForwarder)
            .GET("/api/v1/targets").routeTo(integrations::targets)
            .POST("/api/v1/hosts").routeTo(integrations::hosts)
            .GET("/api/v1/hosts/count").routeTo(integrations::hostsCount)
            .build().asScala();
   }
}
