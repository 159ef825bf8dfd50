/*
 * Turns one fired scheduled-query alert into the list of outgoing notifications for every channel
 * the alert and the global config enable: a JSON log entry, one email per address,
 * inventory-resolved resource notifications, management-pack matches and webhook posts. The
 * constructor captures the alert, the search ProcessResult and the result and edit URLs, and
 * resolves the alert's webhook IDs once. createNotifications then calls each notify step in a
 * fixed order, and each step appends to one shared list. The resource step walks message results,
 * group results and extracted fields to collect resource IDs, each paired with the set of
 * title-field values seen for it, and falls back to a configured resource kind when nothing maps.
 */
package com.vmware.loginsight.scheduled;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertMessage;
import com.vmware.loginsight.alerts.AlertStats;
import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.database.dao.WebhookDAO;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.inventory.InventoryLogger;
import com.vmware.loginsight.inventory.InventoryResultsMutator;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;
import com.vmware.loginsight.inventory.store.InventoryCassandraStore;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.EmailNotificationProvider;
import com.vmware.loginsight.notifications.EventAlert;
import com.vmware.loginsight.notifications.JsonLogNotificationProvider;
import com.vmware.loginsight.notifications.JsonNotification;
import com.vmware.loginsight.notifications.Notification;
import com.vmware.loginsight.notifications.SimpleNotification;
import com.vmware.loginsight.notifications.VropsNotificationProvider;
import com.vmware.loginsight.notifications.WebhookNotificationProvider;
import com.vmware.loginsight.vrops.VropsAlertMatcher;
import com.vmware.loginsight.vrops.VropsInventoryService;
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequest;
import com.vmware.loginsight.vropssuite.VropsSuiteNotification;
import com.vmware.loginsight.vropssuite.VropsSuiteNotificationProvider;
import com.yammer.metrics.core.Histogram;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class ScheduledQueryAlert extends EventAlert {
    /**
     * Sentinel key seeded into the resource map so that title-field values from messages with no
     * inventory mapping have a slot; it lives in the same map as real resource IDs and is told
     * apart by equality when the list is consumed.
     */
    private static final String FALLBACK_RESOURCE_KEY = "fallback_resource_key";

    public static final String JSON_ALERT_NAME = "Name";
    public static final String JSON_ALERT_INFO = "Info";
    public static final String JSON_ALERT_RECOMMENDATION = "Recommendation";
    public static final String JSON_ALERT_HIT_COUNT = "HitCount";
    public static final String JSON_ALERT_URL = "Url";
    public static final String JSON_ALERT_EDIT_URL = "EditUrl";
    public static final String JSON_ALERT_DATA = "Data";

    /**
     * Logger name handed to JsonLogNotificationProvider, so alert log entries go to a logger
     * distinct from this class's own.
     */
    public static final String ALERT_LOGGER_NAME = "com.vmware.loginsight.scheduled.ScheduledQueryService.alertlog";

    private static final Logger logger = CustomLogger.getLogger(ScheduledQueryAlert.class);
    /**
     * Second logger named after VropsInventoryService; log() mirrors resource-notification
     * messages to it when its logVrops argument is true.
     */
    private static final Logger vrops_logger = CustomLogger.getLogger(VropsInventoryService.class);

    private final Alert alert;
    /**
     * Filled once by the constructor from the alert's webhook IDs; it is protected and mutable, so
     * subclasses can change it before notifyWebhooks reads it.
     */
    protected List<Webhook> webhooks = new ArrayList<Webhook>();
    /**
     * Search output shared by every notification built here; it may be null, and every reader
     * checks for that except findVropsResourceIdsForResult, which is reached only after its
     * caller's null check.
     */
    private final ScheduledQuerySearch.ProcessResult processResult;
    private final String url;
    private final String editUrl;
    private final AlertsConfig alertsConfig;
    private final VropsConfig vropsConfig;
    /**
     * Records, on each notifyWebhooks call where the alert's webhook flag is on, how many webhooks
     * the alert references, not how many URLs they hold.
     */
    private final Histogram webhooksUrlsPerAlertHistogram =
            AlertStats.createHistogram("webhook-urls-per-alert-histogram");
    private final String OPS_PRODUCT_NAME = "Vmware Aria Operations";

    public ScheduledQueryAlert(AlertsConfig alertsConfig, VropsConfig vropsConfig, Alert alert,
            ScheduledQuerySearch.ProcessResult processResult, String url, String editUrl, long timestamp,
            WebhookDAO webhooksDAO) {
        // An alert without an ID is identified by its name, and the count argument starts at zero.
        super((alert.getId() == null) ? alert.getName() : alert.getId().toString(), alert.getName(),
                alert.getInfo(), alert.getRecommendation(), alert.getEnabled(), 0, timestamp,
                alert.getSearchPeriod());
        this.alert = alert;
        this.processResult = processResult;
        this.url = url;
        this.editUrl = editUrl;
        this.alertsConfig = alertsConfig;
        this.vropsConfig = vropsConfig;

        // Webhooks are looked up one by one; a CassandraException ends the loop, so webhooks
        // resolved before the failure stay in the list, the rest are dropped, and the failure only
        // produces a log entry.
        try {
            for (UUID webhookId : alert.getWebhookIds()) {
                this.webhooks.add(webhooksDAO.getWebhookById(webhookId));
            }
        } catch (CassandraException e) {
            logger.error("Could not find webhooks for given alert id: " + alert.getId(), e);
        }
    }

    /**
     * Convenience entry point, equal to createNotifications(false).
     */
    public List<Notification> createNotifications() {
        return createNotifications(false);
    }

    /**
     * Runs the channel steps in a fixed order, so the returned list holds log, email, resource,
     * management-pack, then webhook notifications. The testMode argument only steers
     * notifyVropsResources; the other steps read isTestMode() from the base class instead.
     */
    public List<Notification> createNotifications(boolean testMode) {
        logger.trace("create scheduled query alert notification");

        List<Notification> notifications = new ArrayList<Notification>();

        notifyLog(notifications);

        notifyEmail(notifications);

        // We collect the fields (static + dynamic extracted fields) for each message in the result
        ArrayList<ObjectNode> messagesFields = new ArrayList<ObjectNode>();
        // Builds one field object per message, in message order, for the resource and
        // management-pack matchers. When static fields exist, the extracted fields are merged into
        // them with setAll, so an extracted field overwrites a static one of the same name; for
        // example, static hostname=a plus extracted hostname=b yields hostname=b.
        if (null != this.processResult && null != this.processResult.messageData) {
            for (AlertMessage message : this.processResult.messageData) {
                ObjectNode fields = JsonUtils.getObject(message.getJSON(), "staticFields");
                if (fields != null) {
                    fields.setAll(JsonUtils.getObject(message.getJSON(), "extractedFields"));
                    messagesFields.add(fields);
                } else {
                    messagesFields.add(JsonUtils.getObject(message.getJSON(), "extractedFields"));
                }
            }
        }

        notifyVropsResources(notifications, messagesFields, testMode);

        // Management-pack matching, which builds a suite API request from the stored connection
        // config, is skipped for test alerts.
        if (!isTestMode()) {
            notifyVropsManagementPackResources(notifications, messagesFields);
        }

        // Webhook posting needs both this global switch and the alert's own webhook flag, which
        // notifyWebhooks checks.
        if (alertsConfig.isWebhooksNotifcationsEnabled()) {
            notifyWebhooks(notifications);
        }

        return notifications;
    }

    private void notifyLog(List<Notification> notifications) {
        // Adds a single JSON notification holding the whole alert payload from getMessagesJson,
        // and only when alert logging is on in the config.
        if (alertsConfig.getLogAlerts()) {
            JsonNotification notification = new JsonNotification(
                    new JsonLogNotificationProvider(ALERT_LOGGER_NAME),
                    getMessagesJson());
            notification.setTestNotification(isTestMode());
            notifications.add(notification);
        }
    }

    private void notifyEmail(List<Notification> notifications) {
        // The address list is split on a comma followed by optional whitespace, so two
        // comma-separated addresses give two email notifications. Each subject is read from the
        // built notification and set on its provider before the notification is queued.
        if (alert.getEmailEnabled() && StringUtils.notEmpty(alert.getEmails())) {
            for (String emailAddress : alert.getEmails().split(",\\s*")) {
                EmailNotificationProvider emailNotificationProvider =
                        new EmailNotificationProvider(null, emailAddress);
                ScheduledQueryEmailNotification emailNotification =
                        new ScheduledQueryEmailNotification(
                                emailNotificationProvider, alert, processResult, url, editUrl,
                                alertsConfig);
                emailNotification.setTestNotification(isTestMode());
                emailNotificationProvider.setSubject(emailNotification.getSubjectString());
                notifications.add(new SimpleNotification(emailNotification));
            }
        }
    }

    protected void notifyWebhooks(List<Notification> notifications) {
        // Each webhook may hold several URLs, and each URL gets its own provider and
        // notifications; a URL that fails to parse is logged and skipped without affecting the
        // others.
        if (!alert.getWebhookEnabled()) {
            return;
        }
        webhooksUrlsPerAlertHistogram.update(this.webhooks.size());
        for (Webhook currentWebhook : this.webhooks) {
            // A webhook may hold several space-separated URLs
            String[] toUrl = currentWebhook.getUrls().trim().split(" ");
            for (String currentUrl : toUrl) {
                try {
                    // Splitting on a single space means two adjacent spaces yield an empty string,
                    // which new URL rejects with MalformedURLException; the catch below logs it.
                    URL url = new URL(currentUrl);
                    logger.info(String.format("Created webhook notification url %s",
                            NetUtils.urlToLog(url)));
                    WebhookNotificationProvider provider =
                            new WebhookNotificationProvider(url, alertsConfig,
                                    currentWebhook.getHeadersMap(), currentWebhook.getProxyId());

                    // For webhooks whose destination app is "slack", info and recommendation are
                    // rewritten on the alert object itself, so notifications built from this alert
                    // later in this loop, including those for later URLs and webhooks, carry the
                    // stripped text.
                    if (null != currentWebhook.getDestinationApp()
                            && currentWebhook.getDestinationApp().equals("slack")) {
                        if (null != alert.getInfo()) {

                            // Remove the HTML tags for Slack
                            alert.setInfo(alert.getInfo().replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", "\n")
                                    .replaceAll("&nbsp", " ").trim());
                        }
                        if (null != alert.getRecommendation()) {

                            // Remove the HTML tags for Slack
                            alert.setRecommendation(
                                    alert.getRecommendation().replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", "\n")
                                            .replaceAll("&nbsp", " ").trim());
                        }
                    }

                    // One notification per message is built only when there is a search result,
                    // the webhook asks for individual logs and its payload template mentions
                    // "messages"; otherwise a single notification carries all messages.
                    if (null != processResult && currentWebhook.isSendIndividualLogs()
                            && null != currentWebhook.getPayload()
                            && currentWebhook.getPayload().contains("messages")) {
                        notifyIndividualLogs(provider, notifications, currentWebhook);
                    } else {
                        notifyLogStreamLogs(provider, notifications, currentWebhook);
                    }
                } catch (MalformedURLException e) {
                    logger.error(String.format("Failed to create webhook notification: %s", e));
                }
            }
        }
    }

    private void notifyIndividualLogs(WebhookNotificationProvider provider,
            List<Notification> notifications, Webhook currentWebhook) {
        logger.info("Webhook send individual log Enabled");
        logger.info("Webhook processResult ");
        // A single one-element messageData list is built from processResult and reused: each
        // iteration overwrites slot 0, so every notification is constructed with the same
        // ProcessResult object holding the current message.
        ScheduledQuerySearch.ProcessResult tempProcessResult = new ScheduledQuerySearch.ProcessResult(processResult);
        tempProcessResult.messageData = new ArrayList<AlertMessage>();
        tempProcessResult.messageData.add(null);

        for (AlertMessage currentAlertMessage : processResult.messageData) {

            tempProcessResult.messageData.set(0, currentAlertMessage);
            ScheduledQueryWebhookNotification webhookNotification =
                    new ScheduledQueryWebhookNotification(provider, alert, tempProcessResult,
                            url, editUrl, alertsConfig, currentWebhook);
            webhookNotification.setTestNotification(isTestMode());
            notifications.add(new SimpleNotification(webhookNotification));
        }
    }

    /**
     * Builds one webhook notification that carries the full processResult, so all matched messages
     * go into one payload.
     */
    private void notifyLogStreamLogs(WebhookNotificationProvider provider,
            List<Notification> notifications, Webhook currentWebhook) {
        ScheduledQueryWebhookNotification webhookNotification =
                new ScheduledQueryWebhookNotification(provider, alert, processResult, url,
                        editUrl, alertsConfig, currentWebhook);
        webhookNotification.setTestNotification(isTestMode());
        notifications.add(new SimpleNotification(webhookNotification));
    }

    private void notifyVropsResources(List<Notification> notifications,
            ArrayList<ObjectNode> messagesFields, boolean testMode) {
        // Resource notifications happen only when the alert enables them. In test mode a single
        // test notification goes to the fallback resource kind. Otherwise the resource IDs found
        // in the results decide the targets, and the fallback is used once if no notification was
        // added.
        if (!alert.isVropsEnabled()) {
            return;
        }

        log("The " + OPS_PRODUCT_NAME + " is enabled for alert - " + alert.getName(), testMode, true);

        // Create the fallback object notification provider in case we need to fall back to it
        Notification.NotificationProvider fallbackObjectNotificationProvider =
                new VropsNotificationProvider(alert.getVcopsResourceKindKey(), alert.getVcopsCriticality());

        // For test alerts, send them to the fallback object immediately
        if (testMode) {
            log("Sending test alert to " + OPS_PRODUCT_NAME + " fallback object - "
                    + alert.getVcopsResourceKindKey(), true, true);
            addVropsNotification(notifications, fallbackObjectNotificationProvider, alert, true);
            return;
        }

        // First try to find matching inventory items
        AtomicBoolean sentVropsAlert = new AtomicBoolean(false);
        List<Pair<String, Set<Object>>> resourceIds = new ArrayList<Pair<String, Set<Object>>>();

        log("Fetching inventory information for alert search results", false, false);
        if (null != this.processResult) {
            log("Processing alert query results", false, true);
            // With no processResult the list stays empty, which leads straight to the fallback
            // notification below.
            resourceIds = findVropsResourceIdsForResult(messagesFields);
        }
        log("List of resource IDs from alert query results: " + resourceIds, false, true);

        resourceIds.forEach(resourceId -> {
            log("Found " + OPS_PRODUCT_NAME + " id '" + resourceId + "' for inventory client, "
                    + "sending suite-api notification", false, true);
            // Each entry takes one of three paths: the fallback entry with no title values is
            // skipped and sends nothing; any entry with title values sends one renamed alert per
            // distinct value; a real resource ID with no values sends the alert unchanged.
            boolean isFallback = resourceId.getFirst().equals(FALLBACK_RESOURCE_KEY);
            boolean hasExtractedFieldValues = !resourceId.getSecond().isEmpty();
            Notification.NotificationProvider provider = isFallback ? fallbackObjectNotificationProvider :
                    new VropsSuiteNotificationProvider(resourceId.getFirst(),
                            alert.getVcopsCriticality());

            if (isFallback || hasExtractedFieldValues) {
                if (hasExtractedFieldValues) {
                    log("Sending separate " + OPS_PRODUCT_NAME + " notifications for resource with ID - "
                            + resourceId.getFirst() + ", for following field values: field name - "
                            + alert.getAlertTitleField().fieldName
                            + ", with following values - " + resourceId.getSecond(), true, false);
                    // Each value gets its own Alert built from this alert, titled by replacing the
                    // title field's config token in the config name with the value; for example,
                    // two values for one resource yield two notifications whose names differ only
                    // where that token stood.
                    for (Object fieldValue : resourceId.getSecond()) {
                        Alert separateAlert = new Alert(alert);
                        String alertTitle = alert.getConfigName()
                                .replace(alert.getAlertTitleField().configField,
                                        fieldValue.toString());
                        separateAlert.setName(alertTitle);
                        addVropsNotification(notifications, provider, separateAlert, false);
                    }
                    sentVropsAlert.set(true);
                }
            } else {
                log("Sending a simple " + OPS_PRODUCT_NAME + " notification without any field for "
                        + "resource with ID - " + resourceId.getFirst(), true, false);
                addVropsNotification(notifications, provider, alert, false);
                sentVropsAlert.set(true);
            }
        });

        // If no inventory mapping was found for the resources, fallback to user configured one
        if (!sentVropsAlert.get()) {
            log("Found no inventory mapping, fallback to manual choice", false, true);
            addVropsNotification(notifications, fallbackObjectNotificationProvider, alert, false);
        }
    }

    /**
     * Returns one pair per distinct resource ID, each with the set of alert-title field values
     * seen for it, plus the fallback pair, which is always present even when its set is empty.
     * Requires a non-null processResult.
     */
    private List<Pair<String, Set<Object>>> findVropsResourceIdsForResult(
            ArrayList<ObjectNode> messagesFields) {
        log("Finding matching resources", false, false);
        Map<String, Pair<String, Set<Object>>> resourceIds =
                new HashMap<String, Pair<String, Set<Object>>>();
        resourceIds.put(FALLBACK_RESOURCE_KEY,
                new Pair<String, Set<Object>>(FALLBACK_RESOURCE_KEY, new HashSet<Object>()));

        // A rate-based grouped alert whose first group summary is keyed by "hostname" maps
        // resources only for hosts among that group's values; the values are lowercased here, and
        // the hostnames compared later are lowercased too, so the match ignores case.
        boolean isHostnameGroupedAlert = alert.getAlertType() == AlertType.RATE_BASED_WITH_GROUPS
                && processResult.groupMessageSummary.get(0).first.equals("hostname");
        HashSet<String> groupIpsWithHit = new HashSet<String>();
        if (isHostnameGroupedAlert) {
            groupIpsWithHit = new HashSet<String>(processResult.groupMessageSummary
                    .get(0).second.stream().map(String::toLowerCase).collect(Collectors.toSet()));
            log("Initialized groupIpsWithHit: " + groupIpsWithHit, false, false);
        }

        // A fresh Inventory with a lazily loading Cassandra-backed store is assembled on each
        // call, and the mutator uses it to resolve each log message to its inventory client.
        Inventory inventory = new Inventory();
        CassandraClient cassandraClient = new CassandraClient();
        InventoryCassandraStore inventoryCassandraStore =
                new InventoryCassandraStore(inventory, cassandraClient);
        inventory.setLazyLoadDataStore(inventoryCassandraStore);
        inventory.listen(new InventoryLogger());

        InventoryResultsMutator resultsMutator = new InventoryResultsMutator(inventory);

        // Plain message results and the message of each group select result feed the same map, so
        // a resource seen in either place counts once.
        MessageSearchResults messageResults = this.processResult.searchResults.getMessageResults();
        if (messageResults != null) {
            for (MessageIdTimestamp messageIdTimestamp : messageResults.getMsgIds()) {
                LogMessage logMessage = messageIdTimestamp.getMsgContent();
                updateResourceIdsForLogMessage(resourceIds, logMessage, isHostnameGroupedAlert,
                        groupIpsWithHit, resultsMutator);
            }
        }

        GroupSearchResults groupResults = this.processResult.searchResults.getGroupResults();
        if (groupResults != null) {
            for (List<SelectResult> selectResultList : groupResults.getGroupSelectResults()) {
                if (selectResultList != null) {
                    for (SelectResult result : selectResultList) {
                        LogMessage logMessage = result.getMessageValue();
                        updateResourceIdsForLogMessage(resourceIds, logMessage, isHostnameGroupedAlert,
                                groupIpsWithHit, resultsMutator);
                    }
                }
            }
        }

        log("Searching messages extracted fields for field matching", false, false);
        // A message field named vmw_vr_ops_id adds its value as a resource ID with no title
        // values; an ID already present keeps the values it has.
        for (ObjectNode fields : messagesFields) {
            if (isHostnameGroupedAlert
                    && !groupIpsWithHit.contains(fields.get("hostname").asText("").toLowerCase())) {
                log("The groupIpsWithHit does not contain hostname from fields. Skip the field checking", false, false);
                continue;
            }
            if (fields.get("vmw_vr_ops_id") != null) {
                String resourceId = fields.get("vmw_vr_ops_id").asText();
                if (!resourceIds.containsKey(resourceId)) {
                    log(String.format("Adding matching resource ID found from message fields %s ", resourceId),
                            false, false);
                    resourceIds.put(resourceId,
                            new Pair<String, Set<Object>>(resourceId, new HashSet<Object>()));
                }
            }
        }

        // HashMap defines no iteration order, so the order of resource notifications can vary
        // between runs.
        return new ArrayList<Pair<String, Set<Object>>>(resourceIds.values());
    }

    /**
     * Adds the inventory-mapped resource IDs for one log message to the map and, when the alert
     * has a title field, records that field's value against each of them. A null message is
     * ignored.
     */
    private void updateResourceIdsForLogMessage(
            Map<String, Pair<String, Set<Object>>> resourceIds, LogMessage logMessage,
            boolean isHostnameGroupedAlert, HashSet<String> groupIpsWithHit,
            InventoryResultsMutator resultsMutator) {
        if (logMessage == null) {
            return;
        }

        InventoryClient client = resultsMutator.clientForMessage(logMessage);

        // If this alert is grouped by hostname and we didn't have any log messages with this
        // client's hostname, then we should skip it.
        if (isHostnameGroupedAlert && !groupIpsWithHit.contains(client.getHostname().toLowerCase())) {
            log("The groupIpsWithHit does not contain client hostname. Skip the client checking", false, false);
            return;
        }

        // Stays empty when the alert has no title field or the message lacks that field; an empty
        // value is never recorded.
        String alertTitleFieldValue = "";
        if (alert.getAlertTitleField() != null
                && !StringUtils.empty(alert.getAlertTitleField().fieldName)) {
            alertTitleFieldValue = getFieldValue(logMessage, alert.getAlertTitleField().fieldName,
                    this.processResult.extractedFieldMap);
        }

        // A message whose client has no inventory items contributes only its title value, and only
        // to the fallback entry.
        if (client.getItems().size() == 0) {
            if (!alertTitleFieldValue.isEmpty()) {
                log("Mapping extracted field value to fallback object", false, false);
                resourceIds.get(FALLBACK_RESOURCE_KEY).getSecond().add(alertTitleFieldValue);
            }
            return;
        }

        for (InventorySourceItem item : client.getItems()) {
            // Only items from the source with ID "_VROPS_ID" count. Their remote ID becomes the
            // resource key, and the value set removes repeated title values coming from many
            // messages.
            if (item.getSource().getId().equals("_VROPS_ID")) {
                log(String.format("Checking client item %s ", item), false, false);
                String resourceId = item.getRemoteId();
                if (!resourceIds.containsKey(resourceId)) {
                    log(String.format("Resource ID mapping found for client item %s ", item),
                            false, false);
                    resourceIds.put(resourceId,
                            new Pair<String, Set<Object>>(resourceId, new HashSet<Object>()));
                }
                if (!alertTitleFieldValue.isEmpty()) {
                    log(String.format("Adding extracted field value for client item %s ", item),
                            false, false);
                    resourceIds.get(resourceId).getSecond().add(alertTitleFieldValue);
                }
            }
        }
    }

    /**
     * Looks the field up in three places and returns the first hit: the indexed field map by exact
     * name, then non-indexed fields by name, then regex fields by name or by the friendly name
     * extractedFieldsMap gives for the regex field's name. A regex field whose name maps to "user"
     * is therefore found when asked for "user". Returns an empty string when nothing matches.
     */
    private String getFieldValue(LogMessage message, String fieldName,
            Map<String, String> extractedFieldsMap) {
        // Regex fields are matched by their name or by the friendly name from the
        // extracted field map
        Map<String, LogField> fields = message.getFields();
        List<MessageField> nonIndexedFields = message.getNonIndexedFields();
        List<MessageField> regexFields = message.getRegexFields();

        if (fields != null) {
            LogField lf = fields.get(fieldName);
            // An indexed field with a null value falls through to the later lookups.
            if (lf != null && lf.getValue() != null) {
                return lf.getValue();
            }
        }
        if (nonIndexedFields != null) {
            for (MessageField mf : nonIndexedFields) {
                if (mf.getName().equals(fieldName)) {
                    return mf.getContent();
                }
            }
        }

        if (regexFields != null) {
            for (MessageField mf : regexFields) {
                if (fieldName.equals(mf.getName())
                        || fieldName.equals(extractedFieldsMap.get((mf.getName())))) {
                    return mf.getContent();
                }
            }
        }

        return "";
    }

    /**
     * Wraps one alert for one provider. The auto-clear flag is read from this class's alert while
     * the timeout comes from vropsAlert, converted from minutes to seconds; for example, 30
     * minutes becomes 1800.
     */
    private void addVropsNotification(List<Notification> notifications,
            Notification.NotificationProvider notificationProvider, Alert vropsAlert, boolean testMode) {
        ScheduledQueryVropsNotification notification = new ScheduledQueryVropsNotification(
                notificationProvider, vropsAlert, processResult, url, editUrl, alertsConfig);
        notification.setTestNotification(testMode);
        if (alert.isAutoClearAlertAfterTimeout()) {
            notification.setAutoClearNotificationTimeoutSeconds(
                    vropsAlert.getAutoClearAlertsTimeoutMinutes() * 60);
        }
        notifications.add(new SimpleNotification(notification));
    }

    private void notifyVropsManagementPackResources(List<Notification> notifications,
            ArrayList<ObjectNode> messagesFields) {
        // Management-pack matching needs an adapter kind, a resource kind, a combiner and at least
        // one property map; if any is missing, this step adds nothing.
        if (alert.getVropsAdapterKindKey() == null || alert.getVropsAdapterKindKey().isEmpty()
                || alert.getVropsResourceKindKey() == null
                || alert.getVropsResourceKindKey().isEmpty() || alert.getVropsCombiner() == null
                || alert.getVropsCombiner().isEmpty() || alert.getVropsPropertyMaps() == null
                || alert.getVropsPropertyMaps().size() == 0) {
            return;
        }

        logger.trace("Notification of " + OPS_PRODUCT_NAME + " management pack defined resources");

        String baseURL = "";
        // If the configured location is malformed, the error is logged and the request is built
        // with an empty base URL instead of stopping.
        try {
            baseURL = NetUtils.httpsURL(vropsConfig.getLocation());
        } catch (MalformedURLException e) {
            logger.error("Error building url due to garbage in vROPs config", e);
        }

        VropsAlertMatcher vropsAlertMatcher = new VropsAlertMatcher(new VropsSuiteApiRequest(
                baseURL, vropsConfig.getUsername(), vropsConfig.unencryptedPassword(),
                vropsConfig.isVerifySslCertificate()));

        // Each match returned for the alert and the per-message field objects becomes one suite
        // notification for its resource ID, carrying the match's reason.
        List<VropsAlertMatcher.Match> matches =
                vropsAlertMatcher.matchesForAlert(alert, messagesFields);
        for (VropsAlertMatcher.Match match : matches) {
            logger.trace("notify for " + OPS_PRODUCT_NAME + " resource " + match.getResourceId());
            notifications.add(new SimpleNotification(new VropsSuiteNotification(
                    new VropsSuiteNotificationProvider(match.getResourceId()), alert, url,
                    match.getReason())));
        }
    }

    /**
     * Builds the payload for the log notification: name, info, recommendation, hit count and the
     * two URLs at top level, plus Data as an array of each message's JSON, which is empty when
     * there are no messages.
     */
    protected ObjectNode getMessagesJson() {
        ObjectNode messagesJson = JsonUtils.newObject();
        messagesJson.put(JSON_ALERT_NAME, alert.getName());
        messagesJson.put(JSON_ALERT_INFO, alert.getInfo());
        messagesJson.put(JSON_ALERT_RECOMMENDATION, alert.getRecommendation());
        messagesJson.put(JSON_ALERT_HIT_COUNT, alert.getHitCount());
        messagesJson.put(JSON_ALERT_URL, url);
        messagesJson.put(JSON_ALERT_EDIT_URL, editUrl);

        ArrayNode messageDataJson = JsonUtils.newArray();
        if (null != this.processResult && null != this.processResult.messageData) {
            for (AlertMessage message : this.processResult.messageData) {
                messageDataJson.add(message.getJSON());
            }
        }

        messagesJson.set(JSON_ALERT_DATA, messageDataJson);
        return messagesJson;
    }

    /**
     * Central logging helper: highVerbosity picks info over trace, and logVrops also writes the
     * same line to the second logger at that level.
     */
    private void log(String message, boolean highVerbosity, boolean logVrops) {
        if (highVerbosity) {
            logger.info(message);
            if (logVrops) {
                vrops_logger.info(message);
            }
        } else {
            logger.trace(message);
            if (logVrops) {
                vrops_logger.trace(message);
            }
        }
    }

    /**
     * Serialises the complete JSON of every message into one array string; with no result or no
     * messages it returns an empty JSON array.
     */
    public String getMessages() {
        ArrayNode messageDataJson = JsonUtils.newArray();
        if (null != this.processResult && null != this.processResult.messageData) {
            this.processResult.messageData.forEach(message -> {
                messageDataJson.add(AlertMessage.getCompleteAlertMessageJson(message));
            });
        }
        return messageDataJson.toString();
    }

    public String getResultUrl() {
        return url;
    }
}
