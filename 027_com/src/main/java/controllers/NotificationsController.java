/*
 * Notification settings (email, webhooks with a test send, retention threshold), system alert
 * settings, scheduled reports and usage reports, each handed to its provider.
 */
package controllers;

import com.vmware.loginsight.api.providers.notification.config.RetentionThresholdProvider;
import com.vmware.loginsight.api.providers.notification.config.RetentionThresholdRequest;
import com.vmware.loginsight.api.providers.notification.emailconfig.NotificationEmailConfigProvider;
import com.vmware.loginsight.api.providers.notification.emailconfig.NotificationEmailConfigRequest;
import com.vmware.loginsight.api.providers.notification.webhookconfig.NotificationWebhookConfigProvider;
import com.vmware.loginsight.api.providers.notification.webhookconfig.NotificationWebhookConfigRequest;
import com.vmware.loginsight.api.providers.systemalerts.SystemAlertsProvider;
import com.vmware.loginsight.api.v2.providers.alerts.AlertBatchUpdateRequest;
import com.vmware.loginsight.api.v2.providers.scheduledreports.ScheduledReportBatchUpdateRequest;
import com.vmware.loginsight.api.v2.providers.scheduledreports.ScheduledReportRequest;
import com.vmware.loginsight.api.v2.providers.scheduledreports.ScheduledReportsProvider;
import com.vmware.loginsight.api.v2.providers.usagereports.UsageReportsProvider;
import com.vmware.loginsight.api.v2.providers.usagereports.UsageReportsRequest;
import com.vmware.loginsight.notifications.SystemAlertStatusRequest;
import com.vmware.loginsight.rbac.Capability;

import java.util.UUID;

import play.mvc.Result;

public class NotificationsController extends ApiController {


   /**
    * Built once at class load. Webhook and scheduled report endpoints use a VIEW/EDIT pair, while
    * general and SMTP settings have only EDIT capabilities; their reads call user(request()) with
    * no capability.
    */
   private static final Capability VIEW_WEBHOOK = Capability.fromPermission(Capability.WEBHOOK_CONFIG,
         Capability.Access.VIEW);
   private static final Capability EDIT_WEBHOOK = Capability.fromPermission(Capability.WEBHOOK_CONFIG,
         Capability.Access.EDIT);
   private static final Capability VIEW_SCHEDULED_REPORTS = Capability.fromPermission(Capability.SCHEDULED_REPORTS,
         Capability.Access.VIEW);
   private static final Capability EDIT_SCHEDULED_REPORTS = Capability.fromPermission(Capability.SCHEDULED_REPORTS,
         Capability.Access.EDIT);
   private static final Capability EDIT_GENERAL = Capability.fromPermission(Capability.GENERAL_CONFIG,
         Capability.Access.EDIT);
   private static final Capability EDIT_SMTP = Capability.fromPermission(Capability.SMTP_CONFIG,
         Capability.Access.EDIT);

   public Result emailConfig() {
      return call(() -> {
         // user(request()) is called without a capability and its result is not used, so the email
         // settings read needs only a resolved session.
         user(request());
         return json(NotificationEmailConfigProvider.getInstance().getEmailConfig());
      });
   }

   public Result setEmailConfig() {
      return call(() -> {
         // Arguments are evaluated left to right, so the body is parsed before user resolves
         // EDIT_SMTP; the session is then passed to the provider.
         NotificationEmailConfigProvider.getInstance().setEmailConfig(body(request(), NotificationEmailConfigRequest.class),
               user(request(), EDIT_SMTP));
         return ok();
      });
   }

   public Result webhooks() {
      return call(() -> {
         user(request(), VIEW_WEBHOOK);
         return json(NotificationWebhookConfigProvider.getInstance().getAllWebhookConfigs());
      });
   }

   public Result webhook(String id) {
      return call(() -> {
         user(request(), VIEW_WEBHOOK);
         // UUID.fromString throws IllegalArgumentException for an id that is not in UUID form, so
         // such an id fails after the VIEW_WEBHOOK check but before the provider is reached.
         return json(NotificationWebhookConfigProvider.getInstance().getWebhook(UUID.fromString(id)));
      });
   }

   public Result webhookAlerts(String id) {
      return call(() -> {
         user(request(), VIEW_WEBHOOK);
         return json(NotificationWebhookConfigProvider.getInstance().getWebhookAlerts(UUID.fromString(id)));
      });
   }

   public Result addWebhook() {
      return call(() -> json(NotificationWebhookConfigProvider.getInstance().createWebhookConfig(
            body(request(), NotificationWebhookConfigRequest.class), user(request(), EDIT_WEBHOOK))));
   }

   public Result editWebhook(String id) {
      // The route id is parsed and passed beside the body, and the edited config is returned as
      // JSON.
      return call(() -> json(NotificationWebhookConfigProvider.getInstance().editWebhookConfig(
            body(request(), NotificationWebhookConfigRequest.class), UUID.fromString(id), user(request(), EDIT_WEBHOOK))));
   }

   public Result deleteWebhook(String id) {
      return call(() -> {
         // flag("force") is handed to deleteWebhookConfig as the third argument, after the
         // session.
         NotificationWebhookConfigProvider.getInstance().deleteWebhookConfig(UUID.fromString(id), user(request(), EDIT_WEBHOOK),
               flag("force"));
         return ok();
      });
   }

