/*
 * Runs as a TimerTask that, on each tick, claims at most one queued export task for the current
 * host through the Thrift handler. It exports that task's query as the task owner using
 * EventsExporter. If a step produces an error string, the task is marked failed, unless its stored
 * status has meanwhile become CANCELED, and an email is sent when notification is enabled. Runs
 * are coordinated through the in-progress flag on the LogExportService singleton, which is set on
 * entry and cleared on the no-task, lookup-error and failure paths.
 */
package com.vmware.loginsight.logexport.service;

import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logexport.ExportTask;
import com.vmware.loginsight.logexport.ExportTaskStatus;
import com.vmware.loginsight.logexport.GetExportTaskRequest;
import com.vmware.loginsight.logexport.GetExportTaskResponse;
import com.vmware.loginsight.logexport.GetFirstQueuedExportTaskRequest;
import com.vmware.loginsight.logexport.GetFirstQueuedExportTaskResponse;
import com.vmware.loginsight.logexport.MarkExportTaskAsFailedRequest;
import com.vmware.loginsight.logexport.MarkExportTaskAsFailedResponse;
import com.vmware.loginsight.logexport.SendExportTaskEmailNotificationRequest;
import com.vmware.loginsight.logexport.exporter.EventsExporter;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;

import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class LogExportScheduler extends TimerTask {

    private final static Logger logger = CustomLogger.getLogger(LogExportScheduler.class);

    /**
     * A per-instance lock that serializes runs of this object, so checking and setting the
     * in-progress flag happen as one step.
     */
    private final Object mutex = new Object();
    private LogExportThriftHandler exportServer;
    private DistributedConfig distributedConfig;

    public LogExportScheduler(LogExportThriftHandler exportServer,
                              DistributedConfig distributedConfig) {
        this.exportServer = exportServer;
        this.distributedConfig = distributedConfig;
    }

    @Override
    public void run() {
        synchronized (mutex) {
            LogExportService service = (LogExportService) LogExportService.getServiceInstance();
            // If an earlier export is still marked in progress, this tick does nothing.
            if (service.isExportInProgress()) {
                return;
            }

            // Set before the lookup so overlapping ticks see the export as busy.
            service.setExportInProgress(true);

            ExportTask task;
            try {
            // The token of this host's daemon tells the master which node is asking for work.
            GetFirstQueuedExportTaskResponse response =
                    exportServer.getFirstQueuedExportTask(
                            new GetFirstQueuedExportTaskRequest(
                                    distributedConfig.getDaemonForCurrentHost().getToken()
                            ));
                task = response.getTask();
                // A failed lookup, an unset task and a null task all mean there is nothing to do;
                // clearing the flag lets the next tick try again.
                if (!response.isSuccess() || !response.isSetTask()
                        || task == null) {
                    service.setExportInProgress(false);
                    return;
                }
            } catch (TException | DistributedConfigException e) {
                // Only the message is logged here, without the stack trace.
                logger.error(e.getMessage());
                service.setExportInProgress(false);
                return;
            }

            // Null means no error so far; each later step may set it, and a non-empty value leads
            // to the failure handling below.
            String errorString = null;
            try {
                EventsExporter exporter = new EventsExporter();

                // The owner is stored as a UUID string. The export runs as that user, with the
                // client origin marked as API_QUERY.
                User user = User.fromRBACUser(
                        new RBACUserDAO().getUser(UUID.fromString(task.getOwner())));
                ClientInfo clientInfo = new ClientInfo();
                clientInfo.setOrigin(ClientOrigin.API_QUERY);
                clientInfo.setUserName(user.getUserName());

                MasterSearchRequest masterSearchRequest =
                        exporter.generateRequest(task.getQuery(), clientInfo, user);

                // A negative count signals that counting failed; setting errorString then skips
                // the export step.
                long totalCount = exporter.getTotalEventCount(task.getQuery());
                if (totalCount < 0) {
                    logger.error("Unable to get total count of events, query: " + task.getQuery());
                    errorString = I18nUtil.getMessage("com.vmware.loginsight.logexport.unableGetTotalCount");
                }

                // A null search request skips the export without setting an error, so the task is
                // not marked failed on that path.
                if (StringUtils.isEmpty(errorString) && masterSearchRequest != null) {
                    // The exporter reports failure by returning an error string; an empty or null
                    // result counts as success.
                    errorString = exporter.exportEvents(masterSearchRequest, task, totalCount);
                }
            } catch (CassandraException | RBACException e) {
                logger.error("Cassandra exception while processing export task", e);
                errorString = I18nUtil.getMessage("com.vmware.loginsight.logexport.cassandraException");
            } catch (RuntimeException e) {
                logger.error("Unexpected error while processing export task", e);
                errorString = I18nUtil.getMessage("com.vmware.loginsight.logexport.exportException");
            }

            if (StringUtils.isNotEmpty(errorString)) {
                try {
                    // If task was canceling, keep user decision to cancel
                    GetExportTaskResponse newResponse =
                            exportServer.getExportTask(new GetExportTaskRequest(task.getId()));
                    if (newResponse.isSuccess() && newResponse.getTask() != null &&
                            newResponse.getTask().status == ExportTaskStatus.CANCELED) {
                        service.setExportInProgress(false);
                        return;
                    }

                    MarkExportTaskAsFailedResponse markExportTaskAsFailedResponse =
                            exportServer.markExportTaskAsFailed(
                                    new MarkExportTaskAsFailedRequest(task.getId(), errorString)
                            );
                    // A failed mark is only logged; the email notification is still attempted.
                    if (!markExportTaskAsFailedResponse.isSuccess()) {
                        logger.error("Failed to mark export task as failed, UUID: " +
                                task.getId());
                    }

                    // Mail is sent only when notification is enabled and an address is present.
                    // This uses the project's own StringUtils, not the lang3 class imported above.
                    if (task.isEmailNotificationEnabled()
                            && com.vmware.loginsight.commons.StringUtils.notEmpty(task.getEmail())) {
                        try {
                            exportServer.sendExportTaskEmailNotification(
                                    new SendExportTaskEmailNotificationRequest(task.getName(),
                                            task.getStoragePath(), task.getEmail(), false,
                                            ExportTaskStatus.FAILED));
                        } catch (Exception e) {
                            // The failed state is already saved, so a notification error is only logged
                            logger.info("Failed to send email notification");
                        }
                    }
                } catch (TException e) {
                    // A Thrift error in any of these calls skips the remaining steps, but the flag
                    // is still cleared below.
                    String errMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.thriftException");
                    logger.error(errMessage, e);
                }

                service.setExportInProgress(false);
                return;
            }
        }
    }
}
