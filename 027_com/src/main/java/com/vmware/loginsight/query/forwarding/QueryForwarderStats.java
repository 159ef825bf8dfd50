/*
 * Holds process-wide metrics for query forwarding in public static fields that other classes
 * update directly: two counters, a histogram and two running totals. The static block registers
 * two gauges that turn those totals into averages by dividing each by the matched-completion
 * count, reading the counter only when a gauge is polled. Counters and the histogram are
 * registered through the shared metrics registry under this class and the name constants.
 */
package com.vmware.loginsight.query.forwarding;

import com.google.common.util.concurrent.AtomicDouble;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;

public class QueryForwarderStats {

    static {
        // The name constants used here are compile-time constants, so they can be read before
        // their declarations. The counters and totals are touched only inside value(), which runs
        // when the gauge is read.
        LogInsightMetrics.getInstance().createGauge(QueryForwarderStats.class,
                QueryForwarderStats.TOTAL_LOCAL_TO_REMOTE_RATIO, new Gauge<Double>() {
                    @Override
                    public Double value() {
                        // With no matched completions yet, the gauge reports 0.0 instead of
                        // dividing by zero. Otherwise, for example, a total of 1.5 over 3 matches
                        // reports 0.5.
                        if (0 == matchedQueryCompletionCount.count()) {
                            return 0.0;
                        } else {
                            return totalLocalRemoteRatio.get()
                                    / matchedQueryCompletionCount.count();
                        }
                    }
                });
        LogInsightMetrics.getInstance().createGauge(QueryForwarderStats.class,
                QueryForwarderStats.TOTAL_PERCENT_SPEEDUP, new Gauge<Double>() {
                    @Override
                    public Double value() {
                        if (0 == matchedQueryCompletionCount.count()) {
                            return 0.0;
                        } else {
                            return totalPercentSpeedup.get()
                                    / matchedQueryCompletionCount.count();
                        }
                    }
                });
    }
    public static final String MATCHED_QUERY_COMPLETION_COUNT =
            "matched-query-completion-count";
    public static final String NUMBER_OF_FORWARDED_QUERIES_COUNT =
            "number-of-forwarded-queries-count";

    public static final String LOG_PULLER_SEARCH_OP_HISTOGRAM =
            "log-puller-search-op-histogram";
    public static final String TOTAL_LOCAL_TO_REMOTE_RATIO =
            "total-local-to-remote-ratio";
    public static final String TOTAL_PERCENT_SPEEDUP =
            "total-percent-speedup";

    /**
     * AtomicDouble gives these sums an atomic addAndGet without a lock.
     */
    public static final AtomicDouble totalLocalRemoteRatio = new AtomicDouble(0.0);
    public static final AtomicDouble totalPercentSpeedup = new AtomicDouble(0.0);

    public static final Counter matchedQueryCompletionCount =
            createCounter(MATCHED_QUERY_COMPLETION_COUNT);

    public static final Counter numberOfForwardedQueriesCount =
            createCounter(NUMBER_OF_FORWARDED_QUERIES_COUNT);

    public static final Histogram logPullerSearchOpHistogram =
            createHistogram(LOG_PULLER_SEARCH_OP_HISTOGRAM);

    public static Counter createCounter(String counterName) {
        return LogInsightMetrics.getInstance().createCounter(
                QueryForwarderStats.class, counterName);
    }

    public static Histogram createHistogram(String histogramName) {
        return LogInsightMetrics.getInstance().createHistogram(
                QueryForwarderStats.class, histogramName);
    }

}
