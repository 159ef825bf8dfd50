/*
 * Sends the same segment request to every worker and keeps one non-empty answer, falling back to a
 * not-found response when no worker has the segment.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.ILogSearcher;
import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.analytics.RetrieveLogSegmentRequest;
import com.vmware.loginsight.analytics.RetrieveLogSegmentResponse;
import com.vmware.loginsight.i18n.I18nUtil;

import org.apache.thrift.TException;

/**
 * Aggregate segment retrieval result from workers.
 *
 */
public class RetrieveSegmentResponseAggregator extends AbstractSearchResponseAggregator<LogSearchWorker.Iface,
        RetrieveLogSegmentRequest, RetrieveLogSegmentResponse> {

    private static final String SEGMENT_NOT_FOUND_ERROR = I18nUtil
            .getMessage("com.vmware.loginsight.analytics.distributed.RetrieveSegmentResponseCollector.segmentNotFound");

    /**
     * Stays null until a worker returns a non-empty segment; if several do, the last one
     * aggregated replaces the earlier ones.
     */
    private RetrieveLogSegmentResponse result;

    public RetrieveSegmentResponseAggregator(RetrieveLogSegmentRequest request) {
        super(request);
    }

    @Override
    public RetrieveLogSegmentResponse getNodeResponse(String s, LogSearchWorker.Iface stub) throws TException {
        return stub.retrieveLogSegment(request);
    }

    @Override
    public void aggregateNodeResponse(String s, RetrieveLogSegmentResponse response) {
        if (response.isSetSegment() && !response.getSegment().isEmpty()) {
            this.result = response;
        }
    }

    @Override
    public RetrieveLogSegmentResponse getAllSuccessResponse() {
        if (result == null) {
            // No worker returned a segment, so a response carrying the NO_LOG_SEGMENT marker and a
            // not-found error is built instead of returning null.
            return new RetrieveLogSegmentResponse().setSegment(ILogSearcher.NO_LOG_SEGMENT)
                    .setError(SEGMENT_NOT_FOUND_ERROR);
        }
        return result;
    }
}