   public Result testWebhook() {
      // The test send takes a config from the body rather than a stored webhook id, and returns
      // the provider's result as JSON.
      return call(() -> json(NotificationWebhookConfigProvider.getInstance().sendTestAlert(
            body(request(), NotificationWebhookConfigRequest.class), user(request(), EDIT_WEBHOOK))));
   }

   public Result webhookConfig() {
      return call(() -> {
         user(request(), VIEW_WEBHOOK);
         // Unlike webhook(id), no id is given here; getWebhookConfig is asked for a single object.
         return json(NotificationWebhookConfigProvider.getInstance().getWebhookConfig());
      });
   }

   public Result setWebhookConfig() {
      return call(() -> {
         NotificationWebhookConfigProvider.getInstance().setWebhookConfig(
               body(request(), NotificationWebhookConfigRequest.class), user(request(), EDIT_WEBHOOK));
         return ok();
      });
   }

   public Result retention() {
      return call(() -> {
         user(request());
         return json(RetentionThresholdProvider.getInstance().getConfiguration());
      });
   }

   public Result setRetention() {
      return call(() -> {
         // Here the check comes before the body is parsed, and the session is not handed on, so
         // setConfiguration receives only the request.
         user(request(), EDIT_GENERAL);
         RetentionThresholdProvider.getInstance().setConfiguration(body(request(), RetentionThresholdRequest.class));
         return ok();
      });
   }

   public Result systemAlerts() {
      return call(() -> {
         // System alerts are read with no capability argument, while both edit paths below require
         // EDIT_GENERAL.
         user(request());
         return json(SystemAlertsProvider.getInstance().getSystemAlerts());
      });
   }

   public Result systemAlert(String id) {
      return call(() -> {
         user(request());
         return json(SystemAlertsProvider.getInstance().getSpecificSystemAlert(id));
      });
   }

   public Result editSystemAlert(String id) {
      return call(() -> {
         user(request(), EDIT_GENERAL);
         // The route id and the parsed SystemAlertStatusRequest go to editSystemAlert, and its
         // return is sent as JSON.
         return json(SystemAlertsProvider.getInstance().editSystemAlert(id, body(request(), SystemAlertStatusRequest.class)));
      });
   }

   public Result batchSystemAlerts() {
      return call(() -> {
         user(request(), EDIT_GENERAL);
         // Batch updates of system alerts reuse the v2 alerts AlertBatchUpdateRequest type.
         return json(SystemAlertsProvider.getInstance().batchUpdate(body(request(), AlertBatchUpdateRequest.class)));
      });
   }

   public Result scheduledReports() {
      // flag("showDetails") is evaluated before user, and both go to the provider, so the detail
      // level is chosen per request.
      return call(() -> json(ScheduledReportsProvider.getInstance().getScheduledReports(flag("showDetails"), user(request(), VIEW_SCHEDULED_REPORTS))));
   }

   public Result scheduledReport(String id) {
      return call(() -> json(ScheduledReportsProvider.getInstance().getSpecificScheduledReport(id, flag("showDetails"),
            user(request(), VIEW_SCHEDULED_REPORTS))));
   }

   public Result addScheduledReport() {
      return call(() -> json(ScheduledReportsProvider.getInstance().createScheduledReport(
            body(request(), ScheduledReportRequest.class), user(request(), EDIT_SCHEDULED_REPORTS))));
   }

   public Result editScheduledReport(String id) {
      return call(() -> json(ScheduledReportsProvider.getInstance().editScheduledReport(id,
            body(request(), ScheduledReportRequest.class), user(request(), EDIT_SCHEDULED_REPORTS))));
   }

   public Result deleteScheduledReport(String id) {
      return call(() -> {
         // deleteScheduledReport takes the session first and the id second, the reverse of the
         // id-first order editScheduledReport uses.
         ScheduledReportsProvider.getInstance().deleteScheduledReport(user(request(), EDIT_SCHEDULED_REPORTS), id);
         return ok();
      });
   }

   public Result testScheduledReport() {
      // The report to test comes from the body with no id, under the edit capability rather than
      // the view one.
      return call(() -> json(ScheduledReportsProvider.getInstance().testScheduledReport(
            body(request(), ScheduledReportRequest.class), user(request(), EDIT_SCHEDULED_REPORTS))));
   }

   public Result subscribeScheduledReports() {
      // Subscriptions for several reports change in one batch request, under
      // EDIT_SCHEDULED_REPORTS.
      return call(() -> json(ScheduledReportsProvider.getInstance().batchSubscribe(
            body(request(), ScheduledReportBatchUpdateRequest.class), user(request(), EDIT_SCHEDULED_REPORTS))));
   }

   public Result usageReports() {
      // Only user(request()) with no capability is resolved. The raw query string map is turned
      // into a UsageReportsRequest by fromQueryString, so usage parameters come from the URL
      // rather than a body.
      return call(() -> json(UsageReportsProvider.getInstance().getUsage(user(request()),
            UsageReportsRequest.fromQueryString(request().queryString()))));
   }
}
