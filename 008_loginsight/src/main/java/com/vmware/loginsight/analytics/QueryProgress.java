/*
 * Immutable progress snapshot in one of two forms: query quanta finished, with an empty nodeId and
 * zero percentage, or a per-node percentage, with zero quanta. The shorter constructors leave
 * finalizedTimeRange null.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.TimeRange;

public class QueryProgress implements IProgress {

    public final double quantaFinished;
    public final String nodeId;
    public final double percentage;

    /**
     * The actual time range that the query ran against, which may differ
     * from the time range the client specified.
     */
    public final TimeRange finalizedTimeRange;

    public QueryProgress(double quanta) {
        this(quanta, null);
    }

    public QueryProgress(String node, double percentage) {
        this(node, percentage, null);
    }

    public QueryProgress(double quanta, TimeRange finalizedTimeRange) {
        nodeId = "";
        quantaFinished = quanta;
        percentage = 0;
        this.finalizedTimeRange = finalizedTimeRange;
    }

    public QueryProgress(String node, double percentage, TimeRange finalizedTimeRange) {
        this.nodeId = node;
        quantaFinished = 0;
        this.percentage = percentage;
        this.finalizedTimeRange = finalizedTimeRange;
    }

    @Override
    public String toString() {
        // Numbers are printed with two decimals, for example quanta=0.50.
        return String.format("node=%s quanta=%.2f percentage=%.2f finalized=%s", nodeId, quantaFinished, percentage, finalizedTimeRange);
    }
}
