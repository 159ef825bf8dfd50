/*
 * Merges the time ranges reported by workers into one span, from the earliest start to the latest
 * end. Each answer is also stored in a cache map supplied by the caller. Workers that never
 * answered fall back to their cached range when the result is built. The result is built the same
 * way on full success and on partial failure.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.indexing.CommitMetaData;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Aggregate time range result from workers.
 *
 */
public class TimeRangeResponseAggregator extends AbstractSearchResponseAggregator<LogSearchWorker.Iface, Void, TimeRange> {

    private static final Logger logger = CustomLogger.getLogger(TimeRangeResponseAggregator.class);
    private TimeRange merged;
    private final Set<String> unfinishedWorkers;
    private final Map<String, TimeRange> cache;

    public TimeRangeResponseAggregator(Collection<String> workers, Map<String, TimeRange> cache) {
        super(null);
        // Copied so that removing finished workers leaves the caller's collection untouched.
        this.unfinishedWorkers = new HashSet<>(workers);
        this.cache = cache;
        merged = CommitMetaData.invalidTimeRange();
    }

    @Override
    public TimeRange getNodeResponse(String worker, LogSearchWorker.Iface stub) throws TException {
        TimeRange r = stub.getTimeRange();
        // The range is cached before the worker is marked finished, so a later run can use it if
        // this worker then fails to answer.
        cache.put(worker, r);
        this.unfinishedWorkers.remove(worker);
        return r;
    }

    @Override
    public void aggregateNodeResponse(String worker, TimeRange r) {
        // The merged range is changed in place. For example, merged 100–200 and a worker range of
        // 50–150 give 50–200.
        if (r.getFrom() < merged.getFrom()) {
            merged.setFrom(r.getFrom());
        }
        if (r.getTo() > merged.getTo()) {
            merged.setTo(r.getTo());
        }
    }

    @Override
    public TimeRange getAllSuccessResponse() {
        // also aggregate cached time ranges of workers that did not respond
        for (String w : this.unfinishedWorkers) {
            final TimeRange s = cache.get(w);
            if (s != null) {
                aggregateNodeResponse(w, s);
            }
        }
        return merged;
    }

    @Override
    public TimeRange getPartialFailureResponse(int failed, int total) {
        // Failures are only logged at debug level. The count of workers still unfinished is logged
        // alongside the failed and total counts.
        logger.debug(String.format("%d out of %d workers failed to respond with time range; %d timed out.", failed, total, unfinishedWorkers.size()));
        return getAllSuccessResponse();
    }

    @Override
    public String getRequestId() {
        // The current merged range text serves as this aggregator's request id.
        if (merged != null) {
            return merged.toString();
        } else {
            return "TimeRange";
        }
    }
}
