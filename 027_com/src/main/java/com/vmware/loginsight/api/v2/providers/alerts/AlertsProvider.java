/*
 * Serves the alerts API: it reads, creates, updates, deletes and test-fires alerts, manages their
 * history records, and lists vROps objects. Alerts come from two sources: stored alerts read
 * through the AlertDAO, and alerts shipped in content packs from the content-pack cache, whose ids
 * are generated when they are looked up. findAlert is the shared lookup for single alerts. It
 * tries the store first and then the content packs, and its Boolean tells callers whether the
 * alert is already stored. Callers then either update the stored row or save a first stored copy
 * of a content-pack alert. Storage and lookup failures reach callers as ApiProvidersException
 * carrying an HTTP-style code.
 */
package com.vmware.loginsight.api.v2.providers.alerts;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertHistoryRecord;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.vrops.VropsAdapter;
import com.vmware.loginsight.commons.vrops.VropsResource;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.WebhookDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.EmailNotificationProvider;
import com.vmware.loginsight.notifications.EventAlert;
import com.vmware.loginsight.notifications.Notification;
import com.vmware.loginsight.notifications.NotificationResponse;
import com.vmware.loginsight.notifications.VropsNotificationProvider;
import com.vmware.loginsight.notifications.WebhookNotificationProvider;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.scheduled.ScheduledQueryAlert;
import com.vmware.loginsight.vropssuite.VropsSuiteNotificationProvider;
import com.vmware.loginsight.web.piql.DateFilterPreset;
import com.vmware.loginsight.web.search.LogSearchParamsBuilder;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;
import com.vmware.loginsight.web.search.QueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class AlertsProvider {
    private final static Logger logger = CustomLogger.getLogger(AlertsProvider.class);

    private static final AuditLogger auditLogger = new AuditLogger();
    /**
     * Created lazily by getInstance, which holds the class lock, so concurrent first calls share
     * one instance.
     */
    private static AlertsProvider _instance = null;
    private static final String defaultInternalErrorMessage = "Failed to process request.";
    /**
     * Filled by the overridable getAlertsDao while fields are initialized, so an override runs
     * before any subclass constructor body or subclass field initializer.
     */
    private final AlertDAO alertDao = getAlertsDao();

    /**
     * Protected so subclasses can override getAlertsDao or getCpAlerts; other callers go through
     * getInstance.
     */
    protected AlertsProvider() {
    }

    public synchronized static AlertsProvider getInstance() {
        if (_instance == null) {
            _instance = new AlertsProvider();
        }
        return _instance;
    }

    /**
     * Get all stored alerts together with content-pack alerts.
     *
     * @param user - authorized user.
     * @return - list of all alerts.
     * @throws ApiProvidersException
     */
    public List<AlertsResponse> getAlerts(RBACUser user) throws ApiProvidersException {
        try {
            // Stored alerts come first in the result; content-pack alerts are appended after them.
            List<AlertsResponse> alerts = alertDao.getAllAlerts().stream().map(AlertsResponse::new).collect(Collectors.toList());

            // Stored alerts with a namespace are stored copies of content-pack alerts, such as
            // those saved by updateAlert or batchSubscribe for an alert that was not yet stored.
            List<AlertsResponse> enabledCpAlerts = alerts.stream()
                    .filter(a -> a.getContentPackNamespace() != null)
                    .collect(Collectors.toList());

            // Each call refreshes the content-pack cache, so newly installed packs show up without
            // a restart.
            List<Pair<ContentPack, List<Alert>>> cpAlerts = getCpAlerts();
            // Generate predetermined ids.
            cpAlerts.forEach(alertsByContentPack -> alertsByContentPack.second.forEach((Alert alert) -> {
                alert.setContentPackNamespace(alertsByContentPack.first.getNamespace());
                alert.setId(alert.generateUUIDIfNotExists());
            }));
            // Exclude duplicates.
            cpAlerts.forEach(alertsByContentPack ->
                    alerts.addAll(alertsByContentPack.second.stream()
                            .map(AlertsResponse::new)
                            .filter(a -> enabledCpAlerts.stream().filter(c -> c.getContentPackNamespace().equals(a.getContentPackNamespace()) && c.getName().equals(a.getName())).findAny().orElse(null) == null)
                            .collect(Collectors.toList()))
            );

            // Chart queries still written as PIQL text are turned into JSON on the response
            // objects, using the requesting user to build the search parameters.
            for (AlertsResponse alert : alerts) {
                piqlQueryToJson(alert, User.fromRBACUser(user));
            }

            return alerts;
        } catch (CassandraException e) {
            logger.error("Error getting all alerts", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Try to find alert in stored alerts. Then content-pack's.
     *
     * @param user      - authorized user.
     * @param alertUuid - system uuid of an alert.
     * @return alert matching provided uuid.
     * @throws ApiProvidersException - 404 code if alert not found.
     */
    public AlertsResponse getAlert(RBACUser user, UUID alertUuid) throws ApiProvidersException {
        // Works for stored and content-pack alerts alike; an unknown id already fails inside
        // findAlert with 404.
        AlertsResponse alert = new AlertsResponse(this.findAlert(alertUuid).first);
        piqlQueryToJson(alert, User.fromRBACUser(user));
        return alert;
    }

    /**
     * Find alert in stored or content-pack's alerts.
     *
     * @param alertUuid - UUID.
     * @return alert if found.
     * @throws ApiProvidersException - 404 code if alert not found.
     */
    private Pair<Alert, Boolean> findAlert(UUID alertUuid) throws ApiProvidersException {
        Alert alert;
        try {
            // A null result means the alert is not stored, and only then are the content packs
            // searched.
            alert = alertDao.getAlert(alertUuid);
            if (null == alert) {
                // Linear scan over every pack alert; the first one whose generated id equals the
                // requested one wins. It is returned with false because it is not stored.
                for (Pair<ContentPack, List<Alert>> cpAlerts : getCpAlerts()) {
                    for (Alert cpAlert : cpAlerts.second) {
                        // The namespace is set before the id is generated, the same order
                        // getAlerts uses, so both produce the same id.
                        cpAlert.setContentPackNamespace(cpAlerts.first.getNamespace());
                        if (alertUuid.equals(cpAlert.generateUUIDIfNotExists())) {
                            // Pins the id to the requested value so later saves of this alert keep
                            // the id the caller used.
                            cpAlert.setId(alertUuid);
                            return new Pair<>(cpAlert, false);
                        }
                    }
                }
                // Reached only when neither the store nor any content pack has the id.
                String errorMessage = "Cannot find alert '" + alertUuid + "'";
                logger.error(errorMessage);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, errorMessage);
            }
        } catch (Exception e) {
            logger.error("Error getting alert", e);
            if (e instanceof ApiProvidersException) {
                throw (ApiProvidersException) e;
            } else {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
            }
        }
        // True marks a stored alert; callers use it to choose between updateAlert and saveAlert.
        return new Pair<>(alert, true);
    }

    /**
     * Create new serialized LogSearchParamsHelper object if needed.
     */
    private void piqlQueryToJson(AlertsResponse alert, User user) {
        // Converts only a non-empty chart query that is not already JSON, so running it twice on
        // the same response changes nothing the second time.
        if (alert.getQuery() != null && StringUtils.notEmpty(alert.getQuery().getChartQuery()) && !QueryUtil.queryIsJson(alert.getQuery().getChartQuery())) {
            LogSearchParamsBuilder builder = new LogSearchParamsBuilder();
            LogSearchParamsHelper paramsHelper = builder.constructFromQuery(alert.getQuery().getChartQuery(), user);
            // Builds a custom window that ends now and spans the search period. For example, with
            // now = 1,000,000 and a period of 300,000, the start is 700,001 and the end is
            // 1,000,000.
            paramsHelper.setDateFilterPreset(DateFilterPreset.CUSTOM);
            long currentTimeMillis = System.currentTimeMillis();
            paramsHelper.setEndTimeMillis(currentTimeMillis);
            paramsHelper.setStartTimeMillis(currentTimeMillis - alert.getSearchPeriod() + 1);
            ObjectNode obj = paramsHelper.toInteractiveAnalyticsJsonObject();
            // Replaces the query text on the response object with the serialized search
            // parameters.
            alert.getQuery().setChartQuery(obj.toString());
        }
    }

    /**
     * Called from the field initializer above, once per instance; overriding it swaps the DAO used
     * by every method except createAlert.
     */
    protected AlertDAO getAlertsDao() {
        return new AlertDAO();
    }

    /**
     * Refreshes the cache on every call; getAlerts calls it once, and findAlert calls it only when
     * the store has no match.
     */
    protected List<Pair<ContentPack, List<Alert>>> getCpAlerts() {
        return ContentPackManager.getAndRefreshCache().getAlerts();
    }

    /**
     * Create new alert for user.
     *
     * @param req  - alert request.
     * @param user - authorized user.
     * @return alert owned by user.
     * @throws ApiProvidersException
     */
    public Alert createAlert(AlertsRequest req, RBACUser user) throws ApiProvidersException {
        // The owner is always the requesting user, whatever convertToDO filled in.
        Alert newAlert = req.convertToDO(User.fromRBACUser(user));
        newAlert.setOwner(User.fromRBACUser(user));

        try {
            // Saves through a new AlertDAO rather than the alertDao field, so a getAlertsDao
            // override does not affect creation.
            final AlertDAO alertDAO = new AlertDAO();
            final UUID uuid = alertDAO.saveAlert(newAlert);
            // Alerts without a namespace are reported as "User created" in the audit log;
            // updateAlert, deleteAlert and batchSubscribe use the same convention.
            auditLogger.logAudit("Created alert '" + newAlert.getName() + "', Namespace: '" + Optional.ofNullable(newAlert.getContentPackNamespace()).orElse("User created") + "'", user);
            // Re-reads the alert by the id returned from the save, so the caller gets the stored
            // state.
            return alertDAO.getAlert(uuid);
        } catch (CassandraException ex) {
            // The caller gets only the generic message; the Cassandra error text is not passed on.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, defaultInternalErrorMessage);
        }
    }

    /**
     * Update single stored alert or content-pack alert.
     *
     * @param alertId - system UUID.
     * @param req     - alert request.
     * @param user    - authorized user.
     * @return an alert with a new field values.
     * @throws ApiProvidersException
     */
    public AlertsResponse updateAlert(UUID alertId, AlertsRequest req, RBACUser user) throws ApiProvidersException {
        // Unknown ids fail here with 404 before anything is changed.
        final Pair<Alert, Boolean> alert = findAlert(alertId);

        // Works on a copy so the found alert stays untouched; the copy serves as the previous
        // state for updateAlert and as the source of defaults.
        Alert oldAlert = new Alert(alert.first);

        // For content-pack alerts only enabled, recipients and type may be sent; any of the listed
        // fields in the request leads to 400.
        if (oldAlert.getContentPackNamespace() != null &&
                (req.getName() != null || req.getInfo() != null || req.getRecommendation() != null || req.getQuery() != null || req.getSearchPeriod() != null
                        || req.getHitOperator() != null || req.getHitCount() != null)) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    "It is not allowed to update contentPack alert except 'enabled' and 'recipients' parameters");
        }

        // Partial update: each field missing from the request is filled from the old alert, so
        // convertToDO always sees a complete request and omitted fields keep their values.
        if (req.isEnabled() == null) {
            req.setEnabled(oldAlert.getEnabled());
        }

        if (req.getRecipients() == null) {
            req.setRecipients(new AlertRecipients(oldAlert));
        } else {
            if (req.getRecipients().getEmails() == null) {
                req.getRecipients().setEmails(StringUtils.empty(oldAlert.getEmails()) ? new ArrayList<>() : Arrays.asList(oldAlert.getEmails().split("\\s*(,|\\s)\\s*")));
            }
            if (req.getRecipients().getWebhookIds() == null) {
                req.getRecipients().setWebhookIds(oldAlert.getWebhookIds());
            }
            if (req.getRecipients().getVrops() == null) {
                // Rebuilds the vROps target from the old alert's five vROps fields when the
                // request gives recipients without one.
                req.getRecipients().setVrops(new AlertRecipients.Vrops(oldAlert.getVcopsResourceName(), oldAlert.getVcopsResourceKindKey(), oldAlert.getVcopsCriticality(), oldAlert.isAutoClearAlertAfterTimeout(), oldAlert.getAutoClearAlertsTimeoutMinutes()));
            }
        }

        if (req.getName() == null) {
            req.setName(oldAlert.getName());
        }
        if (req.getInfo() == null) {
            req.setInfo(oldAlert.getInfo());
        }
        if (req.getRecommendation() == null) {
            req.setRecommendation(oldAlert.getRecommendation());
        }
        if (req.getSearchPeriod() == null) {
            req.setSearchPeriod(oldAlert.getSearchPeriod());
        }
        if (req.getHitCount() == null) {
            // The stored hit count is narrowed to int to fit the request field.
            req.setHitCount((int) oldAlert.getHitCount());
        }
        if (req.getHitOperator() == null) {
            req.setHitOperator(oldAlert.getHitOperator());
        }
        if (req.getQuery() == null) {
            req.setQuery(new AlertQuery(oldAlert.getChartQuery(), oldAlert.getMessageQuery()));
        }
        if (req.getType() == null) {
            req.setType(oldAlert.getAlertType());
        }

        // Id, owner and namespace always come from the old alert, so a request cannot change them.
        // A content-pack alert keeps its namespace, which lets getAlerts hide the pack original.
        Alert newAlert = req.convertToDO(User.fromRBACUser(user));
        newAlert.setId(oldAlert.getId());
        newAlert.setOwner(oldAlert.getOwner());
        newAlert.setContentPackNamespace(oldAlert.getContentPackNamespace());

        try {
            // Stored alerts are updated against their previous state; a content-pack alert is
            // saved for the first time under its generated id.
            if (alert.second) {
                alertDao.updateAlert(newAlert, oldAlert);
            } else {
                alertDao.saveAlert(newAlert);
            }
        } catch (CassandraException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, defaultInternalErrorMessage);
        }

        final StringBuilder logMessage = new StringBuilder().append("Updated alert '").append(newAlert.getName()).append("'");
        // A rename is added to the audit message with the old name.
        final boolean nameChanged = !newAlert.getName().equals(oldAlert.getName());
        if (nameChanged) {
            logMessage.append(". Changed name from '").append(oldAlert.getName()).append("'");
        }
        logMessage.append(", Namespace: '" + Optional.ofNullable(newAlert.getContentPackNamespace()).orElse("User created") + "'");
        auditLogger.logAudit(logMessage.toString(), user);

        // Built from the in-memory alert and not re-read from the store, unlike createAlert.
        return new AlertsResponse(newAlert);
    }

    /**
     * Delete alert on behalf of provided user.
     *
     * @param rbacUser  - requesting user.
     * @param alertUuid - system UUID of the alert to be deleted.
     * @throws ApiProvidersException
     */
    public void deleteAlert(RBACUser rbacUser, UUID alertUuid) throws ApiProvidersException {
        logger.info("Got a request to delete alert '" + alertUuid + "' from user '" + rbacUser.getId() + "'");
        // Called outside the try block, so a 404 from findAlert reaches the caller unchanged.
        Alert alert = findAlert(alertUuid).first;
        try {
            // Refuses every alert with a namespace, including stored copies of content-pack
            // alerts. The exception is caught by the catch below and rethrown with code 500 and
            // the same message.
            if (StringUtils.notEmpty(alert.getContentPackNamespace())) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Cannot delete content pack alert");
            }
            // Deletion is keyed by the alert's owner together with its id.
            alertDao.deleteAlert(alert.getOwner(), alertUuid);
            auditLogger.logAudit("Deleted alert '" + alert.getName() + "', Namespace: '" + Optional.ofNullable(alert.getContentPackNamespace()).orElse("User created") + "'", rbacUser);
        } catch (Exception e) {
            logger.error("Error deleting alert", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Subscribe or unsubscribe to alerts.
     *
     * @param req     - batch update request.
     * @param rbacUser - authorized user.
     * @return updated alerts ids.
     */
    public List<UUID> batchSubscribe(AlertBatchUpdateRequest req, RBACUser rbacUser) throws ApiProvidersException {
        final List<UUID> updatedAlertIds = new ArrayList<>();

        // A request without ids updates nothing and returns an empty list.
        if (req.getIds() == null) {
            return updatedAlertIds;
        }

        for (UUID alertId : req.getIds()) {
            // An unknown id throws out of the whole batch; alerts already saved earlier in the
            // loop stay saved.
            final Pair<Alert, Boolean> alert = findAlert(alertId);
            // Works on a copy; the original stays as the previous state passed to updateAlert.
            Alert newAlert = new Alert(alert.first);

            // 1. If enabled - subscribe, else unsubscribe
            if (req.getEnabled() != null) {
                newAlert.setEnabled(req.getEnabled());
                newAlert.setEmailEnabled(req.getEnabled());
                // vROps notification is switched on only when a resource kind key exists. The key
                // comes from the request's vROps block if one is given, otherwise from the alert.
                // For example, enabled=true with no vROps block and an empty stored key gives
                // vcopsEnabled=false.
                final boolean mustEnable = (req.getRecipients() != null && req.getRecipients().getVrops() != null) ? StringUtils.notEmpty(req.getRecipients().getVrops().getVcopsResourceKindKey()) : StringUtils.notEmpty(newAlert.getVcopsResourceKindKey());
                newAlert.setVcopsEnabled(req.getEnabled() && mustEnable);
                newAlert.setWebhookEnabled(req.getEnabled());
            }

            // 2. Update recipients settings:
            if (req.getRecipients() != null) {
                if (req.getRecipients().getEmails() != null) {
                    req.getRecipients().setupEmailComponents(newAlert, true);
                }
                if (req.getRecipients().getWebhookIds() != null) {
                    req.getRecipients().setupWebhookComponents(newAlert, true);
                }
                if (req.getRecipients().getVrops() != null) {
                    // A vROps block without a kind key clears the target: the null key, name and
                    // criticality are copied over and vROps notification is turned off.
                    if (req.getRecipients().getVrops().getVcopsResourceKindKey() == null) {
                        newAlert.setVcopsResourceKindKey(req.getRecipients().getVrops().getVcopsResourceKindKey());
                        newAlert.setVcopsResourceName(req.getRecipients().getVrops().getVcopsResourceName());
                        newAlert.setVcopsCriticality(req.getRecipients().getVrops().getVcopsCriticality());
                        newAlert.setVcopsEnabled(false);
                    } else {
                        req.getRecipients().setupVcopsComponents(newAlert);
                    }
                }
            }

            try {
                // Same choice as in updateAlert: a first save for content-pack alerts, and an
                // update against the old state for stored ones.
                if (!alert.second) {
                    alertDao.saveAlert(newAlert);
                } else {
                    alertDao.updateAlert(newAlert, alert.first);
                }
                updatedAlertIds.add(newAlert.getId());
                auditLogger.logAudit("Updated enabled flag for alert '" + newAlert.getName() + "', Namespace: '" + Optional.ofNullable(newAlert.getContentPackNamespace()).orElse("User created") + "'", rbacUser);
            } catch (Exception ex) {
                logger.error("Error updating alert with id: " + alertId.toString(), ex);
            }
        }
        return updatedAlertIds;
    }

    /**
     * Run test alert.
     *
     * @param req  - alert request.
     * @param user - authorized user.
     * @return notification responses. Possible notifications are: webhook, email, vROps.
     * @throws ApiProvidersException
     */
    public ArrayNode testAlert(AlertsRequest req, RBACUser user) throws ApiProvidersException {
        // Only notifications from these four provider types appear in the result; others are still
        // sent but are not reported.
        final HashSet<String> notificationProviderNames = new HashSet<>(Arrays.asList(
                WebhookNotificationProvider.class.getSimpleName(),
                EmailNotificationProvider.class.getSimpleName(),
                VropsNotificationProvider.class.getSimpleName(),
                VropsSuiteNotificationProvider.class.getSimpleName()
        ));

        // A test may be sent without a name; "Test Alert" fills in an empty one.
        if (StringUtils.empty(req.getName())) {
            req.setName("Test Alert");
        }
        // Email and webhook are always enabled for a test, while vROps is enabled only when the
        // request names a non-empty resource kind key.
        Alert alert = req.convertToDO(User.fromRBACUser(user));
        alert.setEnabled(true);
        alert.setEmailEnabled(true);
        alert.setWebhookEnabled(true);
        final boolean mustEnable = (req.getRecipients() != null && req.getRecipients().getVrops() != null) && StringUtils.notEmpty(req.getRecipients().getVrops().getVcopsResourceKindKey());
        alert.setVcopsEnabled(mustEnable);

        final WebhookDAO webhookDAO = new WebhookDAO();
        final AlertsConfig alertsConfig;
        final VropsConfig vropsConfig;
        // Both configurations are needed to build the event; a missing one yields 500.
        try {
            alertsConfig = APIConfigManager.getInstance().getAlertsConfig();
            vropsConfig = APIConfigManager.getInstance().getVRopsConfig();
        } catch (MissingConfigurationException ex) {
            logger.error("Unable to get alert configuration", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Failed to process request");
        }

        final ArrayNode arr = JsonUtils.newArray();

        // The event is built with the current time and is marked as a test before any notification
        // is created.
        final EventAlert event = new ScheduledQueryAlert(alertsConfig, vropsConfig, alert, null, null, null, System.currentTimeMillis(), webhookDAO);
        event.setTestMode(true);

        // Each notification is marked as a test and given the current configurations before it is
        // sent.
        for (Notification notification : event.createNotifications(true)) {
            notification.setTestNotification(true);
            notification.getProvider().setConfiguration(APIConfigManager.getInstance().getCurrentConfigurations());

            NotificationResponse response;
            try {
                response = notification.sendNotification();
            } catch (Exception e) {
                logger.error("Error sending notification of type '" + notification.getProvider().getClass().getName() + "'", e);
                response = new NotificationResponse(false);
                response.setErrorMessage(e.getMessage());
                response.setErrorType(e.getClass().getSimpleName());
            }

            final ObjectNode json = JsonUtils.newObject();
            final String notificationProviderClass = notification.getProvider().getClass().getSimpleName();
            if (notificationProviderNames.contains(notificationProviderClass)) {
                json.put("notificationType", notificationProviderClass);
                // The response object is turned into JSON by Jackson's valueToTree.
                json.set("response", new ObjectMapper().valueToTree(response));
                arr.add(json);
            }
        }
        return arr;
    }

    /**
     * Get alert history records for provided alert.
     *
     * @param alertUuid     - alert system UUID.
     * @param limit         - number of total records for a page.
     * @param fromTimestamp - from which date to fetch records.
     * @return alert history records for provided alert.
     * @throws ApiProvidersException
     */
    public List<AlertHistoryRecord> getAlertHistoryRecords(UUID alertUuid, int limit, long fromTimestamp) throws ApiProvidersException {
        // Used only for its 404 check, which means history is available for content-pack alerts as
        // well; the result is discarded.
        findAlert(alertUuid);
        try {
            // Limit and start timestamp go to the DAO unchanged.
            return alertDao.getAlertHistoryRecords(alertUuid, limit, fromTimestamp);
        } catch (Exception e) {
            logger.error("Error getting alert history records", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Get specific history record.
     *
     * @param alertUuid       - system uuid.
     * @param recordTimestamp - trigger time.
     * @return single history record matching a predetermined parameters.
     * @throws ApiProvidersException - 404 if supplied alert not found.
     */
    public AlertHistoryRecord getAlertHistoryRecord(UUID alertUuid, long recordTimestamp) throws ApiProvidersException {
        findAlert(alertUuid);
        try {
            final AlertHistoryRecord record = alertDao.getAlertHistoryRecord(alertUuid, recordTimestamp);
            // The catch below handles only CassandraException, so this 404 reaches the caller as
            // it is.
            if (null == record) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, "Cannot find record");
            } else {
                return record;
            }
        } catch (CassandraException e) {
            logger.error("Error getting alert history record", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Update the record's acknowledged field.
     *
     * @param alertUuid       - system uuid.
     * @param recordTimestamp - trigger time.
     * @param record          - update request.
     * @throws ApiProvidersException - 404 if supplied alert not found.
     */
    public void updateAlertHistoryRecord(UUID alertUuid, long recordTimestamp, AlertHistoryRecord record) throws ApiProvidersException {
        // Reads the existing record first, so a missing alert or record gives 404. Only the
        // acknowledged flag is taken from the request; the other fields in the request are
        // ignored.
        final AlertHistoryRecord existingRecord = getAlertHistoryRecord(alertUuid, recordTimestamp);
        existingRecord.setAcknowledged(record.isAcknowledged());
        try {
            alertDao.updateAlertHistoryRecord(existingRecord);
        } catch (CassandraException e) {
            logger.error("Error updating alert history record", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Delete {@link AlertHistoryRecord} that match the alert UUID and timestamp.
     *
     * @param alertUuid       - system uuid.
     * @param recordTimestamp - trigger time.
     * @throws ApiProvidersException - 404 if supplied alert not found.
     */
    public void deleteAlertHistoryRecord(UUID alertUuid, long recordTimestamp) throws ApiProvidersException {
        // Confirms the alert exists first; any failure of the delete itself becomes 500.
        findAlert(alertUuid);
        try {
            alertDao.deleteAlertHistoryRecord(alertUuid, recordTimestamp);
        } catch (Exception e) {
            logger.error("Error deleting alert history record", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    public ArrayNode loadVropsObjects(String nameFilter, boolean activeOnly, Integer pageSize, Integer pageNumber, VropsConfig vRopsConfig) throws ApiProvidersException {
        ArrayNode vropsObjectsArray = JsonUtils.newArray();
        try {
            // Normalizes the inputs: a null filter becomes empty, a null or negative page size
            // becomes -1, and a null or negative page number becomes 0.
            if (nameFilter == null) {
                nameFilter = "";
            }

            if (pageSize == null || pageSize < 0) {
                pageSize = -1;
            }

            if (pageNumber == null || pageNumber < 0) {
                pageNumber = 0;
            }

            // The adapter is built from the caller's configuration; the other four factory
            // arguments are null.
            final VropsAdapter adapter = VropsAdapter.factory(vRopsConfig, null, null, null, null);
            final VropsResource[] resources = adapter.lookupResources(nameFilter, activeOnly, pageSize, pageNumber);
            // Sorting happens after the lookup, so the case-insensitive order by raw resource text
            // holds only within the returned page.
            Arrays.sort(resources, new Comparator<VropsResource>() {
                @Override
                public int compare(VropsResource item1, VropsResource item2) {
                    return item1.getRawResource().compareToIgnoreCase(item2.getRawResource());
                }
            });
            for (VropsResource resource : resources) {
                final ObjectNode obj = JsonUtils.newObject();
                // Each resource becomes a label holding its name and detailText holding its
                // resource string.
                obj.put("label", resource.getResourceName());
                obj.put("detailText", resource.getResourceString());
                vropsObjectsArray.add(obj);
            }
            return vropsObjectsArray;
        } catch (Exception e) {
            logger.error("Failed to load vROps object list", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Failed to load vROps object list");
        }
    }
}
