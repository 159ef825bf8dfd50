/*
 * Serves the alert API layer: it lists, reads, creates and deletes alerts, manages alert history
 * records and links webhooks to alerts, turning storage failures into ApiProvidersException with
 * an HTTP code. One lazily created instance holds an AlertDAO, obtained through an overridable
 * factory method, and a WebhookDAO. Most per-alert operations first call findAlert, so an unknown
 * UUID becomes NOT_FOUND before the DAO is touched. createAlert fills a new Alert from an
 * AlertsRequest through a fixed chain of setup helpers (email, webhook, vROps, search timings,
 * query), each of which can stop the request with BAD_REQUEST. It then saves the alert and reloads
 * it. getAllAlerts merges stored alerts with content-pack alerts from a cache that it refreshes.
 */
package com.vmware.loginsight.api.providers.alerts;

import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.BAD_REQUEST;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.INTERNAL_ERROR;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.NOT_FOUND;
import static com.vmware.loginsight.commons.StringUtils.empty;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertHistoryRecord;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.piql.PiqlException;
import com.vmware.loginsight.api.piql.SimplifiedQueryBuilder;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ValidationHelper;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.HitOperator;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.exceptions.ParsingException;
import com.vmware.loginsight.commons.json.JsonParsingRuntimeException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.vrops.VropsAdapter;
import com.vmware.loginsight.commons.vrops.VropsResource;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.WebhookDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.piql.DateFilterPreset;
import com.vmware.loginsight.web.piql.SimplifiedQuery;
import com.vmware.loginsight.web.search.LogSearchParamsBuilder;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;
import com.vmware.loginsight.web.search.QueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * An internal layer of the Rest API of Log Insight, which performs a logic of alerts data manipulation.
 */
public class AlertsProvider {

    private static final Logger logger = CustomLogger.getLogger(AlertsProvider.class);
    /**
     * Shared by all requests; it writes an audit entry after each successful create or delete.
     */
    private static final AuditLogger auditLogger = new AuditLogger();

    /**
     * Set once by getInstance and then reused for the life of the class.
     */
    private static AlertsProvider _instance = null;
    /**
     * Returned to callers instead of the storage error text when saving a new alert fails.
     */
    private static final String defaultInternalErrorMessage = "Failed to process request.";
    /**
     * Checked with List.contains, which uses equals, so matching is exact and case-sensitive:
     * "Critical" is rejected, "critical" is accepted.
     */
    private static final List<String> PERMITTED_CRITICALITY_LIST = Arrays.asList("none", "info", "warning", "immediate", "critical");

    // DAOs
    private final AlertDAO alertDao;
    private final WebhookDAO webhookDao;

    /**
     * alertDao comes from getAlertsDao, so a subclass can supply its own DAO. Because that
     * override runs inside this constructor, it runs before the subclass's own fields are
     * initialized.
     */
    protected AlertsProvider() {
        // Initialize DAOs
        alertDao = getAlertsDao();
        webhookDao = new WebhookDAO();
    }

    /**
     * Being synchronized means that concurrent first calls still create only one instance.
     */
    public static synchronized AlertsProvider getInstance() {
        if (_instance == null) {
            _instance = new AlertsProvider();
        }

        return _instance;
    }


