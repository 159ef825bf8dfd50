/*
 * Implements the export-task service: each method turns a request into one call on a shared
 * ExportTaskDAO and wraps the outcome in a response carrying a success flag and an error message.
 * Tasks enter through orderExportTask, are handed to a node by getFirstQueuedExportTask, and then
 * move through progress, finished, failed or cancel updates. Storage failures are caught, logged
 * and returned as a failed response with a localized generic message instead of being thrown. A
 * DAO result of false or null is also turned into a failure. sendExportTaskEmailNotification is
 * the only method that reads configuration; it builds the server link and the HTML body, then
 * mails it over SMTP.
 */
package com.vmware.loginsight.logexport.service;

import com.datastax.driver.core.exceptions.ReadTimeoutException;
import com.datastax.driver.core.exceptions.UnavailableException;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.email.Mailer;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.database.dao.ExportTaskDAO;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logexport.CancelExportTaskRequest;
import com.vmware.loginsight.logexport.CancelExportTaskResponse;
import com.vmware.loginsight.logexport.ExportFormat;
import com.vmware.loginsight.logexport.ExportTask;
import com.vmware.loginsight.logexport.ExportTaskStatus;
import com.vmware.loginsight.logexport.GetExportTaskRequest;
import com.vmware.loginsight.logexport.GetExportTaskResponse;
import com.vmware.loginsight.logexport.GetExportTasksRequest;
import com.vmware.loginsight.logexport.GetExportTasksResponse;
import com.vmware.loginsight.logexport.GetFirstQueuedExportTaskRequest;
import com.vmware.loginsight.logexport.GetFirstQueuedExportTaskResponse;
import com.vmware.loginsight.logexport.LogExport;
import com.vmware.loginsight.logexport.MarkExportTaskAsFailedRequest;
import com.vmware.loginsight.logexport.MarkExportTaskAsFailedResponse;
import com.vmware.loginsight.logexport.MarkExportTaskAsFinishedRequest;
import com.vmware.loginsight.logexport.MarkExportTaskAsFinishedResponse;
import com.vmware.loginsight.logexport.OrderExportTaskRequest;
import com.vmware.loginsight.logexport.OrderExportTaskResponse;
import com.vmware.loginsight.logexport.SendExportTaskEmailNotificationRequest;
import com.vmware.loginsight.logexport.SendExportTaskEmailNotificationResponse;
import com.vmware.loginsight.logexport.SetCanceledTaskFilePathRequest;
import com.vmware.loginsight.logexport.SetCanceledTaskFilePathResponse;
import com.vmware.loginsight.logexport.UpdateExportTaskEmailNotificationRequest;
import com.vmware.loginsight.logexport.UpdateExportTaskEmailNotificationResponse;
import com.vmware.loginsight.logexport.UpdateExportTaskProgressRequest;
import com.vmware.loginsight.logexport.UpdateExportTaskProgressResponse;

import java.net.MalformedURLException;
import java.util.List;
import java.util.UUID;

import javax.mail.MessagingException;

import org.apache.commons.mail.EmailException;
import org.apache.logging.log4j.Logger;

/**
 * For the storage paths, a CassandraException becomes success=false plus an error text. Most other
 * exceptions still propagate; getFirstQueuedExportTask is the one method that also catches every
 * other Exception.
 */
class LogExportMaster implements LogExport.Iface {
    private static final Logger logger = CustomLogger.getLogger(LogExportMaster.class);

    /**
     * Created once in the constructor and shared by every method; all task persistence goes
     * through it.
     */
    private ExportTaskDAO taskDAO;
    /**
     * Only sendExportTaskEmailNotification uses it, looking up the UI, load balancer and SMTP
     * settings on each send rather than caching them here.
     */
    private ConfigurationHolder configurationHolder;

    public LogExportMaster(ConfigurationHolder configurationHolder) {
        taskDAO = new ExportTaskDAO();
        this.configurationHolder = configurationHolder;
    }

