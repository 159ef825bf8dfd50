/*
 * Serves the scheduled-report API operations (list, fetch, delete, create, edit, test-send, batch
 * subscribe and enable) through one shared ScheduledReportDAO, and turns storage and validation
 * failures into ApiProvidersException with an HTTP code. Create and edit first validate the
 * request's fields, then run checkExistence to check webhook recipients, name uniqueness and the
 * content pack and dashboard. Only then do they build a ScheduledReportDO, save it with
 * updateScheduledReport and read it back through getSpecificScheduledReport. Delete and
 * batchSubscribe also resolve each report through getSpecificScheduledReport, so an unparsable or
 * unknown id becomes NOT_FOUND before anything is written. Audit entries are logged only after the
 * write they describe has returned.
 */
package com.vmware.loginsight.api.v2.providers.scheduledreports;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.commons.contentpack.DashboardGroup;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReport;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportModel;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportRecipients;
import com.vmware.loginsight.database.dao.ContentPackDAO;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.ScheduledReportDAO;
import com.vmware.loginsight.database.dao.ScheduledReportDO;
import com.vmware.loginsight.database.dao.WebhookDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.NotificationResponse;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.scheduled.ScheduledReportGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

public class ScheduledReportsProvider {

    private static final Logger logger = CustomLogger.getLogger(ScheduledReportsProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();
    /**
     * Created lazily by getInstance and then reused for every call.
     */
    private static ScheduledReportsProvider _instance = null;
    /**
     * Static, so every caller shares one DAO, and the provider keeps no per-request state in
     * fields.
     */
    private final static ScheduledReportDAO scheduledReportDAO = new ScheduledReportDAO();

    /**
     * Protected rather than private, so code outside getInstance can only construct it from the
     * same package or a subclass.
     */
    protected ScheduledReportsProvider(){

    }

    /**
     * Synchronized so that two threads making the first call cannot each create and return a
     * separate instance.
     */
    public static synchronized ScheduledReportsProvider getInstance() {
        if (_instance == null) {
            _instance = new ScheduledReportsProvider();
        }
        return _instance;
    }

    /**
     * Builds one response per stored report, each with its own ScheduledReportCapabilities built
     * from the caller; empty storage gives an empty list. Any exception, including one thrown
     * during conversion, becomes INTERNAL_ERROR carrying the exception's message.
     */
    public List<ScheduledReportsResponse> getScheduledReports(boolean showDetails, RBACUser caller) throws ApiProvidersException {
        try {
            List<ScheduledReportsResponse> list = new ArrayList<>();

            List<ScheduledReportDO> allScheduledReports = scheduledReportDAO.getAllScheduledReportsDO();

            for (ScheduledReportDO reportDO : allScheduledReports) {
                ScheduledReportsResponse response = ScheduledReportsResponse.fromScheduledReportDo(reportDO, showDetails, new ScheduledReportDO.ScheduledReportCapabilities(caller));
                list.add(response);
            }
            return list;
        } catch (Exception e) {
            logger.error("Error getting all scheduled report configurations ", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * A malformed id and an unknown id both give NOT_FOUND with the same message. Only
     * CassandraException is turned into INTERNAL_ERROR here; the NOT_FOUND ApiProvidersException
     * passes through unchanged.
     */
    public ScheduledReportsResponse getSpecificScheduledReport(String id, boolean showDetails, RBACUser caller) throws ApiProvidersException {
        try {
            ScheduledReportDO reportDO = scheduledReportDAO.getScheduledReportDO(getReportUuidFromString(id));
            if (reportDO == null) {
                String errorMessage = "Scheduled report with requested id '" + id + "' is not found.";
                throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, errorMessage);
            }
            return ScheduledReportsResponse.fromScheduledReportDo(reportDO, showDetails, new ScheduledReportDO.ScheduledReportCapabilities(caller));
        } catch (CassandraException e) {
            logger.error("Error getting scheduled report configuration with id: " + id, e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    public void deleteScheduledReport(RBACUser rbacUser , String id) throws ApiProvidersException {
        logger.info("Got a request to delete scheduled report with ID : " + id);
        // Looking the report up first makes a missing id fail with NOT_FOUND before any delete
        // runs, and it supplies the name used in the audit message.
        ScheduledReportsResponse response = getSpecificScheduledReport(id, false ,  rbacUser);

        try {
            // Deletes by the UUID already parsed into the response, so the raw id string is not
            // parsed a second time.
            scheduledReportDAO.deleteScheduledReport( response.getId());
            auditLogger.logAudit("Deleted scheduled report " + response.getName(), rbacUser);
        } catch (CassandraException e) {
            logger.error("Error deleting Scheduled Report given id ." + id, e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    public ScheduledReportsResponse createScheduledReport(ScheduledReportRequest req, RBACUser user) throws ApiProvidersException {
        try {
            // The fresh random UUID is set before validation, so in checkExistence no stored
            // report can match it and every stored report with the same name counts as a
            // duplicate.
            req.setId(UUID.randomUUID());

            // Called with true here, while editScheduledReport passes false.
            ValidationErrors vErrors = req.getValidationErrors(true);

            // Existence checks run only on a request whose fields passed validation, because
            // checkExistence reads config, content pack and dashboard without null checks.
            if (!vErrors.hasErrors()) {
                checkExistence(req, user, vErrors);
            }

            if (vErrors.hasErrors()) {
                throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Incorrect request parameters.");
            }

            // For DAILY schedules, onDays is cleared before getOnDaysList is read into the stored
            // row.
            if (req.getSchedule().getType() == ScheduledReportModel.ScheduleType.DAILY) {
                req.getSchedule().setOnDays(null);
            }

            // Emails and webhook ids start empty and are replaced below only when the request
            // carries them.
            ArrayList<String> emptyList = new ArrayList<>();

            // The creator is the calling user's UUID.
            ScheduledReportDO reportDO = new ScheduledReportDO(
                    req.getId(),
                    req.isEnabled(),
                    req.getName(),
                    req.getInfo(),
                    emptyList,
                    emptyList,
                    req.getType().toString(),
                    req.getSchedule().getStartDate(),
                    req.getSchedule().getEvery(),
                    req.getSchedule().getOnDaysList(),
                    req.getSchedule().getType().toString(),
                    User.fromRBACUser(user).getUuid(),
                    req.getConfig().getDashboard().getId(),
                    req.getConfig().getContentpack().getNamespace(),
                    req.getConfig().getPeriod()
                    );

            if (req.getRecipients() != null) {
                if (req.getRecipients().hasWebhooks()) {
                    reportDO.setWebhookIds(req.getRecipients().getWebhookIds());
                }

                if (req.getRecipients().hasEmails()) {
                    reportDO.setEmails(req.getRecipients().getEmailsList());
                }
            }

            // Writes the new row through updateScheduledReport, the same call editScheduledReport
            // uses to overwrite an existing one.
            scheduledReportDAO.updateScheduledReport(reportDO);

            // The returned response is read back from storage rather than built from the request,
            // so it shows what was actually saved.
            ScheduledReportsResponse res = getSpecificScheduledReport(req.getId().toString(), false, user);

            auditLogger.logAudit("Created scheduled report " + req.getName(), user);
            return res;

        } catch (CassandraException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Failed to process request.");
        }
    }

    public ScheduledReportsResponse editScheduledReport(String id, ScheduledReportRequest request, RBACUser user) throws ApiProvidersException {
        try {

            // Fetched with showDetails true, unlike the other lookups. The result supplies the
            // stored UUID and is passed to setValuesToScheduledReportRequest before validation.
            ScheduledReportsResponse specificScheduledReport = getSpecificScheduledReport(id, true, user);

            UUID uuid = specificScheduledReport.getId();
            // Setting the existing id before checkExistence means the report's own unchanged name
            // is skipped rather than flagged as a duplicate.
            request.setId(uuid);

            request.setValuesToScheduledReportRequest(specificScheduledReport);

            ValidationErrors vErrors = request.getValidationErrors(false);

            if (!vErrors.hasErrors()) {
                checkExistence(request, user, vErrors);
            }

            if (vErrors.hasErrors()) {
                throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST,ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),  "Incorrect request parameters.");
            }

            if (request.getSchedule().getType() == ScheduledReportModel.ScheduleType.DAILY) {
                request.getSchedule().setOnDays(null);
            }

            // The creator is kept from the stored report, not replaced by the editing user.
            // Recipients come straight from the request rather than from conditional setters as in
            // create.
            ScheduledReportDO reportDO = new ScheduledReportDO(
                    uuid,
                    request.isEnabled(),
                    request.getName(),
                    request.getInfo(),
                    request.getRecipients().getEmailsList(),
                    request.getRecipients().getWebhookIds(),
                    request.getType().toString(),
                    request.getSchedule().getStartDate(),
                    request.getSchedule().getEvery(),
                    request.getSchedule().getOnDaysList(),
                    request.getSchedule().getType().toString(),
                    specificScheduledReport.getCreator().getId(),
                    request.getConfig().getDashboard().getId(),
                    request.getConfig().getContentpack().getNamespace(),
                    request.getConfig().getPeriod());

            scheduledReportDAO.updateScheduledReport(reportDO);

            // Read back by the original id string so the response reflects the saved row.
            ScheduledReportsResponse response = getSpecificScheduledReport(id, false, user);
            auditLogger.logAudit("Updated scheduled report " + request.getName(), user);
            return response;

        } catch (CassandraException ex) {
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Only recipients are validated; name, dashboard and content pack are not checked before the
     * test send. Any exception from building or sending the report becomes BAD_REQUEST with its
     * message.
     */
    public List<NotificationResponse> testScheduledReport(ScheduledReportRequest req, RBACUser user) throws ApiProvidersException {
        ValidationErrors vErrors = req.getRecipientsValidationErrors(false);

        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Incorrect request parameters.");
        }

        try {
            ScheduledReport scheduledReport = new ScheduledReport(
                    req.getId(),
                    req.getName(),
                    req.getInfo(),
                    req.isEnabled(),
                    req.getRecipients(),
                    req.getType(),
                    req.getSchedule(),
                    req.getConfig(),
                    null,
                    User.fromRBACUser(user));
            // The generator gets its own new ScheduledReportDAO rather than the shared static one,
            // plus the scheduled-reports config from APIConfigManager.
            ScheduledReportGenerator scheduledReportGenerator = new ScheduledReportGenerator(null, scheduledReport, new ScheduledReportDAO(), APIConfigManager.getInstance().getScheduledReportsConfig());
            return scheduledReportGenerator.sendTestReport();
        } catch (Exception e) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, e.getMessage());
        }
    }

    public BatchConfigResponse batchSubscribe(ScheduledReportBatchUpdateRequest req, RBACUser rbacUser) throws ApiProvidersException {
        BatchConfigResponse batchConfigResponse = new BatchConfigResponse();
        // Request-level errors and unknown webhook ids are collected first, and any error rejects
        // the whole batch with BAD_REQUEST before a single report is touched.
        ValidationErrors vErrors = req.validationErrors();

        try {
            checkRecipients(req.getRecipients(), vErrors);
        } catch (CassandraException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Failed to process request.");
        }

        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST,ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),  "Incorrect request parameters.");
        }
        // Each id is handled on its own, so a failure is recorded or logged and the loop carries
        // on with the next id.
        for (String scheduledId : req.getIds()) {
            ScheduledReportsResponse response = null;
            try {
                response = getSpecificScheduledReport(scheduledId, false, rbacUser);
                UUID scheduledUuid = response.getId();
                ScheduledReportRecipients scheduledReportRecipients = response.getRecipients();
                // Recipients are written and audited only when addRecipients returns true;
                // recipients that leave it returning false cause no write.
                if (scheduledReportRecipients.addRecipients(req.getRecipients())) {
                    scheduledReportDAO.updateRecipients(scheduledUuid, scheduledReportRecipients.getEmailsList(), scheduledReportRecipients.getWebhookIds());
                    auditLogger.logAudit("New recipients are added to the scheduled report " + response.getName(), rbacUser);
                }

                // The enabled flag is written only when the request supplies one that differs from
                // the stored value.
                if (req.getEnabled() != null && req.getEnabled() != response.isEnabled()) {
                    if (req.getEnabled()) {
                        // Enabling needs at least one recipient after the merge above. Example: a
                        // report with no recipients, requested with enabled=true and no
                        // recipients, gets a 400 entry keyed by its name, and continue skips
                        // setEnabled. Disabling has no such check.
                        if (!scheduledReportRecipients.hasRecipients()) {
                            batchConfigResponse.addResponse(response.getName(), ApiProvidersException.HttpResponseCode.BAD_REQUEST.getStatusCode(), "At least one recipient is required to enable the report");
                            continue;
                        }
                    }
                    scheduledReportDAO.setEnabled(scheduledUuid, req.getEnabled());
                    auditLogger.logAudit("Scheduled report " + response.getName() + " " + (req.getEnabled() ? "enabled" : "disabled"), rbacUser);
                }

            } catch (ApiProvidersException ex) {
                String name = response != null ? response.getName() : scheduledId;
                batchConfigResponse.addResponse(scheduledId, ex.getHttpResponseCode().getStatusCode(), ex.getMessage());
                logger.error("Error updating scheduled report - : " + name, ex);
            } catch (Exception ex) {
                String name = response != null ? response.getName() : scheduledId;
                batchConfigResponse.addResponse(scheduledId, HttpResponseCode.INTERNAL_ERROR.getStatusCode(), "Failed to process request.");
                logger.error("Error updating scheduled report - : " + name, ex);
            }
        }
        return batchConfigResponse;
    }

    /**
     * Null recipients add no errors. Each webhook id is looked up, and every one not found adds
     * its own error. A malformed id throws from UUID.fromString instead of adding a field error.
     */
    private void checkRecipients(ScheduledReportRecipients recipients, ValidationErrors vErrors) throws CassandraException {
        if (recipients == null) {
            return;
        }

        if (recipients.hasWebhooks()) {
            WebhookDAO webhookDAO = new WebhookDAO();
            for (ScheduledReportRecipients.Webhook webhook : recipients.getWebhooks()) {
                if (webhookDAO.getWebhookById(UUID.fromString(webhook.getId())) == null) {
                    vErrors.addError("webhooks", CommonErrors.FieldErrors.FIELD_VALUE_NOT_FOUND, "There is no webhook for specified id: " + webhook.getId(), null);
                }
            }
        }
    }

    /**
     * Adds errors to vErrors rather than throwing, so all problems are reported together. The
     * caller's id must already be set on the request, because the duplicate-name check compares
     * against it.
     */
    private void checkExistence(ScheduledReportRequest reportRequest, RBACUser user, ValidationErrors vErrors ) throws CassandraException {

        checkRecipients(reportRequest.getRecipients(), vErrors);

        // Fetches the stored reports with the requested name.
        List<ScheduledReport> scheduledReports = scheduledReportDAO.processReportsWithName(ScheduledReportDAO.Action.GET, reportRequest.getName(), "", null);

        if (scheduledReports != null && !scheduledReports.isEmpty()) {
            for (ScheduledReport shrep : scheduledReports) {
                // A report with the same name is only a duplicate if it is not the report being saved
                UUID uuid1 = shrep.getId();
                UUID uuid2 = reportRequest.getId();
                // Example: editing report A named "Weekly" finds only A and adds no error, while
                // creating another "Weekly" has a fresh UUID and adds one error for each stored
                // report with that name.
                if (uuid1.equals(uuid2)) {
                    continue;
                }
                String message = "Scheduled report with \'" + reportRequest.getName() + "\' name already exists.";
                vErrors.addError("name", CommonErrors.FieldErrors.FIELD_VALUE_DUPLICATE, message, null);
            }
        }

        DashboardGroup dashboardGroup = null;
        String cpNamespace = reportRequest.getConfig().getContentpack().getNamespace();
        // "shared" resolves the dashboard group with a null user, "user" resolves the caller's own
        // group, and any other namespace is looked up as a content pack.
        if ("shared".equals(cpNamespace)) {
            dashboardGroup = new DashboardGroupDAO().getDashboardGroup(null);
        } else if ("user".equals(cpNamespace)) {
            dashboardGroup = new DashboardGroupDAO().getDashboardGroup(User.fromRBACUser(user));
        } else {
            ContentPack cp = new ContentPackDAO().getContentPack(cpNamespace);
            if (cp != null) {
                dashboardGroup = cp.getDashboardGroup();
            }
        }
        if (dashboardGroup != null) {
            boolean existDashboard = false;
            for (Dashboard ds : dashboardGroup.getDashboards()) {
                // The request's dashboard id is compared as a string against UUID.toString, which
                // yields lowercase hex, so an id written in uppercase does not match.
                if (ds.getUuid().toString().equals(reportRequest.getConfig().getDashboard().getId())) {
                    existDashboard = true;
                    break;
                }
            }
            if (!existDashboard) {
                vErrors.addError("dashboard", CommonErrors.FieldErrors.FIELD_VALUE_NOT_FOUND, "There is no dashboard for specified dashboardId: " + reportRequest.getConfig().getDashboard().getId(), null);
            }
        } else {
            // When no group resolves, the error names the content pack namespace and the dashboard
            // is not checked.
            vErrors.addError("contentPackNamespace", CommonErrors.FieldErrors.FIELD_VALUE_NOT_FOUND, "There is no Content Pack for specified namespace: " + cpNamespace, null);
        }
    }

    /**
     * Any parse failure is reported as NOT_FOUND with the same message as a missing report,
     * instead of a bad-request error.
     */
    private UUID getReportUuidFromString(String id) throws ApiProvidersException {
        try {
            return UUID.fromString(id);
        } catch (Exception ex) {
            String errorMessage = "Scheduled report with requested id '" + id + "' is not found.";
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, errorMessage);
        }
    }
}
