/*
 * Implements the LogExport Thrift service interface by forwarding every call unchanged to another
 * implementation of the same interface, supplied at construction. Each method passes its request
 * straight through and returns the delegate's response, with no checks, copying or error
 * translation. Any TException or runtime exception from the delegate therefore reaches the caller
 * as is. LogExportService.start wires this handler between LogExport.Processor and
 * LogExportDispatcher, and gives the same handler to the scheduled export task.
 */
package com.vmware.loginsight.logexport.service;

import com.vmware.loginsight.logexport.CancelExportTaskRequest;
import com.vmware.loginsight.logexport.CancelExportTaskResponse;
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

import org.apache.thrift.TException;

/**
 * RPC server handler to handle remote requests.
 * <p>
 * Each request is forwarded to the dispatcher, such as {@link LogExportDispatcher}.
 */
public class LogExportThriftHandler implements LogExport.Iface {
    /**
     * Typed as the interface, so any LogExport.Iface can sit behind this handler; it is fixed at
     * construction.
     */
    private final LogExport.Iface dispatcher;

    /**
     * There is no null check, so a null delegate only shows up as a NullPointerException on the
     * first forwarded call.
     */
    public LogExportThriftHandler(LogExport.Iface dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public OrderExportTaskResponse orderExportTask(OrderExportTaskRequest request) throws TException {
        // The delegate's response object is returned as is; this handler keeps no state of its
        // own, so its calls are only as thread-safe as the delegate.
        return this.dispatcher.orderExportTask(request);
    }

    @Override
    public GetExportTasksResponse getExportTasks(GetExportTasksRequest request) throws TException {
        return this.dispatcher.getExportTasks(request);
    }

    @Override
    public GetExportTaskResponse getExportTask(GetExportTaskRequest request) throws TException {
        return this.dispatcher.getExportTask(request);
    }

    @Override
    public GetFirstQueuedExportTaskResponse getFirstQueuedExportTask(GetFirstQueuedExportTaskRequest request) throws TException {
        return this.dispatcher.getFirstQueuedExportTask(request);
    }

    @Override
    public CancelExportTaskResponse cancelExportTask(CancelExportTaskRequest request) throws TException {
        return this.dispatcher.cancelExportTask(request);
    }

    @Override
    public MarkExportTaskAsFailedResponse markExportTaskAsFailed(MarkExportTaskAsFailedRequest request) throws TException {
        return this.dispatcher.markExportTaskAsFailed(request);
    }

    @Override
    public UpdateExportTaskProgressResponse updateExportTaskProgress(UpdateExportTaskProgressRequest request) throws TException {
        return this.dispatcher.updateExportTaskProgress(request);
    }

    @Override
    public MarkExportTaskAsFinishedResponse markExportTaskAsFinished(MarkExportTaskAsFinishedRequest request) throws TException {
        return this.dispatcher.markExportTaskAsFinished(request);
    }

    @Override
    public SetCanceledTaskFilePathResponse setCanceledTaskFilePath(SetCanceledTaskFilePathRequest request) throws TException {
        return this.dispatcher.setCanceledTaskFilePath(request);
    }

    @Override
    public UpdateExportTaskEmailNotificationResponse updateExportTaskEmailNotification(UpdateExportTaskEmailNotificationRequest request) throws TException {
        return this.dispatcher.updateExportTaskEmailNotification(request);
    }

    @Override
    public SendExportTaskEmailNotificationResponse sendExportTaskEmailNotification(SendExportTaskEmailNotificationRequest request) throws TException {
        // Like every method here, a null request is passed on to the delegate rather than
        // rejected.
        return this.dispatcher.sendExportTaskEmailNotification(request);
    }
}