    @Override
    public OrderExportTaskResponse orderExportTask(OrderExportTaskRequest request) {
        // Only these seven fields come from the request; the task id is not set here but is
        // returned by AddNewTask.
        ExportTask task = new ExportTask();
        task.setName(request.getName());
        task.setStoragePath(request.getStoragePath());
        // The request carries the format as an integer code, which is converted to the
        // ExportFormat enum before storage.
        task.setExportFormat(ExportFormat.findByValue(request.getExportFormat()));
        task.setQuery(request.getQuery());
        task.setOwner(request.getOwner());
        task.setEmail(request.getEmail());
        task.setEmailNotificationEnabled(request.isEmailNotificationEnabled());

        try {
            // The count is read before the insert, so it is the number of tasks queued ahead of
            // the new one: with 2 already queued the caller gets 2, not 3.
            int qCount = taskDAO.GetQueuedTasksCount();

            UUID uuid = taskDAO.AddNewTask(task);
            // A null id means the DAO did not insert the task; the failure message includes the
            // task name.
            if (uuid == null) {
                logger.error("Unable to insert \"" + task.getName() + "\" export task");
                OrderExportTaskResponse response = new OrderExportTaskResponse();
                response.setSuccess(false);
                response.setError(I18nUtil.getMessage("com.vmware.loginsight.logexport.unableToInsertNewTask",
                        task.getName()));
                return response;
            }

            // Success carries the pre-insert queue count and the new id as a string.
            return new OrderExportTaskResponse(true, qCount, uuid.toString());
        } catch (CassandraException e) {
            String errMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.cassandraException");
            logger.error(errMessage, e);
            OrderExportTaskResponse response = new OrderExportTaskResponse();
            response.setSuccess(false);
            response.setError(errMessage);
            return response;
        }
    }

    @Override
    public GetExportTasksResponse getExportTasks(GetExportTasksRequest request) {
        try {
            // The request goes to the DAO unchanged; this method does no filtering of its own.
            List<ExportTask> tasks = taskDAO.GetAllTasks(request);

            return new GetExportTasksResponse(true, tasks);
        } catch (CassandraException e) {
            String errMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.cassandraException");
            logger.error(errMessage, e);
            GetExportTasksResponse response = new GetExportTasksResponse();
            response.setSuccess(false);
            response.setError(errMessage);
            return response;
        }
    }

    @Override
    public GetExportTaskResponse getExportTask(GetExportTaskRequest request) {
        try {
            // Success is reported as true whatever GetTaskById returns, including null. A
            // malformed id string makes UUID.fromString throw IllegalArgumentException, which is
            // not caught here.
            return new GetExportTaskResponse(true, taskDAO.GetTaskById(UUID.fromString(request.getId())));
        } catch (CassandraException e) {
            String errMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.cassandraException");
            logger.error(errMessage, e);
            GetExportTaskResponse response = new GetExportTaskResponse();
            response.setSuccess(false);
            response.setError(errMessage);
            return response;
        }
    }

    @Override
    public GetFirstQueuedExportTaskResponse getFirstQueuedExportTask(GetFirstQueuedExportTaskRequest request) {
        // Every path that does not return assigns this, so it is definitely assigned when the
        // failure response is built.
        String errorMessage;
        try {
            // The requesting node's token is passed through so the DAO can pick a task for that
            // node.
            ExportTask task = taskDAO.GetFirstQueuedTask(request.getNodeToken());

            if (task != null) {
            return new GetFirstQueuedExportTaskResponse(true, task);
            }
            // An empty queue is not an exception and is logged only at debug, because the
            // scheduler polls on a timer and usually finds nothing.
            errorMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.unableToGetFirstTask");
            logger.debug("Unable to get first queued export task.");
        } catch (CassandraException | UnavailableException | ReadTimeoutException e) {
            errorMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.cassandraException");
            logger.error(errorMessage, e);
        } catch (Exception e) {
            errorMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.unableToGetFirstTask");
            logger.error(errorMessage, e);
        }
        GetFirstQueuedExportTaskResponse response = new GetFirstQueuedExportTaskResponse();
        response.setSuccess(false);
        response.setError(errorMessage);
        return response;
    }

    @Override
    public CancelExportTaskResponse cancelExportTask(CancelExportTaskRequest request) {
        try {
            // False from the DAO means the cancel was not applied; it is reported with the shared
            // unableToUpdateTask message.
            if (taskDAO.CancelTask(UUID.fromString(request.getId()))) {
                return new CancelExportTaskResponse(true);
            }
            logger.error("Unable to cancel export task, UUID: " + request.getId());
            CancelExportTaskResponse response = new CancelExportTaskResponse(false);
            response.setError(I18nUtil.getMessage("com.vmware.loginsight.logexport.unableToUpdateTask"));
            return response;
        } catch (CassandraException e) {
            String errMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.cassandraException");
            logger.error(errMessage, e);
            CancelExportTaskResponse response = new CancelExportTaskResponse(false);
            response.setError(errMessage);
            return response;
        }
    }

