/*
 * Asks each peer master node to cancel one request token locally, through the shared aggregator
 * flow. Nothing is collected: node and overall results are Void. When a node cannot be reached or
 * throws, the failure is only logged as a warning with the node and token.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * Cancels search request on all available peer master nodes.
 *
 */
public class SearchMastersCancellationAggregator extends AbstractSearchResponseAggregator<LogSearchMaster.Iface, Void, Void> {

    private static final Logger logger = CustomLogger.getLogger(SearchMastersCancellationAggregator.class);

    private final String requestToken;

    /**
     * Constructor.
     *
     * @param requestToken The request token.
     */
    protected SearchMastersCancellationAggregator(String requestToken) {
        // There is no request object to hand to the base class. The token is kept in its own field
        // and drives both the cancel call and the request id.
        super(null);
        this.requestToken = requestToken;
    }

    @Override
    public Void getNodeResponse(String s, LogSearchMaster.Iface stub) throws TException {
        stub.cancelLocal(requestToken);
        // The cancel call returns nothing, so there is no node result to aggregate.
        return null;
    }

    @Override
    public void aggregateNodeResponse(String s, Void r) {
        // do nothing
    }

    @Override
    public Void getAllSuccessResponse() {
        // do nothing
        return null;
    }

    @Override
    public void handleUnavailableNode(String worker, TTransportException e) {
        // Both failure paths share doHandleWorkerFailure, so an unreachable node and an unexpected
        // error are logged alike.
        doHandleWorkerFailure(worker, e);
    }

    @Override
    public void handleUnexpectedError(String worker, Exception cause) {
        doHandleWorkerFailure(worker, cause);
    }

    private void doHandleWorkerFailure(String worker, Exception e) {
        logger.warn("Failed to cancel search request on remote master node = " + worker + ", requestToken = "
                + requestToken, e);
    }

    @Override
    public String getRequestId() {
        if (requestToken != null) {
            // The token identifies this cancellation in log output. When the token is null, the
            // base class id is used instead.
            return "token " + requestToken;
        } else {
            return super.getRequestId();
        }
    }
}
