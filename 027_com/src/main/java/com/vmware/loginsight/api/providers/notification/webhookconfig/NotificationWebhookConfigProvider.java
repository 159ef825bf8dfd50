/*
 * Serves the API operations for webhook notification settings. Stored webhooks are read, created,
 * edited, listed and deleted through WebhookDAO, and the alerts that use a webhook are looked up
 * through AlertDAO. Test notifications can be sent to a request's URLs, and the admin alert
 * webhook URL list kept in AlertsConfig can be read and written. Request URL lists are always
 * joined with single spaces into one string before being stored or used. Cassandra and
 * configuration failures are rethrown as ApiProvidersException with INTERNAL_ERROR, and an unknown
 * webhook id gives NOT_FOUND.
 */
package com.vmware.loginsight.api.providers.notification.webhookconfig;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.alerts.AlertApiProxy;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReport;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportRecipients;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.ScheduledReportDAO;
import com.vmware.loginsight.database.dao.WebhookDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.Notification;
import com.vmware.loginsight.notifications.NotificationResponse;
import com.vmware.loginsight.notifications.SimpleNotification;
import com.vmware.loginsight.notifications.WebhookNotificationProvider;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.scheduled.ScheduledQueryWebhookNotification;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * Each instance builds its own DAOs in the constructor; getInstance hands out one shared instance,
 * but the public constructor still allows separate ones.
 */
public class NotificationWebhookConfigProvider {
    private static final Logger logger = CustomLogger.getLogger(NotificationWebhookConfigProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();
    /**
     * Generic client-facing message used when configuration cannot be read, so internal exception
     * text is only logged.
     */
    private static final String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";

    /**
     * Created lazily by getInstance and never reset.
     */
    private static NotificationWebhookConfigProvider instance = null;

    private final WebhookDAO webhookDAO;
    private final AlertDAO alertDAO;
    private final ScheduledReportDAO scheduledReportDAO;

    public NotificationWebhookConfigProvider() {
        this.webhookDAO = new WebhookDAO();
        this.alertDAO = new AlertDAO();
        this.scheduledReportDAO = new ScheduledReportDAO();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; every later call
     * returns the same object.
     */
    public synchronized static NotificationWebhookConfigProvider getInstance() {
        if (instance == null) {
            instance = new NotificationWebhookConfigProvider();
        }
        return instance;
    }

    /**
     * The NOT_FOUND exception is thrown inside the try, but only CassandraException is caught, so
     * it reaches the caller unchanged rather than becoming INTERNAL_ERROR.
     */
    public NotificationWebhookConfigRequest getWebhook(UUID webhookId) throws ApiProvidersException {
        try {
            Webhook existingWebhook = webhookDAO.getWebhookById(webhookId);
            if (existingWebhook == null) {
                logger.info("Webhook with '" + webhookId + "' ID does not exist.");
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                        "Webhook not found");
            }
            return new NotificationWebhookConfigRequest(existingWebhook);
        } catch (CassandraException e) {
            logger.error("Unable to get webhook by ID: " + webhookId + ". ", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    "Unable to get webhook");
        }
    }

    public NotificationWebhookConfigRequest createWebhookConfig(NotificationWebhookConfigRequest request, RBACUser user)
            throws ApiProvidersException {
        // Validation runs before any Webhook is built or saved.
        request.validateRequest(true);
        // The URL list is stored as one space-separated string, e.g. [u1, u2] becomes "u1 u2"; a
        // single URL is stored as is.
        String urls = String.join(" ", request.getURLs());

        // The id is null here; the UUID returned by saveWebhook is written back into the request,
        // and that request is the response.
        Webhook webhook = new Webhook(request.getDestinationApp(), request.getContentType(),
                request.getPayload(), request.getName(), urls, null, User.fromRBACUser(user),
                user.getId(), request.getProxyId(), request.getHeaders(), request.isSendIndividualLogs());
        try {
            UUID id = webhookDAO.saveWebhook(webhook);
            request.setId(id);
            auditLogger.logAudit("Created new webhook configuration with name: '" + request.getName() + "'.", user);
            return request;
        } catch (CassandraException e) {
            logger.error("Unable to create webhook configuration", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    "Unable to save webhook");
        }
    }

    public NotificationWebhookConfigRequest editWebhookConfig(NotificationWebhookConfigRequest request,
                                                              UUID webhookId, RBACUser user)
            throws ApiProvidersException {
        // The id from the call overwrites any id in the request body before validation, so both
        // validation and the built Webhook use the caller's webhookId.
        request.setId(webhookId);
        request.validateRequest(true);
        String urls = String.join(" ", request.getURLs());
        Webhook webhook = new Webhook(request.getDestinationApp(), request.getContentType(),
                request.getPayload(), request.getName(), urls, request.getId(), User.fromRBACUser(user),
                user.getId(), request.getProxyId(), request.getHeaders(), request.isSendIndividualLogs());

        try {
            // The existence check comes before updateWebhook so that an unknown id yields
            // NOT_FOUND instead of an update against a missing row.
            Webhook existingWebhook = webhookDAO.getWebhookById(webhook.getId());
            if (existingWebhook == null) {
                logger.info("Webhook with '" + webhook.getId() + "' ID does not exist.");
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                        "Webhook not found");
            }
            webhookDAO.updateWebhook(webhook);
            auditLogger.logAudit("Updated webhook configuration: '" + request.getName() + "'.", user);
            return request;
        } catch (CassandraException e) {
            logger.error("Unable to edit webhook by ID: " + webhookId + ".", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    "Unable to edit webhook");
        }
    }