    @Override
    public MarkExportTaskAsFailedResponse markExportTaskAsFailed(MarkExportTaskAsFailedRequest request) {
        try {
            // The error string is stored with the task, so it is what later reads of the task show
            // as the failure reason.
            if (taskDAO.MarkTaskAsFailed(UUID.fromString(request.getId()), request.getErrorString())) {
                return new MarkExportTaskAsFailedResponse(true);
            }
            logger.error("Unable to mark export task as failed, UUID: " + request.getId());
            MarkExportTaskAsFailedResponse response = new MarkExportTaskAsFailedResponse(false);
            response.setError(I18nUtil.getMessage("com.vmware.loginsight.logexport.unableToUpdateTask"));
            return response;
        } catch (CassandraException e) {
            String errMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.cassandraException");
            logger.error(errMessage, e);
            MarkExportTaskAsFailedResponse response = new MarkExportTaskAsFailedResponse(false);
            response.setError(errMessage);
            return response;
        }
    }

    @Override
    public UpdateExportTaskProgressResponse updateExportTaskProgress(UpdateExportTaskProgressRequest request) {
        try {
            // The progress value is passed through with no range check in this method.
            if (taskDAO.UpdateTaskProgress(UUID.fromString(request.getId()), request.getProgress())) {
                return new UpdateExportTaskProgressResponse(true);
            }
            logger.error("Unable to update export task progress, UUID: " + request.getId());
            UpdateExportTaskProgressResponse response = new UpdateExportTaskProgressResponse(false);
            response.setError(I18nUtil.getMessage("com.vmware.loginsight.logexport.unableToUpdateTask"));
            return response;
        } catch (CassandraException e) {
            String errMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.cassandraException");
            logger.error(errMessage, e);
            UpdateExportTaskProgressResponse response = new UpdateExportTaskProgressResponse(false);
            response.setError(errMessage);
            return response;
        }
    }

    @Override
    public MarkExportTaskAsFinishedResponse markExportTaskAsFinished(MarkExportTaskAsFinishedRequest request) {
        try {
            // The output file path is recorded in the same DAO call that marks the task finished.
            if (taskDAO.MarkTaskAsFinished(UUID.fromString(request.getId()), request.getFilePath())) {
                return new MarkExportTaskAsFinishedResponse(true);
            }
            logger.error("Unable to mark export task as finished, UUID: " + request.getId());
            MarkExportTaskAsFinishedResponse response = new MarkExportTaskAsFinishedResponse(false);
            response.setError(I18nUtil.getMessage("com.vmware.loginsight.logexport.unableToUpdateTask"));
            return response;
        } catch (CassandraException e) {
            String errMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.cassandraException");
            logger.error(errMessage, e);
            MarkExportTaskAsFinishedResponse response = new MarkExportTaskAsFinishedResponse(false);
            response.setError(errMessage);
            return response;
        }
    }

    @Override
    public SetCanceledTaskFilePathResponse setCanceledTaskFilePath(SetCanceledTaskFilePathRequest request) {
        try {
            // Stores a file path against a task id; whether the task must already be canceled is
            // decided by the DAO.
            if (taskDAO.SetCanceledTaskFilePath(UUID.fromString(request.getId()), request.getFilePath())) {
                return new SetCanceledTaskFilePathResponse(true);
            }
            logger.error("Unable to update canceled export task file path, UUID: " + request.getId());
            SetCanceledTaskFilePathResponse response = new SetCanceledTaskFilePathResponse(false);
            response.setError(I18nUtil.getMessage("com.vmware.loginsight.logexport.unableToUpdateTask"));
            return response;
        } catch (CassandraException e) {
            String errMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.cassandraException");
            logger.error(errMessage, e);
            SetCanceledTaskFilePathResponse response = new SetCanceledTaskFilePathResponse(false);
            response.setError(errMessage);
            return response;
        }
    }

