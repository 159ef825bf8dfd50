/*
 * Holds the master's merged view of one distributed query: progress per worker node, overall
 * percentage and a shared finalized time range, aggregation group keys rewritten through a
 * GroupKeyTransformer, and timings of the first and last responses. Workers report through
 * updateProgress, which getCurrentProgress reads back, while each getCurrentResult call transforms
 * keys and may stamp the timers. freshClone and duplicateEntry copy progress per worker but share
 * both timers, so timings and their one-time read survive cloning. The expected worker count can
 * be assigned only once.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.BoundedAggregationMap;
import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.ErrorUtils;
import com.vmware.loginsight.analytics.PartialQueryResultEntry;
import com.vmware.loginsight.analytics.Progress;
import com.vmware.loginsight.analytics.QueryProgress;
import com.vmware.loginsight.analytics.QueryStatusInfo;
import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SearchResultsUtil;
import com.vmware.loginsight.analytics.TAggregationMapHelper;
import com.vmware.loginsight.analytics.TAggregationStatusMap;
import com.vmware.loginsight.analytics.TFieldAggregationStatuses;
import com.vmware.loginsight.analytics.TFieldTuple;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.logging.ClientInfo;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.util.SetOnce;

public class MasterQueryResultEntry extends PartialQueryResultEntry {
    private static final Logger logger = CustomLogger.getLogger(MasterQueryResultEntry.class);
    private final GroupKeyTransformer keyTransformer;
    /**
     * Progress keyed by worker node id; a node appears only after its first report with a
     * non-empty id.
     */
    private final Map<String, MasterQueryResultEntry.WorkerProgress> workersProgress;
    /**
     * Stays null after the first public constructor until setExpectedWorkers is called; Lucene's
     * SetOnce rejects a second assignment.
     */
    private final SetOnce<Integer> expectedWorkers;
    /**
     * Both timers measure from the entry's construction and are shared with clones.
     */
    private final MasterQueryResultEntry.ResponseTimer firstResponseTimer;
    private final MasterQueryResultEntry.ResponseTimer lastResponseTimer;

    public MasterQueryResultEntry(SearchRequest request, QueryStatusInfo queryStatus, ClientInfo clientInfo, GroupKeyTransformer keyTransformer) {
        this(request, queryStatus, clientInfo, keyTransformer, new TinyMap(), new SetOnce<Integer>(), new MasterQueryResultEntry.ResponseTimer(), new MasterQueryResultEntry.ResponseTimer());
    }

    public MasterQueryResultEntry(SearchRequest request, int expectedWorkers, GroupKeyTransformer keyTransformer) {
        this(request, (QueryStatusInfo)null, (ClientInfo)null, keyTransformer, new TinyMap(), new SetOnce<Integer>(), new MasterQueryResultEntry.ResponseTimer(), new MasterQueryResultEntry.ResponseTimer());
        this.setExpectedWorkers(expectedWorkers);
    }

    private MasterQueryResultEntry(SearchRequest request, QueryStatusInfo queryStatus, ClientInfo clientInfo, GroupKeyTransformer keyTransformer, Map<String, MasterQueryResultEntry.WorkerProgress> workersProgress, SetOnce<Integer> expectedWorkers, MasterQueryResultEntry.ResponseTimer firstResponseTimer, MasterQueryResultEntry.ResponseTimer lastResponseTimer) {
        super(request, true, queryStatus, clientInfo, Double.MAX_VALUE);
        this.workersProgress = workersProgress;
        this.expectedWorkers = expectedWorkers;
        this.keyTransformer = keyTransformer;
        this.firstResponseTimer = firstResponseTimer;
        this.lastResponseTimer = lastResponseTimer;
    }

    /**
     * Each read rewrites group keys and may stamp the timers, so the first read that has results
     * or is final fixes the first-response time.
     */
    public SearchResults getCurrentResult() {
        SearchResults r = super.getCurrentResult();
        this.transformAggregationMap(r);
        this.updateResponseTimes(r);
        return r;
    }

    /**
     * Reports without a node id are ignored. Percentage only rises and is capped at 1: a worker at
     * 0.6 reporting 0.4 stays at 0.6, and one reporting 1.3 becomes 1.0. The first positive report
     * clears the pending flag.
     */
    public void updateProgress(QueryProgress p) {
        if (StringUtils.empty(p.nodeId)) {
            return;
        }

        if (p.percentage > 0.0D && this.queryStatus != null) {
            this.queryStatus.setPending(false);
        }

        MasterQueryResultEntry.WorkerProgress wp = this.workersProgress.get(p.nodeId);
        if (wp == null) {
            wp = new MasterQueryResultEntry.WorkerProgress();
            this.workersProgress.put(p.nodeId, wp);
        }

        wp.percentage = Math.min(1.0D, Math.max(wp.percentage, p.percentage));
        // A report without a time range never erases one reported earlier.
        if (p.finalizedTimeRange != null) {
            wp.finalizedTimeRange = p.finalizedTimeRange;
        }

    }

    /**
     * The result reference and the counters are shared with the copy; progress is copied per
     * worker through freshClone.
     */
    public MasterQueryResultEntry duplicateEntry() {
        MasterQueryResultEntry entry = this.freshClone();
        entry.result = this.result;
        entry.count = this.count;
        entry.complete = this.complete;
        entry.consumed = this.consumed;
        return entry;
    }

    /**
     * Non-positive counts are rejected here, and a second call fails inside SetOnce.
     */
    public void setExpectedWorkers(int expected) {
        if (expected <= 0) {
            throw new IllegalArgumentException("Number of expected workers must be positive");
        } else {
            this.expectedWorkers.set(expected);
        }
    }

    protected MasterQueryResultEntry freshClone() {
        // Timers are passed by reference, so the clone and the original share timings and squelch
        // state; the progress map and the expected count are copied.
        MasterQueryResultEntry entry = new MasterQueryResultEntry(this.request, this.queryStatus, this.clientInfo, this.keyTransformer, new TinyMap(), new SetOnce<Integer>(), this.firstResponseTimer, this.lastResponseTimer);

        for (Map.Entry<String, MasterQueryResultEntry.WorkerProgress> e : this.workersProgress.entrySet()) {
            entry.workersProgress.put(e.getKey(), new MasterQueryResultEntry.WorkerProgress(e.getValue()));
        }

        if (this.expectedWorkers.get() != null) {
            entry.expectedWorkers.set(this.expectedWorkers.get());
        }

        return entry;
    }

    /**
     * Example with 4 expected workers at 1.0, 0.5 and 0.5 (one not yet reported): 2.0 / 4 = 0.5.
     * Time ranges count only when the map size equals the expected count, and they intersect:
     * [10,100] and [20,90] give [20,90]. The range is set only if every expected worker has one;
     * with no expected count, no percentage is set.
     */
    protected Progress getCurrentProgress() {
        double total = 0.0D;
        TimeRange worstTimeRange = new TimeRange(Long.MIN_VALUE, Long.MAX_VALUE);
        int expected = this.expectedWorkers.get() == null ? 0 : this.expectedWorkers.get();
        int workersWithTimeRange = 0;

        for (Map.Entry<String, MasterQueryResultEntry.WorkerProgress> e : this.workersProgress.entrySet()) {
            MasterQueryResultEntry.WorkerProgress wp = e.getValue();
            total += wp.percentage;
            TimeRange tr = wp.finalizedTimeRange;
            if (tr != null && expected != 0 && this.workersProgress.size() == expected) {
                ++workersWithTimeRange;
                if (tr.getFrom() > worstTimeRange.getFrom()) {
                    worstTimeRange.setFrom(tr.getFrom());
                }

                if (tr.getTo() < worstTimeRange.getTo()) {
                    worstTimeRange.setTo(tr.getTo());
                }
            }
        }

        Progress p = new Progress();
        if (expected != 0) {
            p.setPercentage(total / (double)expected);
            if (workersWithTimeRange == expected) {
                p.setFinalizedTimeRange(worstTimeRange);
            }
        }

        return p;
    }

    /**
     * Completion marks every known worker at 1.0; a worker that never reported still adds nothing,
     * so 3 of 4 workers give 0.75.
     */
    public void setComplete(boolean completed) {
        if (completed) {
            for (Map.Entry<String, MasterQueryResultEntry.WorkerProgress> e : this.workersProgress.entrySet()) {
                e.getValue().percentage = 1.0D;
            }
        }

        super.setComplete(completed);
    }

    /**
     * Rewrites keys through the transformer; distinct keys that map to the same new key are
     * merged. Groups whose transform fails are dropped and counted, one example cause is logged,
     * and the error is recorded on both the result and this entry. The new map keeps the original
     * fields.
     */
    private void transformAggregationMap(SearchResults r) {
        if (r != null && r.getAggregationMap() != null) {
            if (!this.keyTransformer.needsTransform()) {
                return;
            }

            BoundedAggregationMap transformed = BoundedAggregationMap.newInstance(this.keyTransformer.originalQuery);
            int errored = 0;
            GroupKeyTransformer.PluginException invocationError = null;
            // Transform calls on the shared transformer are serialized across threads.
            synchronized(this.keyTransformer) {
                for (Map.Entry<TFieldTuple, TFieldAggregationStatuses> e : r.getAggregationMap().getGroupMap().entrySet()) {
                    TFieldTuple k = e.getKey();
                    TFieldTuple t = null;

                    try {
                        t = new TFieldTuple(this.keyTransformer.transform(k.getValues()));
                    } catch (GroupKeyTransformer.PluginException x) {
                        ++errored;
                        if (invocationError == null) {
                            invocationError = x;
                        }
                    }

                    if (t != null) {
                        TAggregationMapHelper.mergeEntry(transformed, t, e.getValue(), true);
                    }
                }
            }

            if (errored > 0) {
                logger.error("Failed to transform group keys on " + errored + " groups. Plugins: " + this.keyTransformer.getPlugins() + ". Example exception:", invocationError.getCause());
                ErrorUtils.addError(r, ErrorCode.PLUGIN_INVOKE_ERROR, "");
                this.addError(ErrorCode.PLUGIN_INVOKE_ERROR.code, "");
            }

            r.setAggregationMap((new TAggregationStatusMap()).setFields(r.getAggregationMap().getFields()).setGroupMap(transformed));
        }

    }

    /**
     * A final response counts as a first response too; each timer keeps only its first recorded
     * value.
     */
    private void updateResponseTimes(SearchResults results) {
        boolean last = !results.isMoreToFollow();
        this.firstResponseTimer.updateIf(last || SearchResultsUtil.hasResults(results));
        this.lastResponseTimer.updateIf(last);
    }

    /**
     * Returns the time once, then -1, and clones share this state because they share the timer.
     */
    public long getAndSquelchFirstResponseMillis() {
        return this.firstResponseTimer.getAndSquelch();
    }

    public long getAndSquelchLastResponseMillis() {
        return this.lastResponseTimer.getAndSquelch();
    }

    private static class ResponseTimer {
        private final long start = System.nanoTime();
        private long millis = -1L;
        private boolean squelched = false;

        private ResponseTimer() {
        }

        /**
         * Only the first call with a true condition records elapsed milliseconds; later calls keep
         * that value.
         */
        public void updateIf(boolean condition) {
            if (condition) {
                synchronized(this) {
                    if (this.millis < 0L) {
                        this.millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.start);
                    }
                }
            }

        }

        /**
         * -1 means not yet recorded or already returned.
         */
        public long getAndSquelch() {
            synchronized(this) {
                if (!this.squelched && this.millis >= 0L) {
                    this.squelched = true;
                    return this.millis;
                } else {
                    return -1L;
                }
            }
        }
    }

    private static class WorkerProgress {
        double percentage = 0.0D;
        TimeRange finalizedTimeRange = null;

        WorkerProgress() {
        }

        /**
         * Copies the percentage; the TimeRange reference itself is shared with the source.
         */
        WorkerProgress(MasterQueryResultEntry.WorkerProgress wp) {
            this.percentage = wp.percentage;
            this.finalizedTimeRange = wp.finalizedTimeRange;
        }
    }
}
