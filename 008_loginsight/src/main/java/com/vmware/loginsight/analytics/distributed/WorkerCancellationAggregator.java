/*
 * Asks each worker to cancel one request token, through the shared aggregator flow. Node and
 * overall results are Void, and nothing is merged. When a worker cannot be reached or throws, the
 * failure is only logged as a warning naming the worker and the token.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * Cancels search request on all available workers.
 *
 */
public class WorkerCancellationAggregator extends AbstractSearchResponseAggregator<LogSearchWorker.Iface, Void, Void> {

    private static final Logger logger = CustomLogger.getLogger(WorkerCancellationAggregator.class);

    private final String requestToken;

    /**
     * Constructor.
     *
     * @param requestToken The request token.
     */
    public WorkerCancellationAggregator(String requestToken) {
        // No request object is passed to the base class. The token alone drives the cancel call
        // and the request id.
        super(null);
        this.requestToken = requestToken;
    }

    @Override
    public Void getNodeResponse(String worker, LogSearchWorker.Iface stub) throws TException {
        stub.cancel(requestToken);
        // The cancel returns nothing, so there is no worker result to aggregate.
        return null;
    }

    @Override
    public void aggregateNodeResponse(String worker, Void r) {
        // do nothing
    }

    @Override
    public Void getAllSuccessResponse() {
        // do nothing
        return null;
    }

    @Override
    public void handleUnavailableNode(String worker, TTransportException e) {
        // Both failure paths end in doHandleWorkerFailure, which only logs.
        doHandleWorkerFailure(worker, e);
    }

    @Override
    public void handleUnexpectedError(String worker, Exception cause) {
        doHandleWorkerFailure(worker, cause);
    }

    private void doHandleWorkerFailure(String worker, Exception e) {
        logger.warn("Failed to cancel search request on worker = " + worker + ", requestToken = " + requestToken, e);
    }

    @Override
    public String getRequestId() {
        if (requestToken != null) {
            // The token identifies this cancellation in log output. When the token is null, the
            // base class id is used.
            return "token " + requestToken;
        } else {
            return super.getRequestId();
        }
    }
}
