/*
 * A snapshot of an ExportTask returned to API callers, copying every task field at construction.
 * Afterward only the email fields and the queue length can change, which lets callers replace
 * values the task does not yet hold.
 */
package com.vmware.loginsight.api.providers.logExport;

import com.vmware.loginsight.logexport.ExportFormat;
import com.vmware.loginsight.logexport.ExportTask;
import com.vmware.loginsight.logexport.ExportTaskStatus;

public class LogExportResponse {
    private String id;
    /**
     * Stays zero unless setTasksInQueue is called, because the task itself does not carry this
     * value.
     */
    private int tasksInQueue;
    /**
     * Owner and name are final and fixed by the task at construction.
     */
    private final String ownerId;
    private final String ownerName;
    private final String name;
    private String storagePath;
    private ExportFormat exportFormat;
    private String query;
    private long createDate;
    private long startDate;
    private long endDate;
    private ExportTaskStatus status;
    private double progress;
    private String errorString;
    private String filePath;
    private String nodeToken;
    private String email;
    private boolean emailNotificationEnabled;

    public LogExportResponse(ExportTask task) {
        this.id = task.getId();
        this.ownerId = task.getOwner();
        this.ownerName = task.getOwnerName();
        this.name = task.getName();
        this.storagePath = task.getStoragePath();
        this.exportFormat = task.getExportFormat();
        this.query = task.getQuery();
        this.createDate = task.getCreateDate();
        this.startDate = task.getStartDate();
        this.endDate = task.getEndDate();
        this.status = task.getStatus();
        this.progress = task.getProgress();
        this.errorString = task.getErrorString();
        this.filePath = task.getFilePath();
        this.nodeToken = task.getNodeToken();
        this.email = task.getEmail();
        this.emailNotificationEnabled = task.isEmailNotificationEnabled();
    }

    /**
     * Returns this, so it can be chained with setEmailNotificationEnabled when replacing
     * out-of-date task values.
     */
    public LogExportResponse setEmail(String email) {
        this.email = email;
        return this;
    }

    public LogExportResponse setEmailNotificationEnabled(boolean enabled) {
        this.emailNotificationEnabled = enabled;
        return this;
    }

    public void setTasksInQueue(int tasksInQueue) {
        this.tasksInQueue = tasksInQueue;
    }
}
