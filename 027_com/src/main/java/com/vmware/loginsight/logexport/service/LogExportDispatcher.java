/*
 * Routes each export-task call either to the local master implementation or, via a Thrift stub, to
 * the remote master. The host role is read from the distributed configuration on every call, so
 * each request is routed separately. The forwarding methods share one pattern: check the role,
 * return the local result on a master, otherwise fetch a master client stub with a 30-second
 * timeout and forward the same request object. Failures in the role lookup or the stub lookup are
 * logged and turned into a response with success false, while exceptions from the forwarded call
 * itself propagate as TException.
 */
package com.vmware.loginsight.logexport.service;

import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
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
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * This {@link LogExport} dispatcher class helps in transparent remote calls to thrift APIs.
 * The sole purpose of this class is to check whether the current host is master or not. 
 * If the current host is master, methods are redirected to the local master implementation.
 * If the current host is slave, every request is redirected to the respective method of the master.
 */
class LogExportDispatcher implements LogExport.Iface {
    
    /**
     * Shared by every method to log both the role-lookup failure and the stub-lookup failure, with
     * the cause attached, before the error response is built.
     */
    private static final Logger logger = CustomLogger.getLogger(LogExportDispatcher.class);
    
    /**
     * TimeUnit.toMillis returns a long, so 30 seconds becomes 30000 and is narrowed to int for the
     * stub registry; the value fits easily, so the cast loses nothing.
     */
    private static final int DEFAULT_RPC_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);
    
    /**
     * Read for the host role in isMaster and also handed to the stub registry, which needs it to
     * locate the master when forwarding.
     */
    private DistributedConfig distributedConfig;
    
    /**
     * The local implementation; forwarding methods call it only after isMaster returns true, while
     * sendExportTaskEmailNotification calls it unconditionally.
     */
    private LogExport.Iface logExportMaster;
    
    /**
     * Both references are stored as given with no null check; every forwarding method dereferences
     * distributedConfig through isMaster, so a null config fails on the first such call.
     */
    public LogExportDispatcher(DistributedConfig distributedConfig, LogExport.Iface logExportMaster) {
        this.distributedConfig = distributedConfig;
        this.logExportMaster = logExportMaster;
    }

    @Override
    public OrderExportTaskResponse orderExportTask(OrderExportTaskRequest order) throws TException {
        try {
            // A master answers from its local implementation and returns immediately, so the stub
            // lookup below is skipped entirely.
            if (isMaster()) {
                return logExportMaster.orderExportTask(order);
            }
        } catch (DistributedConfigException e) {
            // The role could not be determined, so neither path is taken; the caller gets a
            // response with success false whose error is the exception message, which getMessage
            // may leave null.
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.configException");
            logger.error(error, e);
            OrderExportTaskResponse response = new OrderExportTaskResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        // Declared outside the try so it is definitely assigned after it, since the catch block
        // always returns.
        LogExport.Iface client;
        try {
            /* In case orderExportTask is called from slave, go through master for everything */
            client = (LogExport.Iface) ThriftStubsRegistry.getMasterClientStub(
                    ServiceName.LOG_EXPORT_SERVICE, DEFAULT_RPC_TIMEOUT_MILLIS, distributedConfig);
        } catch (Exception e) {
            // Catching Exception also covers a ClassCastException if the registry hands back an
            // object that is not a LogExport.Iface, so every stub-lookup failure becomes an error
            // response rather than an exception.
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.thriftException");
            logger.error(error, e);
            OrderExportTaskResponse response = new OrderExportTaskResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        // Deliberately outside both try blocks: a TException from the transport or from the master
        // reaches the caller unchanged instead of becoming an error response.
        return client.orderExportTask(order);
    }

    @Override
    public GetExportTasksResponse getExportTasks(GetExportTasksRequest request) throws TException {
        try {
            // The same role check as orderExportTask; a DistributedConfigException from it is
            // caught below and answered with a failed GetExportTasksResponse.
            if (isMaster()) {
                return logExportMaster.getExportTasks(request);
            }
        } catch (DistributedConfigException e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.configException");
            logger.error(error, e);
            // Only success and error are set, so every other field keeps its Thrift default;
            // callers must check success before reading any task data.
            GetExportTasksResponse response = new GetExportTasksResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        LogExport.Iface client;
        try {
            /* In case getExportTasks is called from slave, go through master for everything */
            client = (LogExport.Iface) ThriftStubsRegistry.getMasterClientStub(
                    ServiceName.LOG_EXPORT_SERVICE, DEFAULT_RPC_TIMEOUT_MILLIS, distributedConfig);
        } catch (Exception e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.thriftException");
            logger.error(error, e);
            GetExportTasksResponse response = new GetExportTasksResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        // The request object is forwarded unchanged to the master, which produces the whole
        // response.
        return client.getExportTasks(request);
    }

    @Override
    public GetExportTaskResponse getExportTask(GetExportTaskRequest request) throws TException {
        try {
            // A master reads the task locally; other hosts forward the same request to the master.
            if (isMaster()) {
                return logExportMaster.getExportTask(request);
            }
        } catch (DistributedConfigException e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.configException");
            logger.error(error, e);
            GetExportTaskResponse response = new GetExportTaskResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        LogExport.Iface client;
        try {
            /* In case getExportTask is called from slave, go through master for everything */
            client = (LogExport.Iface) ThriftStubsRegistry.getMasterClientStub(
                    ServiceName.LOG_EXPORT_SERVICE, DEFAULT_RPC_TIMEOUT_MILLIS, distributedConfig);
        } catch (Exception e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.thriftException");
            logger.error(error, e);
            GetExportTaskResponse response = new GetExportTaskResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        // Errors raised while the master handles the request come back as TException, not as a
        // failed response.
        return client.getExportTask(request);
    }

    @Override
    public GetFirstQueuedExportTaskResponse getFirstQueuedExportTask(GetFirstQueuedExportTaskRequest request) 
            throws TException {
        try {
            // Reached on every call, so a host whose role changes between calls switches between
            // local handling and forwarding without any restart.
            if (isMaster()) {
                return logExportMaster.getFirstQueuedExportTask(request);
            }
        } catch (DistributedConfigException e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.configException");
            logger.error(error, e);
            // Built exactly like the other config-failure responses, with success false and the
            // exception message as error.
            GetFirstQueuedExportTaskResponse response = new GetFirstQueuedExportTaskResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        LogExport.Iface client;
        try {
            /* In case getFirstQueuedExportTask is called from slave, go through master for everything */
            client = (LogExport.Iface) ThriftStubsRegistry.getMasterClientStub(
                    ServiceName.LOG_EXPORT_SERVICE, DEFAULT_RPC_TIMEOUT_MILLIS, distributedConfig);
        } catch (Exception e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.thriftException");
            logger.error(error, e);
            GetFirstQueuedExportTaskResponse response = new GetFirstQueuedExportTaskResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        // Only this remote call can throw TException here; the role and stub failures above have
        // already returned.
        return client.getFirstQueuedExportTask(request);
    }

    @Override
    public CancelExportTaskResponse cancelExportTask(CancelExportTaskRequest request) throws TException {
        try {
            // On a master the cancellation goes straight to the local implementation; any
            // exception it throws other than DistributedConfigException propagates.
            if (isMaster()) {
                return logExportMaster.cancelExportTask(request);
            }
        } catch (DistributedConfigException e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.configException");
            logger.error(error, e);
            CancelExportTaskResponse response = new CancelExportTaskResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        LogExport.Iface client;
        try {
            /* In case cancelExportTask is called from slave, go through master for everything */
            client = (LogExport.Iface) ThriftStubsRegistry.getMasterClientStub(
                    ServiceName.LOG_EXPORT_SERVICE, DEFAULT_RPC_TIMEOUT_MILLIS, distributedConfig);
        } catch (Exception e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.thriftException");
            logger.error(error, e);
            // Stub lookup failed, so the request never reached the master and nothing was sent to
            // it.
            CancelExportTaskResponse response = new CancelExportTaskResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        // A timeout or connection drop during this call surfaces as TException, so the caller
        // cannot tell from this method whether the master applied the request.
        return client.cancelExportTask(request);
    }
    
    @Override
    public MarkExportTaskAsFailedResponse markExportTaskAsFailed(MarkExportTaskAsFailedRequest request)
            throws TException {
        try {
            // Local handling on a master, forwarding elsewhere, decided freshly for this request.
            if (isMaster()) {
                return logExportMaster.markExportTaskAsFailed(request);
            }
        } catch (DistributedConfigException e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.configException");
            logger.error(error, e);
            // The returned response signals failure only through success false and the error text.
            MarkExportTaskAsFailedResponse response = new MarkExportTaskAsFailedResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        LogExport.Iface client;
        try {
            /* In case markExportTaskAsFailed is called from slave, go through master for everything */
            client = (LogExport.Iface) ThriftStubsRegistry.getMasterClientStub(
                    ServiceName.LOG_EXPORT_SERVICE, DEFAULT_RPC_TIMEOUT_MILLIS, distributedConfig);
        } catch (Exception e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.thriftException");
            logger.error(error, e);
            MarkExportTaskAsFailedResponse response = new MarkExportTaskAsFailedResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        // Forwarded as is; any response the master returns, including one with success false, is
        // passed back without inspection.
        return client.markExportTaskAsFailed(request);
    }

    @Override
    public UpdateExportTaskProgressResponse updateExportTaskProgress(UpdateExportTaskProgressRequest request)
            throws TException {
        try {
            // Progress updates follow the same routing, so on a non-master each update costs one
            // stub lookup and one remote call.
            if (isMaster()) {
                return logExportMaster.updateExportTaskProgress(request);
            }
        } catch (DistributedConfigException e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.configException");
            logger.error(error, e);
            UpdateExportTaskProgressResponse response = new UpdateExportTaskProgressResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        LogExport.Iface client;
        try {
            /* In case updateExportTaskProgress is called from slave, go through master for everything */
            client = (LogExport.Iface) ThriftStubsRegistry.getMasterClientStub(
                    ServiceName.LOG_EXPORT_SERVICE, DEFAULT_RPC_TIMEOUT_MILLIS, distributedConfig);
        } catch (Exception e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.thriftException");
            logger.error(error, e);
            // Failure to reach the master turns into a normal response, so a caller that ignores
            // success would not notice the update was dropped.
            UpdateExportTaskProgressResponse response = new UpdateExportTaskProgressResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        // Uses the same 30-second timeout as every other forwarded call.
        return client.updateExportTaskProgress(request);
    }
    
    @Override
    public MarkExportTaskAsFinishedResponse markExportTaskAsFinished(MarkExportTaskAsFinishedRequest request) 
            throws TException {
        try {
            // Local path on a master; the stub lookup below runs only on other hosts.
            if (isMaster()) {
                return logExportMaster.markExportTaskAsFinished(request);
            }
        } catch (DistributedConfigException e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.configException");
            logger.error(error, e);
            MarkExportTaskAsFinishedResponse response = new MarkExportTaskAsFinishedResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        LogExport.Iface client;
        try {
            /* In case markExportTaskAsFinished is called from slave, go through master for everything */
            client = (LogExport.Iface) ThriftStubsRegistry.getMasterClientStub(
                    ServiceName.LOG_EXPORT_SERVICE, DEFAULT_RPC_TIMEOUT_MILLIS, distributedConfig);
        } catch (Exception e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.thriftException");
            logger.error(error, e);
            // The message of whatever exception the stub lookup threw becomes the error text.
            MarkExportTaskAsFinishedResponse response = new MarkExportTaskAsFinishedResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        // The master's response, successful or not, is returned to the caller unchanged.
        return client.markExportTaskAsFinished(request);
    }

    @Override
    public SetCanceledTaskFilePathResponse setCanceledTaskFilePath(SetCanceledTaskFilePathRequest request)
            throws TException {
        try {
            // Routing is identical to the other forwarding methods.
            if (isMaster()) {
                return logExportMaster.setCanceledTaskFilePath(request);
            }
        } catch (DistributedConfigException e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.configException");
            logger.error(error, e);
            // Role lookup failure yields success false and the exception message instead of a
            // thrown exception.
            SetCanceledTaskFilePathResponse response = new SetCanceledTaskFilePathResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        LogExport.Iface client;
        try {
            /* In case setCanceledTaskFilePath is called from slave, go through master for everything */
            client = (LogExport.Iface) ThriftStubsRegistry.getMasterClientStub(
                    ServiceName.LOG_EXPORT_SERVICE, DEFAULT_RPC_TIMEOUT_MILLIS, distributedConfig);
        } catch (Exception e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.thriftException");
            logger.error(error, e);
            SetCanceledTaskFilePathResponse response = new SetCanceledTaskFilePathResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        // Forwarded unchanged to the master chosen by the registry.
        return client.setCanceledTaskFilePath(request);
    }

    @Override
    public UpdateExportTaskEmailNotificationResponse updateExportTaskEmailNotification(
            UpdateExportTaskEmailNotificationRequest request) throws TException {
        try {
            // The email notification settings are updated locally on a master or forwarded
            // otherwise.
            if (isMaster()) {
                return logExportMaster.updateExportTaskEmailNotification(request);
            }
        } catch (DistributedConfigException e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.configException");
            logger.error(error, e);
            UpdateExportTaskEmailNotificationResponse response = new UpdateExportTaskEmailNotificationResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        LogExport.Iface client;
        try {
            /* In case updateExportTaskEmailNotification is called from slave, go through master for everything */
            client = (LogExport.Iface) ThriftStubsRegistry.getMasterClientStub(
                    ServiceName.LOG_EXPORT_SERVICE, DEFAULT_RPC_TIMEOUT_MILLIS, distributedConfig);
        } catch (Exception e) {
            String error = I18nUtil.getMessage("com.vmware.loginsight.logexport.thriftException");
            logger.error(error, e);
            // Same failure shape as every other stub-lookup error.
            UpdateExportTaskEmailNotificationResponse response = new UpdateExportTaskEmailNotificationResponse();
            response.setSuccess(false);
            response.setError(e.getMessage());
            return response;
        }
        // Remote exceptions from this call propagate as TException.
        return client.updateExportTaskEmailNotification(request);
    }

    /* Always handled by the local master implementation, regardless of the host role */
    @Override
    public SendExportTaskEmailNotificationResponse sendExportTaskEmailNotification(
            SendExportTaskEmailNotificationRequest request) throws TException {
        // No role check runs, so distributedConfig is not read, no DistributedConfigException
        // handling is needed and no stub is fetched; any exception from the local call propagates.
        return logExportMaster.sendExportTaskEmailNotification(request);
    }
    
    /**
     * Looks up the daemon entry for the current host on every call rather than caching it; a
     * DistributedConfigException from the lookup is handled separately by each forwarding method.
     */
    private boolean isMaster() throws DistributedConfigException {
        return distributedConfig.getDaemonForCurrentHost().getIsMaster();
    }
}