    @Override
    public UpdateExportTaskEmailNotificationResponse updateExportTaskEmailNotification(
            UpdateExportTaskEmailNotificationRequest request) {
        try {
            // The address and the enabled flag are updated together in one DAO call.
            if (taskDAO.UpdateEmailNotificationSettings(UUID.fromString(request.getId()),
                    request.getEmail(), request.isEmailNotificationEnabled())) {
                return new UpdateExportTaskEmailNotificationResponse(true);
            }
            logger.error("Unable to update export task notification settings, UUID: " + request.getId());
            UpdateExportTaskEmailNotificationResponse response =
                    new UpdateExportTaskEmailNotificationResponse(false);
            // This uses its own message key, unlike the other update failures, which share
            // unableToUpdateTask.
            response.setError(I18nUtil.getMessage("com.vmware.loginsight.logexport.unableToUpdateTaskEmailNotificationSettings"));
            return response;
        } catch (CassandraException e) {
            String errMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.cassandraException");
            logger.error(errMessage, e);
            UpdateExportTaskEmailNotificationResponse response =
                    new UpdateExportTaskEmailNotificationResponse(false);
            response.setError(errMessage);
            return response;
        }
    }

    @Override
    public SendExportTaskEmailNotificationResponse sendExportTaskEmailNotification(
            SendExportTaskEmailNotificationRequest request) {

        String serverName = "";
        try {
            LogUiConfig logUiConfig = configurationHolder.getConfiguration(LogUiConfig.class);
            LoadBalancerConfig loadBalancerConfig = configurationHolder.getConfiguration(LoadBalancerConfig.class);
            // The link is built from the UI and load balancer settings. Missing configuration or a
            // malformed URL ends the call before any mail is composed, with an English, not
            // localized, message.
            serverName = NetUtils.getLogInsightUrl(logUiConfig, loadBalancerConfig, true, true);
        } catch (MissingConfigurationException | MalformedURLException e) {
            String errMessage = "Can't get URL of Log Insight";
            logger.error(errMessage, e);
            SendExportTaskEmailNotificationResponse response =
                    new SendExportTaskEmailNotificationResponse(false);
            response.setError(errMessage);
            return response;
        }

        // The server URL is escaped once and reused for both the href attribute and the link text.
        String escapedServerName = StringUtils.escapeHtml(serverName);
        StringBuilder subject = new StringBuilder();
        StringBuilder text = new StringBuilder();

        subject.append("Export task ");
        text.append("Hi,").append("\n\n");

        // Test mails carry no task details, only the fixed test sentence.
        if (request.isIsTest()) {
            logger.info("Sending test email notification");

            subject.append(" Test Notification");
            text.append("This is export task test notification.");
        } else {
            logger.info("Sending email notification");

            // The mail is sent as HTML, so user-supplied values are escaped
            text.append("This notification is about your ")
                    .append("\"").append(StringUtils.escapeHtml(String.valueOf(request.getTaskName()))).append("\"")
                    .append(" export task ");

            // FINISHED maps to Completed, CANCELED to Canceled, and any other status, including
            // FAILED, to Failed. For example, the scheduler's FAILED request yields a subject
            // ending in " Failed" and a body saying "failure on <path>".
            if (request.getStatus() == ExportTaskStatus.FINISHED) {
                subject.append(" Completed");
                text.append("completion");
            } else if(request.getStatus() == ExportTaskStatus.CANCELED) {
                subject.append(" Canceled");
                text.append("cancellation");
            } else {
                subject.append(" Failed");
                text.append("failure");
            }

            // String.valueOf turns a null path into the text "null" before escaping, as is done
            // for the task name, so escapeHtml never receives null.
            text.append(" on ").append(StringUtils.escapeHtml(String.valueOf(request.getNfsPath()))).append(".");
        }

        // The footer links to the server only when a URL was obtained; for an empty serverName the
        // sentence ends at "installation".
        text.append("\n")
                .append("This mail sent from ").append("Log Insight").append(" installation")
                .append(StringUtils.empty(serverName) ? "" : " on " + "<a href='" + escapedServerName +
                        "'>" + escapedServerName + "</a>").append(".");

        try {
            // SMTP settings are read and a new Mailer is built for each message.
            SmtpConfig smtpConfig = configurationHolder.getConfiguration(SmtpConfig.class);
            Mailer mailer = new Mailer(smtpConfig);

            mailer.sendHtmlMail(request.getEmail(), subject.toString(), text.toString(),
                    true);

            logger.info("Email notification sent");

            return new SendExportTaskEmailNotificationResponse(true);
        } catch (MessagingException | EmailException | MissingConfigurationException e) {
            String errMessage = "Failed to send export task notification";
            logger.error(errMessage, e);
            SendExportTaskEmailNotificationResponse response = new SendExportTaskEmailNotificationResponse(false);
            response.setError(errMessage);
            return response;
        }
    }
}
