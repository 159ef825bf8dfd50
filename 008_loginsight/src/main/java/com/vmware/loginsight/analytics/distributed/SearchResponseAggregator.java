/*
 * Runs one search request on each worker and streams every batch of results into the shared
 * MasterQueryResultManager, keyed by the request token, along with that worker's progress.
 * getNodeResponse calls search once, then keeps calling getMoreResults until the worker says
 * nothing more follows. If the token is cancelled meanwhile, the cancel is forwarded to the worker
 * instead. A worker that fails or is unreachable is recorded in failedWorkers and sent a final
 * empty update at full progress. A partial failure also marks a worker-unavailable error on the
 * token's result.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.ErrorUtils;
import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.analytics.MoreResultsRequest;
import com.vmware.loginsight.analytics.QueryProgress;
import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * Aggregate search result
 *
 */
public class SearchResponseAggregator extends AbstractSearchResponseAggregator<LogSearchWorker.Iface, SearchRequest, Void> {

    private static final Logger logger = CustomLogger.getLogger(SearchResponseAggregator.class);
    private final long waitMillis;
    private final MasterQueryResultManager partialResultManager;
    private final SearchRequest request;
    /**
     * Package-private and mutable; handleWorkFatalError appends to it, one entry per fatal error
     * handled.
     */
    final List<String> failedWorkers;

    /**
     * Constructor.
     *
     * @param request The search request.
     * @param partialResultManager The remote worker search result manager.
     * @param waitMillis Waiting time in milliseconds for blocking API.
     */
    public SearchResponseAggregator(SearchRequest request, MasterQueryResultManager partialResultManager, long waitMillis) {
        super(request);
        this.request = request;
        this.waitMillis = waitMillis;
        failedWorkers = new ArrayList<>();
        this.partialResultManager = partialResultManager;
    }

    @Override
    public Void getNodeResponse(String worker, LogSearchWorker.Iface stub) throws TException {
        // The same waitMillis is passed to this first call and to every getMoreResults call that
        // follows.
        SearchResults result = stub.search(request, waitMillis);
        boolean moreToFollow = result.isMoreToFollow();
        double percent = 0.0;
        TimeRange tr = null;
        if (result.isSetErrors() && result.errors.isSetErrors() && result.errors.getErrors().containsKey(ErrorCode.QUERY_SYNTAX_ERROR.code)) {
            // A worker that cannot parse the query is treated like an unavailable worker.
            logger.warn("Worker failed to parse the PIQL query due to syntax error, worker: " + worker + ", token: "
                    + request.getRequestToken() + ", query: " + request.getQuery());
            throw new TTransportException();
        }
        // When the worker sends no progress, the first update reports 0 percent and no finalized
        // time range.
        if (null != result.getProgress()) {
            percent = result.getProgress().getPercentage();
            tr = result.getProgress().getFinalizedTimeRange();
        }
        partialResultManager.updateResult(request.getRequestToken(), result, new QueryProgress(worker, percent, tr));
        while (moreToFollow) {
            // Cancellation is checked before each further fetch, so after a cancel no more batches
            // are requested from this worker.
            if (partialResultManager.isCancelled(request.getRequestToken())) {
                logger.info("Request token " + request.getRequestToken() + " got cancelled, forward to " + worker);
                stub.cancel(request.getRequestToken());
                break;
            }
            result = stub.getMoreResults(new MoreResultsRequest().setToken(request.getRequestToken()).setTerminate(false), waitMillis);
            moreToFollow = result.isMoreToFollow();
            // The last batch is always reported as 100 percent, whatever the worker sent. Earlier
            // batches use the worker's percentage, or 0 when it sent no progress.
            if (!moreToFollow) {
                percent = 1.0;
            } else if (null != result.getProgress()) {
                percent = result.getProgress().getPercentage();
            } else {
                percent = 0.0;
            }
            // Reset for each batch, so a batch without progress does not carry over the previous
            // batch's time range.
            tr = null;
            if (null != result.getProgress()) {
                tr = result.getProgress().getFinalizedTimeRange();
            }
            partialResultManager.updateResult(request.getRequestToken(), result, new QueryProgress(worker, percent, tr));
        }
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
        handleWorkFatalError(worker);
    }

    @Override
    public void handleUnexpectedError(String worker, Exception cause) {
        // The base class handling runs first; the worker is then closed out the same way as an
        // unreachable one.
        super.handleUnexpectedError(worker, cause);
        // treat this query on remote worker as failed, and send a fake complete update to partial result manager.
        handleWorkFatalError(worker);
    }

    @Override
    public Void getPartialFailureResponse(int failed, int total) {
        Void res = super.getPartialFailureResponse(failed, total);
        // Besides the base response, the token's result is marked with a WORKER_UNAVAILBLE error
        // whose text is built from the failed and total counts.
        ErrorUtils.markError(partialResultManager, request.getRequestToken(), ErrorCode.WORKER_UNAVAILBLE,
                super.unavailableWorkersError(failed, total));
        return res;
    }

    private void handleWorkFatalError(String worker) {
        failedWorkers.add(worker);
        // An empty result at progress 1.0 with the widest possible time range reports this worker
        // as finished across all time, so its share of the progress is complete.
        partialResultManager.updateResult(request.getRequestToken(), new SearchResults(),
                new QueryProgress(worker, 1.0,
                new TimeRange(Long.MIN_VALUE, Long.MAX_VALUE)));
        logger.warn("Worker failed to return result for query, worker: " + worker + ", query: " + request.getRequestToken());
    }

    @Override
    public String getRequestId() {
        if (request != null) {
            return "token " + request.getRequestToken();
        } else {
            return super.getRequestId();
        }
    }
}