    /**
     * The webhook must exist; if it does but no alert uses it, an empty list is returned rather
     * than an error.
     */
    public List<AlertApiProxy> getWebhookAlerts(UUID webhookId) throws ApiProvidersException {
        try {
            Webhook existingWebhook = webhookDAO.getWebhookById(webhookId);
            if (existingWebhook == null) {
                logger.info("Webhook with '" + webhookId + "' ID does not exist.");
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                        "Webhook not found");
            }
            return alertDAO.getAlertsByWebhookId(webhookId)
                    .stream()
                    .map((alert) -> new AlertApiProxy(alert))
                    .collect(Collectors.toList());
        } catch (CassandraException e) {
            logger.error("Unable to get webhook alerts: " + webhookId + ".", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    "Unable to get webhook alerts");
        }
    }

    public void deleteWebhookConfig(UUID webhookId, RBACUser user, boolean force) throws ApiProvidersException {
        try {
            Webhook existingWebhook = webhookDAO.getWebhookById(webhookId);
            if (existingWebhook == null) {
                logger.info("Webhook with '" + webhookId + "' ID does not exist.");
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                        "Webhook not found");
            }

            // Check for webhook dependencies
            List<Alert> webhookAlerts = webhookDAO.getWebhookAlerts(webhookId);
            // Both dependency lists come from webhookDAO, while the later report updates go
            // through scheduledReportDAO.
            List<ScheduledReport> webhookScheduledReports = webhookDAO.getWebhookScheduledReports(webhookId);

            // Deletion is refused only when force is false and at least one list has entries.
            // Example: one alert, no reports, force false gives CONFLICT listing that alert and an
            // empty dependentScheduledReports array; with force true the same case goes on to
            // delete.
            if ((((null != webhookAlerts) && (!webhookAlerts.isEmpty()))
                    || ((null != webhookScheduledReports) && (!webhookScheduledReports.isEmpty()))) && !force) {
                logger.info("The webhook '" + existingWebhook.getName() + "' has dependencies and cannot be removed.");

                // Builds a JSON body of name and id pairs so the client can see which alerts and
                // scheduled reports block the deletion.
                ObjectNode dependentInfo = JsonUtils.newObject();
                ArrayNode dependentAlerts = JsonUtils.newArray();
                for (Alert alert : webhookAlerts) {
                    ObjectNode alertNode = JsonUtils.newObject();
                    alertNode.put("name", alert.getName());
                    alertNode.put("id", alert.getId().toString());
                    dependentAlerts.add(alertNode);
                }
                dependentInfo.set("dependentAlerts", dependentAlerts);

                ArrayNode dependentScheduledReports = JsonUtils.newArray();
                for (ScheduledReport scheduledReport : webhookScheduledReports) {
                    ObjectNode scheduledReportNode = JsonUtils.newObject();
                    scheduledReportNode.put("name", scheduledReport.getName());
                    scheduledReportNode.put("id", scheduledReport.getId().toString());
                    dependentScheduledReports.add(scheduledReportNode);
                }
                dependentInfo.set("dependentScheduledReports", dependentScheduledReports);

                // CONFLICT carries WEBHOOK_ERROR and the dependency JSON; nothing has been changed
                // at this point.
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
                                                ErrorBody.ErrorCode.WEBHOOK_ERROR, dependentInfo,
                                                "The webhook has dependencies. Use query parameter(?force=true) to force delete");
            }
            // Forced or dependency-free path: each scheduled report has this webhook's id removed
            // from its recipients before the webhook itself is deleted. Dependent alerts are not
            // modified here.
            for (ScheduledReport scheduledReport : webhookScheduledReports) {
                ScheduledReportRecipients scheduledReportRecipients = scheduledReport.getRecipients();
                scheduledReportRecipients.deleteWebhookWithId(webhookId.toString());
                // we need to disable the scheduled report if no notification mode is selected
                if (!scheduledReportRecipients.hasEmails() && !scheduledReportRecipients.hasWebhooks()) {
                    scheduledReport.setEnabled(false);
                }
                // Only the enabled flag and the remaining webhook ids are written back, so other
                // report fields are left as stored.
                scheduledReportDAO.updateWebhookRecipients(
                        scheduledReport.getId(),
                        scheduledReport.isEnabled(),
                        scheduledReport.getRecipients().getWebhookIds());
            }
            // Runs after the report updates; if one of those updates throws CassandraException the
            // webhook is not deleted, although reports updated before it keep their changes.
            webhookDAO.deleteWebhook(webhookId);
            auditLogger.logAudit("Removed webhook configuration: '" + existingWebhook.getName() + "'.", user);
        } catch (CassandraException e) {
            logger.error("Unable to remove webhook with id: " + webhookId + ".", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    "Unable to delete webhook");
        }
    }

    /**
     * Returns one response per request URL, in the same order, or an empty list when webhook
     * notifications are disabled in the alerts configuration.
     */
    public List<NotificationResponse> sendTestAlert(NotificationWebhookConfigRequest request, RBACUser user)
            throws ApiProvidersException {
        request.validateRequest(false);
        AlertsConfig alertsConfig;
        try {
            // Configuration is read once and shared by every provider and notification built
            // below.
            alertsConfig = APIConfigManager.getInstance().getAlertsConfig();
        } catch (MissingConfigurationException ex) {
            logger.error("Unable to get alert configuration", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }

        List<NotificationResponse> responses = new ArrayList<>();
        if (alertsConfig.isWebhooksNotifcationsEnabled()) {
            String jointUrls = String.join(" ", request.getURLs());
            logger.info("Webhook notification is enabled in alerts configuration. Sending test notifications to following webhook URLs. " + jointUrls);
            // A Webhook with a null id is built only to supply headers and settings to the
            // notification; it is never saved.
            Webhook webhook = new Webhook(request.getDestinationApp(), request.getContentType(),
                    request.getPayload(), request.getName(), jointUrls, null, User.fromRBACUser(user),
                    user.getId(), request.getProxyId(), request.getHeaders(), request.isSendIndividualLogs());

            // Synthetic rate-based alert with a hit count of zero, owned by the calling user and
            // enabled for webhooks, used only as the payload source for the test.
            Alert alert = new Alert();
            alert.setName("Test webhook alert");
            alert.setInfo("Test webhook description");
            alert.setRecommendation("Test webhook recommendation");
            alert.setOwner(User.fromRBACUser(user));
            alert.setWebhookEnabled(true);
            alert.setEnabled(true);
            alert.setAlertType(AlertType.RATE_BASED);
            alert.setHitCount(0F);

            // Each URL is tried on its own: any exception, such as a malformed URL or a send
            // failure, becomes a failed NotificationResponse with the exception's message and
            // class name, so one bad URL does not stop the others.
            for (String hookUrl : request.getURLs()) {
                try {
                    URL urlObject = new URL(hookUrl);
                    WebhookNotificationProvider provider =
                            new WebhookNotificationProvider(urlObject, alertsConfig, webhook.getHeadersMap(), request.getProxyId());
                    provider.setConfiguration(APIConfigManager.getInstance().getCurrentConfigurations());
                    ScheduledQueryWebhookNotification webhookNotification =
                            new ScheduledQueryWebhookNotification(provider, alert, null, null, null, alertsConfig, webhook);
                    // Marks the notification as a test before it is wrapped and sent.
                    webhookNotification.setTestNotification(true);
                    Notification simpleNotification = new SimpleNotification(webhookNotification);
                    responses.add(simpleNotification.sendNotification());
                } catch (Exception e) {
                    NotificationResponse response = new NotificationResponse(false);
                    response.setErrorMessage(e.getMessage());
                    response.setErrorType(e.getClass().getName());
                    responses.add(response);
                }
                // Logged once per URL, each time with the full joined list rather than the URL
                // just tried.
                logger.info("Sent test alert for webhooks with following urls: '" + jointUrls + "'.");
            }
        } else {
            logger.info("Webhook notification is not enabled in alerts configuration. No test notifications will be sent for webhooks.");
        }
        return responses;
    }

    /**
     * Converts every stored webhook into the request form used by the API; an empty store gives an
     * empty list.
     */
    public List<NotificationWebhookConfigRequest> getAllWebhookConfigs() throws ApiProvidersException {
        try {
            return webhookDAO.getAllWebhooks()
                    .stream()
                    .map((webhook) -> new NotificationWebhookConfigRequest(webhook))
                    .collect(Collectors.toList());
        } catch (CassandraException e) {
            logger.error("Unable to get webhook configurations", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    "Unable to add webhook");
        }
    }

    public NotificationWebhookConfigResponse getWebhookConfig() throws ApiProvidersException {
        AlertsConfig alertsConfig;
        try {
            // Reads AlertsConfig through getConfiguration rather than getAlertsConfig, the call
            // used in sendTestAlert.
            alertsConfig = APIConfigManager.getInstance().getConfiguration(AlertsConfig.class);
        } catch (MissingConfigurationException e) {
            logger.error("Unable to get system alert webhook configurations", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
        return new NotificationWebhookConfigResponse(alertsConfig);
    }

    /**
     * Replaces the whole admin alert URL list with the request's URLs; an empty list is joined to
     * an empty string.
     */
    public void setWebhookConfig(NotificationWebhookConfigRequest request, RBACUser user) throws ApiProvidersException {
        request.validateRequest(false);
        try {
            List<String> adminAlertWebhooksUrlsList = request.getURLs();
            String jointList = String.join(" ", adminAlertWebhooksUrlsList);
            // The audit entry is written only after the save returns, so a failed save leaves no
            // audit record.
            saveWebhookConfig(jointList);
            auditLogger.logAudit("Admin alert webhook configuration is changed to : '" + jointList + "'.", user);
        } catch (MissingConfigurationException e) {
            logger.error("Unable to set system alert webhook configurations", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Reads the current AlertsConfig, replaces only the admin webhook URL string and saves the
     * whole object back, so other alert settings keep their current values.
     */
    protected void saveWebhookConfig(String adminAlertWebhooksUrls) throws MissingConfigurationException, ApiProvidersException {
        AlertsConfig alertsConfig = APIConfigManager.getInstance().getConfiguration(AlertsConfig.class);
        alertsConfig.setAdminAlertWebhooksUrls(adminAlertWebhooksUrls);
        ApiProvidersHelper.saveConfig(alertsConfig);
    }
}
