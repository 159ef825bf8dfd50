/*
 * Exposes log export tasks to the API layer. Each operation validates its input, translates it
 * into a Thrift request and calls the log export service client from ThriftStubsRegistry. Every
 * remote call reports failure through isSuccess, which becomes an INTERNAL_ERROR
 * ApiProvidersException carrying the service's error text. Operations on one task first check the
 * UUID format and then load the task through getExportTaskResponse, which adds a NOT_FOUND case.
 * Each successful operation is written to both the application log and the audit log for the
 * acting user.
 */
package com.vmware.loginsight.api.providers.logExport;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logexport.CancelExportTaskRequest;
import com.vmware.loginsight.logexport.CancelExportTaskResponse;
import com.vmware.loginsight.logexport.ExportTask;
import com.vmware.loginsight.logexport.ExportTaskStatus;
import com.vmware.loginsight.logexport.GetExportTaskRequest;
import com.vmware.loginsight.logexport.GetExportTaskResponse;
import com.vmware.loginsight.logexport.GetExportTasksRequest;
import com.vmware.loginsight.logexport.GetExportTasksResponse;
import com.vmware.loginsight.logexport.LogExport;
import com.vmware.loginsight.logexport.OrderExportTaskRequest;
import com.vmware.loginsight.logexport.OrderExportTaskResponse;
import com.vmware.loginsight.logexport.SendExportTaskEmailNotificationRequest;
import com.vmware.loginsight.logexport.UpdateExportTaskEmailNotificationRequest;
import com.vmware.loginsight.logexport.UpdateExportTaskEmailNotificationResponse;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class LogExportProvider {
    private static final Logger logger = CustomLogger.getLogger(LogExportProvider.class);

    private static final AuditLogger auditLogger = new AuditLogger();

    private static LogExportProvider instance = null;

    /**
     * Lazily creates one shared instance. Synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized LogExportProvider getInstance() {
        if (instance == null) {
            instance = new LogExportProvider();
        }
        return instance;
    }

    public LogExportResponse createExportTask(LogExportRequest request, RBACUser rbacUser) throws ApiProvidersException, TException {
        // Validation must come first. Besides checking fields, it rewrites the query into PIQL and
        // trims the email, and the conversion below sends both as they are.
        request.validateCreateRequest(rbacUser);

        // The owner is always the acting user's id as text, never a value from the request body.
        OrderExportTaskRequest orderExportTaskRequest = request.convertToOrderExportTaskRequest(rbacUser.getId().toString());

        LogExport.Iface client = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);

        OrderExportTaskResponse response = client.orderExportTask(orderExportTaskRequest);
        if (!response.isSuccess()) {
            logger.error("Failed to create \"" + orderExportTaskRequest.getName() + "\" export task");
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, response.getError());
        }
        successLog(rbacUser, "Added " + response.getId() + " export task");
        // The order response carries only the id and queue length, so the full task is read back
        // from the service. This writes a second, "Found" audit entry, and the returned id must
        // pass the same UUID check.
        LogExportResponse logExportResponse = getExportTaskById(response.getId(), rbacUser);
        // The task-based constructor leaves tasksInQueue at zero, so the count from the order
        // response is copied in. Only this path sets it.
        logExportResponse.setTasksInQueue(response.getTasksInQueue());
        return logExportResponse;
    }

    public LogExportResponse getExportTaskById(String uuid, RBACUser user) throws ApiProvidersException, TException {
        validateUUID(uuid);

        // Throws NOT_FOUND for an unknown task and INTERNAL_ERROR for a service failure, so the
        // task used below is never null.
        GetExportTaskResponse response = getExportTaskResponse(uuid);
        successLog(user, "Found " + response.getTask().getName() + " export task, UUID: " + uuid);
        return new LogExportResponse(response.getTask());
    }

    public LogExportResponse updateTaskEmailNotification(String uuid, LogExportRequest emailUpdateRequest, RBACUser user) throws ApiProvidersException, TException {
        validateUUID(uuid);
        emailUpdateRequest.validateUpdateEmailRequest();

        // Loading the task first turns an unknown UUID into NOT_FOUND before any update is sent.
        ExportTask task = getExportTaskResponse(uuid).getTask();

        LogExport.Iface client = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);

        // Uses the id stored in the loaded task rather than the uuid argument.
        UpdateExportTaskEmailNotificationRequest updateEmailRequest = emailUpdateRequest.convertToUpdateExportTaskEmailRequest(task.getId());
        UpdateExportTaskEmailNotificationResponse updateTaskEmailResponse = client.updateExportTaskEmailNotification(updateEmailRequest);
        if (!updateTaskEmailResponse.isSuccess()) {
            logger.error("Failed to update export task email notification settings, UUID: " + uuid);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, updateTaskEmailResponse.getError());
        }

        successLog(user, "Export task email notification settings updated:" + uuid);
        // The task was read before the update, so its email fields are out of date. They are
        // overwritten with the trimmed request email, and notification is reported as enabled only
        // when that email is not empty.
        return new LogExportResponse(task).setEmail(emailUpdateRequest.getEmail()).setEmailNotificationEnabled(StringUtils.notEmpty(emailUpdateRequest.getEmail()));
    }

    public List<LogExportResponse> getExportTasks(RBACUser user) throws ApiProvidersException, TException {
        LogExport.Iface client = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);

        // No fields are set on the request here, so the service decides which tasks come back.
        GetExportTasksResponse response = client.getExportTasks(new GetExportTasksRequest());
        if (!response.isSuccess()) {
            logger.error("Failed to get export tasks");
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, response.getError());
        }

        successLog(user, "Found " + response.getTasks().size() + " export tasks for \"" + user.getId() + "\" user.");
        return response.getTasks().stream().map(LogExportResponse::new).collect(Collectors.toList());
    }

    public void cancelExportTask(String uuid, RBACUser user) throws ApiProvidersException, TException {
        validateUUID(uuid);

        ExportTask task = getExportTaskResponse(uuid).getTask();

        // Only QUEUED or IN_PROGRESS tasks can be canceled. Any other status, canceled or
        // otherwise finished, returns BAD_REQUEST with the already-canceled message, and no cancel
        // call is made.
        if (task.getStatus() != ExportTaskStatus.QUEUED && task.getStatus() != ExportTaskStatus.IN_PROGRESS) {
            logger.info("The export task has already been canceled, UUID: " + uuid);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, I18nUtil.getMessage("controllers.LogExportController.alreadyCanceled"));
        }

        LogExport.Iface client = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);

        CancelExportTaskResponse cancelExportTaskResponse = client.cancelExportTask(new CancelExportTaskRequest(uuid));
        if (!cancelExportTaskResponse.isSuccess()) {
            logger.error("Failed to cancel export task, UUID: " + uuid);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, cancelExportTaskResponse.getError());
        }

        // The notification uses the task as loaded before the cancel. It is sent only when
        // notification is enabled and the task has an address.
        if (task.isEmailNotificationEnabled() && StringUtils.notEmpty(task.getEmail())) {
            try {
                client.sendExportTaskEmailNotification(new SendExportTaskEmailNotificationRequest(task.getName(), task.getStoragePath(), task.getEmail(), false, ExportTaskStatus.CANCELED));
            } catch (TException e) {
                // A failed notification is only logged, so the cancel still counts as successful
                // and is audited below.
                logger.info("Failed to send email notification:" + e.getMessage());
            }
        }

        successLog(user, "Export task canceled:" + uuid);
    }

    /**
     * Shared loader for single-task operations, with two failure cases. A service error gives
     * INTERNAL_ERROR, and a successful reply with no task gives NOT_FOUND, so callers can call
     * getTask without a null check.
     */
    private static GetExportTaskResponse getExportTaskResponse(String uuid) throws TException, ApiProvidersException {
        LogExport.Iface client = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);

        GetExportTaskResponse response = client.getExportTask(new GetExportTaskRequest(uuid));
        if (!response.isSuccess()) {
            logger.error("Failed to get export task, UUID: " + uuid);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, response.getError());
        }

        ExportTask task = response.getTask();
        if (task == null) {
            logger.info("Export task not found, UUID: " + uuid);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, I18nUtil.getMessage("controllers.LogExportController.taskNotFound"));
        }

        return response;
    }

    /**
     * Writes the same message to the info log and, tagged with the user, to the audit log.
     */
    private static void successLog(RBACUser rbacUser, String message) {
        logger.info(message);
        auditLogger.logAudit(message, rbacUser);
    }

    /**
     * Accepts only lowercase hex in the 8-4-4-4-12 layout: eight digits, then four groups of a
     * dash and four digits, then eight more digits. "0123abcd-0000-1111-2222-333344445555" passes,
     * while the same string in uppercase or without dashes gets BAD_REQUEST, because matches
     * requires the whole string to fit.
     */
    private void validateUUID(String uuid) throws ApiProvidersException {
        Pattern pattern = Pattern
                .compile("[a-f0-9]{8}(?:-[a-f0-9]{4}){4}[a-f0-9]{8}");
        Matcher matcher = pattern.matcher(uuid);
        if (!matcher.matches()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, I18nUtil.getMessage("controllers.LogExportController.invalidUuid"));
        }
    }
}