    /**
     * Get all alerts configured by a specified user.
     *
     * @param rbacUser
     *            A user who has an access to alerts. All alerts, which are available to the user and owned by the
     *            user, are returned.
     * @return A list of alerts.
     */
    public List<AlertApiProxy> getAlerts(RBACUser rbacUser) throws ApiProvidersException {
        try {
            // The RBAC user is converted to a User for the DAO query, and each stored Alert is
            // wrapped in an AlertApiProxy.
            return alertDao.getAllAlerts(User.fromRBACUser(rbacUser)).stream()
                    .map(AlertApiProxy::new)
                    .collect(Collectors.toList());
        } catch (CassandraException e) {
            logger.error("Error getting all alerts for user", e);
            // Storage failures reach the caller as INTERNAL_ERROR carrying the storage exception's
            // message.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Get all alerts configured by all users.
     *
     * @return A list of alerts.
     */
    public List<AlertApiProxy> getAllAlerts(
    ) throws ApiProvidersException {

        try {
            // Stored alerts of every user, not filtered by owner.
            final List<AlertApiProxy> alerts =
                    alertDao.getAllAlerts().stream().map(AlertApiProxy::new).collect(Collectors.toList());

            // Stored alerts that carry a content pack namespace. The merge below checks pack
            // alerts against these, and the non-null filter lets the merge call equals on the
            // namespace without a null check.
            final List<AlertApiProxy> enabledCpAlerts = alerts.stream()
                    .filter(a -> a.getContentPackNamespace() != null)
                    .collect(Collectors.toList());

            // Calling getCpAlerts refreshes the content pack cache, so every call to this method
            // pays for a refresh.
            final List<Pair<ContentPack, List<Alert>>> cpAlerts = getCpAlerts();
            // Each pack alert is tagged with its pack's namespace before it is wrapped, so the
            // proxies carry the namespace used in the match below.
            cpAlerts.forEach(alertsByContentPack -> alertsByContentPack.second.forEach(
                    alert -> alert.setContentPackNamespace(alertsByContentPack.first.getNamespace())));
            // A pack alert is added only when no stored alert has the same namespace and name. For
            // example, if pack "ns1" defines "Disk full" and a stored alert with namespace "ns1"
            // and name "Disk full" exists, only the stored one is returned.
            cpAlerts.forEach(alertsByContentPack -> alerts.addAll(alertsByContentPack.second.stream()
                    .map(AlertApiProxy::new)
                    .filter(a -> enabledCpAlerts.stream()
                            .filter(c -> c.getContentPackNamespace().equals(a.getContentPackNamespace())
                                    && c.getName().equals(a.getName()))
                            .findAny()
                            .orElse(null) == null)
                    .collect(Collectors.toList())));

            // Stored alerts come first, followed by pack-only alerts in cache order.
            return alerts;
        } catch (CassandraException e) {
            logger.error("Error getting all alerts", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }

    }

    /**
     * Get an alert by its UUID.
     *
     * @param alertUuid
     *            An UUID of an alert to retrieve.
     */
    public AlertApiProxy getAlert(UUID alertUuid) throws ApiProvidersException {
        // findAlert throws NOT_FOUND for an unknown UUID, so a proxy is never built around null.
        return new AlertApiProxy(findAlert(alertUuid));
    }

    /**
     * Get a specified amount of the history records for a specified alert.
     *
     * @param alertUuid
     *            An UUID of an alert. Records of the alert are returned.
     * @param limit
     *            A maximum number of history records to return.
     * @param fromTimestamp
     *            A timestamp to start search from.
     */
    public List<AlertHistoryRecordResponse> getAlertHistoryRecords(
            UUID alertUuid,
            int limit,
            long fromTimestamp) throws ApiProvidersException {

        // Called only for its NOT_FOUND check; the returned alert is discarded.
        findAlert(alertUuid);

        try {
            // limit and fromTimestamp go to the DAO unchecked; this method applies no range rules
            // to them.
            return alertDao.getAlertHistoryRecords(alertUuid, limit, fromTimestamp).stream()
                    .map(AlertHistoryRecordResponse::new)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any exception, not only storage ones, becomes INTERNAL_ERROR.
            logger.error("Error getting alert history records", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Delete a specified alert history record.
     *
     * @param alertUuid
     *            An UUID of an alert.
     * @param recordTimestamp
     *            A record timestamp.
     */
    public void deleteAlertHistoryRecord(
            UUID alertUuid,
            long recordTimestamp) throws ApiProvidersException {

        // Confirms the alert exists before deleting, so an unknown alert gives NOT_FOUND rather
        // than a silent delete.
        findAlert(alertUuid);

        try {
            alertDao.deleteAlertHistoryRecord(alertUuid, recordTimestamp);
        } catch (Exception e) {
            logger.error("Error deleting alert history record", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Get a specified alert history record.
     *
     * @param alertUuid
     *            An UUID of an alert.
     * @param recordTimestamp
     *            A record timestamp.
     * @return Requested alert history record. A NOT_FOUND error is thrown if the record does not exist.
     */
    public AlertHistoryRecord getAlertHistoryRecord(
            UUID alertUuid,
            long recordTimestamp) throws ApiProvidersException {

        // A missing alert and a missing record both produce NOT_FOUND, the alert being checked
        // first.
        findAlert(alertUuid);

        try {
            AlertHistoryRecord record = alertDao.getAlertHistoryRecord(alertUuid, recordTimestamp);

            // A null from the DAO means no record exists at that timestamp for this alert.
            if (null == record) {
                throw new ApiProvidersException(NOT_FOUND, "Cannot find record");
            }

            return record;
        } catch (CassandraException e) {
            logger.error("Error getting alert history record", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Get all webhooks related to an alert.
     *
     * @param alertId
     *            An UUID of an alert.
     */
    public List<Webhook> getAlertWebhooks(UUID alertId) throws ApiProvidersException {
        try {
            // Unlike the history methods, this does not call findAlert, so an unknown alert id is
            // passed straight to the DAO.
            return webhookDao.getWebhooksByAlertId(alertId);
        } catch (Exception e) {
            logger.error("Error getting alert webhooks", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Add a webhook to an alert.
     *
     * @param alertId
     *            An UUID of an alert.
     * @param webHookId
     *            An UUID of the webhook to add.
     */
    public void addWebhookToAlert(
            UUID alertId,
            UUID webHookId) throws ApiProvidersException {
        try {
            // findAlert already raises NOT_FOUND for an unknown alert before any webhook link is
            // written. The webhook id itself is not checked here.
            Alert alert = findAlert(alertId);
            if (alert == null) {
                throw new ApiProvidersException(NOT_FOUND, "Alert not found");
            }
            // Creating list because webhookDao expects List and not UUID
            List<UUID> webhooks = new ArrayList<>();
            webhooks.add(webHookId);
            webhookDao.addWebhooksToAlert(webhooks, alertId);
        } catch (CassandraException e) {
            logger.error("Error getting alert webhooks", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Update a specified alert history record with new metadata.
     *
     * @param alertUuid
     *            An UUID of an alert.
     * @param recordTimestamp
     *            A record timestamp.
     * @param record
     *            An alert history record with new metadata.
     */
    public void updateAlertHistoryRecord(
            UUID alertUuid,
            long recordTimestamp,
            AlertHistoryRecord record) throws ApiProvidersException {

        // Reusing getAlertHistoryRecord gives NOT_FOUND for a missing alert or record. Only the
        // acknowledged flag is taken from the incoming record; its other fields are ignored.
        AlertHistoryRecord existingRecord = getAlertHistoryRecord(alertUuid, recordTimestamp);
        existingRecord.setAcknowledged(record.isAcknowledged());

        try {
            // The stored record, with only its acknowledged flag changed, is written back.
            alertDao.updateAlertHistoryRecord(existingRecord);
        } catch (CassandraException e) {
            logger.error("Error updating alert history record", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Looks up an alert by UUID and throws NOT_FOUND when the DAO returns null. Any other failure
     * becomes INTERNAL_ERROR. Every caller relies on it never returning null.
     */
    private Alert findAlert(UUID alertUuid) throws ApiProvidersException {
        try {
            Alert alert = alertDao.getAlert(alertUuid);

            if (null == alert) {
                String errorMessage = "Cannot find alert '" + alertUuid + "'";
                logger.error(errorMessage);
                throw new ApiProvidersException(NOT_FOUND, errorMessage);
            }
            return alert;
        } catch (Exception e) {
            logger.error("Error getting alert", e);

            // Without this rethrow, the NOT_FOUND raised above would be caught by this same
            // handler and rewrapped as INTERNAL_ERROR. The NOT_FOUND case is logged twice, once
            // above and once here.
            if (e instanceof ApiProvidersException) {
                throw (ApiProvidersException) e;
            }

            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Delete an alert by its UUID.
     *
     * @param rbacUser
     *            A user who requests the deletion.
     * @param alertUuid
     *            An UUID of the alert to delete.
     */
    public void deleteAlert(RBACUser rbacUser, UUID alertUuid) throws ApiProvidersException {

        // rbacUser is dereferenced here, so it must not be null.
        logger.info("Got a request to delete alert '" + alertUuid + "' from user '" + rbacUser.getId() + "'");

        // Kept outside the try so that NOT_FOUND reaches the caller with its own code.
        Alert alert = findAlert(alertUuid);
        try {
            // Alerts that carry a content pack namespace cannot be deleted. This exception is
            // caught by the handler below and rethrown as a new INTERNAL_ERROR with the same
            // message.
            if (StringUtils.notEmpty(alert.getContentPackNamespace())) {
                throw new ApiProvidersException(INTERNAL_ERROR, "Cannot delete content pack alert");
            }
            // Deletion is keyed by the stored owner and the UUID, not by the requesting user.
            alertDao.deleteAlert(alert.getOwner(), alertUuid);
            // Audited only after the delete returns without error.
            auditLogger.logAudit("Deleted alert '" + alert.getName() + "'", rbacUser);
        } catch (Exception e) {
            logger.error("Error deleting alert", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Factory hook that the constructor calls to obtain alertDao.
     */
    protected AlertDAO getAlertsDao() {
        return new AlertDAO();
    }

    /**
     * Refreshes the content pack cache and returns each pack paired with its alerts.
     */
    protected List<Pair<ContentPack, List<Alert>>> getCpAlerts() {
        return ContentPackManager.getAndRefreshCache().getAlerts();
    }

    /**
     * Create an alert from the request given and related to the user given
     *
     * @param request
     *            request with details for the new alert
     * @param owner
     *            the owner of the new alert
     * @return created alert.
     */
    public Alert createAlert(AlertsRequest request, RBACUser owner) throws ApiProvidersException {

        final Alert newAlert = new Alert();
        // The owner is set first because setupQuery later builds query objects for
        // newAlert.getOwner().
        newAlert.setOwner(User.fromRBACUser(owner));

        // The name is checked before any other field, so a request that fails several checks
        // reports this one.
        if (empty(request.getName())) {
            throw new ApiProvidersException(BAD_REQUEST, "The 'name' field is required");
        }

        newAlert.setName(request.getName());
        newAlert.setInfo(request.getInfo());
        newAlert.setRecommendation(request.getRecommendation());

        // The order of these calls decides which validation error is reported first, since each
        // can throw BAD_REQUEST and stop the rest.
        setupEmailComponents(newAlert, request);
        setupWebhookComponents(newAlert, request);
        setupVcopsComponents(newAlert, request);
        // The alert is enabled when any channel is on. For example, a request with only
        // webhookEnabled true saves an enabled alert; with all three false it is saved disabled.
        newAlert.setEnabled(request.isEmailEnabled() || request.isWebhookEnabled() || request.isVcopsEnabled());
        // A missing alert type defaults to RATE_BASED and a missing hit operator to GREATER_THAN.
        newAlert.setAlertType(request.getAlertType() == null ? AlertType.RATE_BASED : request.getAlertType());
        newAlert.setHitOperator(
                request.getHitOperator() == null ? HitOperator.GREATER_THAN : request.getHitOperator());
        // Zero is accepted and only negative counts are rejected.
        if (request.getHitCount() < 0) {
            throw new ApiProvidersException(BAD_REQUEST, "The field 'hitCount' cannot be negative");
        }
        newAlert.setHitCount(request.getHitCount());
        setupSearchTimings(newAlert, request);
        setupQuery(newAlert, request);

        try {
            AlertDAO alertDAO = new AlertDAO();
            // saveAlert returns the new UUID, which is used to reload the alert so the caller gets
            // the stored form.
            UUID uuid = alertDAO.saveAlert(newAlert);
            auditLogger.logAudit("Created alert '" + newAlert.getName() + "'", owner);
            return alertDAO.getAlert(uuid);
        } catch (CassandraException ex) {
            // The storage error is not logged here and its message is replaced by the generic one.
            throw new ApiProvidersException(INTERNAL_ERROR, defaultInternalErrorMessage);
        }

    }

    /**
     * Validates the comma- or space-separated email list and copies the email settings onto the
     * alert.
     */
    private void setupEmailComponents(final Alert alert, final AlertsRequest request) throws ApiProvidersException {

        final String emailsMissingErrorMessage = "At least one email address should be specified in 'emails' field when the 'emailEnabled' is 'true'";
        String errorMessage = null;

        List<String> emailsList = empty(request.getEmails()) ? new ArrayList<>() : Arrays.asList(request.getEmails().split("\\s*(,|\\s)\\s*"));

        // Addresses present in the request are validated even when emailEnabled is false.
        if (!emailsList.isEmpty()) {
            for (String email : emailsList) {
                try {
                    ValidationHelper.isEmail(email, true);
                } catch (ValidationHelper.ValidationException e) {
                    errorMessage = "The '" + email + "' is not a correct email address";
                    // Stops at the first invalid address, and the error message names it.
                    break;
                }
            }
        } else if (request.isEmailEnabled()) {
            errorMessage = emailsMissingErrorMessage;
        }

        if (!StringUtils.empty(errorMessage)) {
            throw new ApiProvidersException(BAD_REQUEST, errorMessage);
        }

        alert.setEmailEnabled(request.isEmailEnabled());
        // The raw request string is stored, not the split list.
        alert.setEmails(request.getEmails());
    }

    private void setupWebhookComponents(final Alert alert, final AlertsRequest request)
            throws ApiProvidersException {

        final String webhookMissingErrorMessage = "At least one webhook id should be specified in 'webhookIds' field when the 'webhookEnabled' is 'true'";
        String errorMessage = null;

        // Webhook ids are required only when webhooks are enabled. The ids are not checked for
        // existence and are stored even when webhooks are disabled.
        if ((request.getWebhookIds() == null || request.getWebhookIds().isEmpty()) && request.isWebhookEnabled()) {
            errorMessage = webhookMissingErrorMessage;
        }

        if (!StringUtils.empty(errorMessage)) {
            throw new ApiProvidersException(BAD_REQUEST, errorMessage);
        }

        alert.setWebhookEnabled(request.isWebhookEnabled());
        alert.setWebhookIds(request.getWebhookIds());
    }

    private void setupVcopsComponents(final Alert newAlert, final AlertsRequest request)
            throws ApiProvidersException {

        // The vROps flags and the auto-clear settings are copied unchecked before any validation
        // below can throw.
        newAlert.setVcopsEnabled(request.isVcopsEnabled());
        newAlert.setAutoClearAlertAfterTimeout(request.isAutoClearAlertAfterTimeout());
        newAlert.setAutoClearAlertsTimeoutMinutes(request.getAutoClearAlertsTimeoutMinutes());

        // Criticality is optional; when it is empty, the alert keeps whatever value it already
        // had.
        final String vcopsCriticality = request.getVcopsCriticality();
        if (!empty(vcopsCriticality)) {
            if (!PERMITTED_CRITICALITY_LIST.contains(vcopsCriticality)) {
                throw new ApiProvidersException(BAD_REQUEST,
                        "The '" + vcopsCriticality
                                + "' is not a correct value for 'vcopsCriticality'. Permitted values are: "
                                + PERMITTED_CRITICALITY_LIST.toString());
            }
            newAlert.setVcopsCriticality(vcopsCriticality);
        }

        // vROps counts as integrated unless reading its configuration throws
        // MissingConfigurationException.
        boolean vropsIsIntegrated = true;

        try {
            APIConfigManager.getInstance().getVRopsConfig();
        } catch (MissingConfigurationException e) {
            vropsIsIntegrated = false;
        }

        // A resource key needs both an integrated vROps and a matching existing resource. Without
        // integration, the branch below rejects it.
        if (vropsIsIntegrated && !empty(request.getVcopsResourceKindKey())) {
            if (!setupVcopsResourceComponents(newAlert, request)) {
                throw new ApiProvidersException(BAD_REQUEST,
                        "The 'vcopsResourceKindKey' does not match any of existing resources of vROps");
            }
        } else if (!empty(request.getVcopsResourceKindKey())) {
            throw new ApiProvidersException(BAD_REQUEST,
                    "vROps should be already configured to allow setting 'vcopsResourceKindKey' field");
        }

        // Runs after the resource check, so a key that matches nothing is reported before these
        // enablement errors.
        if (request.isVcopsEnabled()) {
            if (!vropsIsIntegrated) {
                throw new ApiProvidersException(BAD_REQUEST,
                        "vROps should be already configured to allow setting 'vcopsEnabled' value 'true'");
            }
            if (empty(request.getVcopsResourceKindKey())) {
                throw new ApiProvidersException(BAD_REQUEST,
                        "'vcopsEnabled' cannot be set 'true' when 'vcopsResourceKindKey' is not specified");
            }
        }
    }

    /**
     * Builds a vROps adapter from the stored config and parses the request key into a
     * VropsResource. It then looks up resources with that name and, on the first one equal to the
     * parsed resource, stores the key and name and returns true. It returns false when none is
     * equal.
     */
    public boolean setupVcopsResourceComponents(final Alert newAlert, final AlertsRequest request)
            throws ApiProvidersException {


        try {
            VropsAdapter adapter = VropsAdapter.factory(APIConfigManager.getInstance().getVRopsConfig(), null, null, null, null);
            VropsResource userVropsResource = new VropsResource(request.getVcopsResourceKindKey());

            // Several resources can share a name, so equals picks out the exact one.
            VropsResource[] resources = adapter.lookupResourceByName(userVropsResource.getResourceName());
            for (VropsResource resource : resources) {
                if (userVropsResource.equals(resource)) {
                    newAlert.setVcopsResourceKindKey(request.getVcopsResourceKindKey());
                    newAlert.setVcopsResourceName(userVropsResource.getResourceName());
                    return true;
                }
            }
        } catch (ParsingException e) {
            // A key that cannot be parsed gets its own message; any other failure, including one
            // from the adapter, gets the generic validation message below.
            throw new ApiProvidersException(BAD_REQUEST,
                    "Could not parse required fields from raw body of 'vcopsResourceKindKey'");
        } catch (Exception e) {
            throw new ApiProvidersException(BAD_REQUEST,
                    "The validation of the field 'vcopsResourceKindKey' failed");
        }

        return false;
    }

    /**
     * A period of 60000 ms or more is stored along with a derived interval. Zero means the alert's
     * defaults are left unchanged, and any other value, including a negative one, is rejected.
     */
    private void setupSearchTimings(final Alert alert, final AlertsRequest request) throws ApiProvidersException {

        if (request.getSearchPeriod() >= 60000) {
            alert.setSearchPeriod(request.getSearchPeriod());
            alert.setSearchInterval(calculateIntervalFromPeriod(request.getSearchPeriod()));
        } else if (request.getSearchPeriod() != 0) {
            throw new ApiProvidersException(BAD_REQUEST, "The field 'searchPeriod' cannot be less then 60000");
        }
    }

    /**
     * Picks the check interval from tiers: under 15 minutes gives 1 minute, under 31 gives 5,
     * under 180 gives 10, and anything longer gives 60. For example, 30 minutes (1800000) gives
     * 300000, and exactly 180 minutes gives 3600000.
     */
    private long calculateIntervalFromPeriod(final long searchPeriodMillis) {
        final long minute = 60 * 1000L;
        long interval = 60 * minute;
        if (searchPeriodMillis < 15 * minute) {
            interval = minute;
        } else if (searchPeriodMillis < 31 * minute) {
            interval = 5 * minute;
        } else if (searchPeriodMillis < 180 * minute) {
            interval = 10 * minute;
        }

        return interval;
    }

    private void setupQuery(final Alert newAlert, final AlertsRequest request) throws ApiProvidersException {

        try {
            // An empty chart query is replaced in the request itself by an empty JSON object, so
            // the steps below always see JSON.
            if (StringUtils.empty(request.getChartQuery())) {
                request.setChartQuery("{}");
            } else {
                try {
                    // If the chart query parses as a simplified query, it is rebuilt for the owner
                    // and the request's chart query is replaced with the builder's JSON.
                    SimplifiedQuery query =
                            JsonUtils.parseToClassUnsafe(request.getChartQuery(), SimplifiedQuery.class);
                    SimplifiedQueryBuilder queryBuilder = new SimplifiedQueryBuilder(newAlert.getOwner())
                            .setConstraints(query.getConstraints())
                            .setAggregations(query.getAggregations())
                            .setGroups(query.getGroups());
                    request.setChartQuery(queryBuilder.getJson().toString());
                } catch (JsonParsingRuntimeException | IllegalArgumentException e) {
                    // Not a simplified query; the chart query is used as given
                }
            }

            // The helper combines the chart and message queries for the owner. Its
            // IllegalArgumentException and PiqlException are mapped by the outer handlers.
            final LogSearchParamsHelper helper = new LogSearchParamsBuilder()
                    .constructFromChartAndMessageQuery(request.getChartQuery(), request.getMessageQuery(),
                            newAlert.getOwner());

            // For JSON queries that lack date settings, the alert defaults to the last five
            // minutes.
            if (QueryUtil.queryIsJson(request.getChartQuery())) {
                ObjectNode jobj = JsonUtils.parseToObject(request.getChartQuery());
                if (jobj.get("dateFilterPreset") == null) {
                    helper.setDateFilterPreset(DateFilterPreset.LAST_5_MINUTES);
                }
                // Times are filled only when both bounds are absent. For example, with the current
                // time at 1000000000 ms, start becomes 999700000 and end 1000000000.
                if ((jobj.get("startTimeMillis") == null && jobj.get("endTimeMillis") == null)) {
                    long endTime = System.currentTimeMillis();
                    long startTime = endTime - (5 * 60 * 1000L);
                    helper.setStartTimeMillis(startTime);
                    helper.setEndTimeMillis(endTime);
                }
            }

            try {
                if (QueryUtil.queryIsJson(request.getChartQuery())) {
                    newAlert.setChartQuery(helper.toSummaryQuery(null, 1).getJson().replaceAll("\"", "\\\""));
                } else {
                    // Non-JSON chart queries are stored exactly as given.
                    newAlert.setChartQuery(request.getChartQuery());
                }

                // An empty message query leaves the alert's message query unset.
                if (StringUtils.notEmpty(request.getMessageQuery())) {
                    newAlert.setMessageQuery(request.getMessageQuery());
                }
            } catch (Exception e) {
                // Any failure while building or storing the final query is reported as an
                // incomplete query.
                throw new ApiProvidersException(BAD_REQUEST, "The 'chartQuery' is not a complete json/piql query");
            }
        } catch (IllegalArgumentException e) {
            // Reached only from steps outside the inner block, because the simplified-query parse
            // swallows its own IllegalArgumentException.
            throw new ApiProvidersException(BAD_REQUEST, "The 'chartQuery' is not a correct json/piql query");
        } catch (PiqlException e) {
            throw new ApiProvidersException(BAD_REQUEST,
                    "The 'chartQuery' is not a correct alerts simplified PIQL query: " + e.getMessage());
        }
    }
}
