package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * Response aggregator used by distributed search engine implementations.
 * Aggregator instances are request specific and expected to collect node
 * specific responses and transform responses at the node level to request
 * level responses for all available nodes in the cluster.
 */

public abstract class AbstractSearchResponseAggregator<TClient, TReq, TResult> {

    private static final Logger logger = CustomLogger.getLogger(AbstractSearchResponseAggregator.class);

    /**
     * May be null. getRequestId then reports "Void".
     */
    protected final TReq request;

    /**
     * One instance per request. Subclasses accumulate node responses in instance state.
     */
    protected AbstractSearchResponseAggregator(TReq request) {
        this.request = request;
    }

    /**
     * Applies the request (request instance) to the remote nodeId to
     * obtain a node response which is later collected by
     * {@link #aggregateNodeResponse(String, Object)}
     *
     * @param nodeId The nodeId that the request is applied to (network
     *               address)
     * @param client The corresponding client object for performing RPC
     * @return The node level response
     * @throws TException on RPC failure
     */
    public abstract TResult getNodeResponse(String nodeId, TClient client)
        throws TException;

    /**
     * Aggregate the node response
     *
     * @param nodeId The nodeId corresponding to the response (network address)
     * @param response The node response as returned by
     *        {@link #getNodeResponse(String, Object)}
     */
    public abstract void aggregateNodeResponse(String nodeId, TResult response);

    /**
     * Triggered once all nodes in the issued cluster have been collected
     * successfully. This method is expected to aggregate all such node
     * responses and return the final response.
     *
     * @return The aggregated response
     */
    public abstract TResult getAllSuccessResponse();

    /**
     * Triggered on TTransportException when a node is found to be unavailable.
     * Implementers are expected to perform any error recording at this level.
     *
     * @param nodeId The node that is unavailable (network address)
     * @param t The TTransportException that occured for the call
     */
    public void handleUnavailableNode(String nodeId, TTransportException t) {
    }

    /**
     * Triggered on generic exceptions when in contact with a remote node.
     * Implementers are expected to perform any error recording at this level.
     *
     * @param nodeId The node that caused the exception (network address)
     * @param e The exception that occured for the call, may be null
     */
    public void handleUnexpectedError(String nodeId, Exception e) {
        // A null exception is logged without a stack trace.
        if (e == null) {
            logger.error("Unexpected exception (unknown cause) while collecting response for " +
                "request " + getRequestId() + " from " + nodeId);
        } else {
            logger.error("Unexpected exception while collecting response for " + getRequestId() +
                         " from " + nodeId, e);
        }
    }


    /**
     * Triggered on partial node availability errors. Logs the failure and
     * returns the aggregate of the collected responses.
     *
     * @param nUnavailNodes The number of nodes unavailable for the given request
     * @param nNodes The total number of nodes involved in the request
     * @return The Partial node response to be applied
     */
    public TResult getPartialFailureResponse(int nUnavailNodes, int nNodes) {
        // After logging, it returns the same aggregate as full success, built only from the nodes
        // that answered. Subclasses may flag the result as partial.
        logger.error(unavailableWorkersError(nUnavailNodes, nNodes));
        return getAllSuccessResponse();
    }

    /**
     * Returns an error descriptor in the context of distributed processing
     * of a given Response
     *
     * @param nUnavailNodes The number of nodes unavailable for the given request
     * @param nNodes The total number of nodes involved in the request
     * @return The error message
     */
    protected String unavailableWorkersError(int nUnavailNodes, int nNodes) {
        // For example: "Partial results are being returned as 2 out of 5 nodes failed to respond."
        return String.format("Partial results are being returned as %d out of %d nodes failed to " +
                             "respond. Request %s. Please contact an admin " +
                             "user for more information.", nUnavailNodes, nNodes, getRequestId());
    }

    /**
     * Return the identity of the request for logging purposes
     * @return The identifier of the request
     */
    public String getRequestId(){
        String id = "Void";
        if(request != null) {
            id = request.toString();
        }
        return id;
    }
}
