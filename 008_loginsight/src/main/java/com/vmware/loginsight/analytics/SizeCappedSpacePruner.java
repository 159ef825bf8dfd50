/*
 * Estimates the heap bytes held by an aggregation map's entries. Once the running estimate reaches
 * a threshold, it evicts a percentage of entries chosen by the query's result sorter. track and
 * untrack adjust the estimate per entry, increaseSize applies a raw byte delta, and the total is
 * rebuilt from the map whenever it goes negative or a prune is about to run. The per-object
 * overheads are static and shared by every instance, sized for 4-byte words at class load and
 * switchable to 8 by configure. associateAggregationMap must be called before any call that can
 * reach prune.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.piql.PIQLQuery;
import com.yammer.metrics.core.Counter;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class SizeCappedSpacePruner implements AggregationMapSpacePruner {
    private static final Logger logger = CustomLogger.getLogger(SizeCappedSpacePruner.class);

    public static final String SIZE_RECALIBRATED_METRIC = "prune-size-recalibrated";
    final Counter sizeRecalibratedCounter = LogInsightMetrics.getInstance()
            .createCounter(SizeCappedSpacePruner.class, SIZE_RECALIBRATED_METRIC);

    public static final String PRUNE_TRIGGERED_METRIC = "prune-triggered";
    final Counter pruneTriggeredCounter = LogInsightMetrics.getInstance()
            .createCounter(SizeCappedSpacePruner.class, PRUNE_TRIGGERED_METRIC);

    /**
     * Fixed per-String estimate, added to two bytes per character in sizeOf.
     */
    public static final int STRING_OVERHEAD = 48; // bytes
    /**
     * These overheads are rewritten by calibrateSizes. Changing them alters sizeOf for every
     * instance, so totals built up earlier disagree with it until the next recalibration.
     */
    private static int objectOverhead;
    private static int entrySizeOverhead;
    private static int valueSizeOverhead;
    private static int tFieldAggregationStatusSize;
    private static int keySizeOverhead;

    protected final PIQLQuery query;
    protected BoundedAggregationMap results;
    private final AggregationResultSorter resultSorter;

    static {
        calibrateSizes(4);
    }

    /**
     * Picks 8-byte word sizes when the maximum heap is at least 16 GiB and 4-byte sizes below
     * that. The new values apply to all instances from then on.
     */
    public static void configure() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (maxMemory < (16L * 1024 * 1024 * 1024)) {
            calibrateSizes(4);
        } else {
            calibrateSizes(8);
        }
    }
    /**
     * Worked values: for 4-byte words, object 8, entry 32, value 44, status 68, key 52. For 8-byte
     * words, object 16, entry 56, value 88, status 80, key 104.
     */
    private static void calibrateSizes(int bytesPerWord) {
        objectOverhead = 2 * bytesPerWord; // 16 on 64bit
        entrySizeOverhead = objectOverhead + (4
                * bytesPerWord) + 8;
        valueSizeOverhead = bytesPerWord * 11;
        tFieldAggregationStatusSize = objectOverhead +
                56
                + bytesPerWord;
        keySizeOverhead = objectOverhead + (bytesPerWord * 11);
    }

    public static int getObjectOverhead() {
        return objectOverhead;
    }

    /**
     * Running estimate in bytes. It can drift from the true sum and is corrected by
     * recalibrateUsedSpace.
     */
    protected long usedSpace = 0;
    protected int numKeys = 0;
    protected final long pruneThreshold;
    /**
     * Percentage of the current entries evicted per prune, with at least one entry evicted.
     */
    protected final int batchPrunePercentage;
    private boolean hasPruned;
    private boolean isApproximate;
    /**
     * Both flags start false. hasPruned is set by the first prune that passes the threshold checks
     * and is never cleared here, not even by reset.
     */
    public SizeCappedSpacePruner(PIQLQuery query, long pruneThreshold, int batchPrunePercentage) {
        this.query = query;
        this.pruneThreshold = pruneThreshold;
        this.batchPrunePercentage = batchPrunePercentage;
        resultSorter = new AggregationResultSorter(query);
        hasPruned = false;
        isApproximate = false;
    }

    public void associateAggregationMap(BoundedAggregationMap m) {
        this.results = m;
    }

    /**
     * Adds the entry's estimate and may prune right away, so the associated map can shrink during
     * this call.
     */
    public void track(TFieldTuple key, TFieldAggregationStatuses value) {
        usedSpace += sizeOf(key, value);
        numKeys++;
        prune();
    }

    /**
     * A negative total means the estimate has drifted, so it is rebuilt from the map.
     */
    public void untrack(TFieldTuple key, TFieldAggregationStatuses value) {
        usedSpace -= sizeOf(key, value);
        numKeys--;
        if (usedSpace < 0) {
            recalibrateUsedSpace();
        }
    }

    /**
     * Only growth can push the total over the threshold, so pruning is skipped for zero or
     * negative deltas.
     */
    public void increaseSize(int incSize) {
        usedSpace += incSize;
        if (incSize > 0) {
            prune();
        }
        if (usedSpace < 0) {
            recalibrateUsedSpace();
        }
    }

    /**
     * The cheap threshold check runs first. Only past it is the total rebuilt by a full walk of
     * the map, and eviction goes ahead only if the rebuilt figure is still over. The eviction
     * count is results.size() * batchPrunePercentage / 100 with integer division, floored at 1:
     * 250 entries at 10 percent evict 25, and 5 entries evict 1.
     */
    public void prune() {
        if (usedSpace < pruneThreshold) {
            return;
        }
        recalibrateUsedSpace();
        if (usedSpace < pruneThreshold) {
            return;
        }
        logger.trace("Before pruning aggregation map: used space=" + usedSpace + ", entries=" + results.size());
        List<TFieldTuple> kickOut = resultSorter.collectTopKeys(results,
                Math.max(1, results.size() * batchPrunePercentage / 100),
                true);
        // Keys are removed through the map itself; usedSpace is not lowered directly here.
        for (TFieldTuple k : kickOut) {
            results.remove(k);
        }
        hasPruned = true;
        pruneTriggeredCounter.inc();
        logger.trace("After pruning aggregation map: used space=" + usedSpace + ", entries=" + results.size());
    }

    /**
     * Sums sizeOf over every current entry and replaces the total only when it differs, counting
     * each correction in the recalibration metric.
     */
    private void recalibrateUsedSpace() {
        int calcSize = 0;
        for (Map.Entry<TFieldTuple, TFieldAggregationStatuses> entry : results.entrySet()) {
            calcSize += sizeOf(entry.getKey(), entry.getValue());
        }
        if (calcSize != usedSpace) {
            sizeRecalibratedCounter.inc();
            usedSpace = calcSize;
        }
    }

    @Override
    public void reset() {
        // Clears the size and key counts but keeps hasPruned and isApproximate.
        usedSpace = 0;
        numKeys = 0;
    }

    /**
     * Estimate for one entry: fixed entry, key and value overheads, plus two bytes per character
     * and STRING_OVERHEAD for each key string, plus a fixed size per status. On top come any
     * BoundedSizeSet's own size and the sample's value, message and bucket id strings. Example at
     * 4-byte words, with key ["host1"] and one status holding no set or sample: 32+52+44=128, plus
     * 5*2+48=58, plus 68, gives 254.
     */
    protected int sizeOf(TFieldTuple key, TFieldAggregationStatuses value) {
        // check for fieldSet, they require separate treatment
        boolean isBoundedSizeSet = false;

        int size = entrySizeOverhead + keySizeOverhead + valueSizeOverhead;
        for (String k : key.getValues()) {
            size += k.length() * 2 + STRING_OVERHEAD;
        }

        // Null statuses counted by getStatusesSize are charged the fixed size too; the loop below
        // skips them for the extras.
        size += tFieldAggregationStatusSize * value.getStatusesSize();
        for (TFieldAggregationStatus st : value.getStatuses()) {
            if (st != null && st.isSetFieldSet()) {
                ApproximateFieldSet afs = st.getFieldSet();
                if (afs instanceof BoundedSizeSet) {
                    size += ((BoundedSizeSet) afs).sizeOf();
                    isBoundedSizeSet = true;
                }
            }

            if (st != null && st.isSetSample()) {
                SampleValue sv = st.getSample();
                size += (objectOverhead * 2); // SampleValue has a String + MessageindexOffset
                if (sv.getValue() != null) {
                    size += sv.getValue().length() * 2 + STRING_OVERHEAD; // length of value
                }
                if (sv.getMessage() != null) {
                    MessageIdTimestamp m = sv.getMessage();
                    size += objectOverhead * 5; // subobjects plus long for timestamp
                    if (m.getBucketId() != null) {
                        size += (objectOverhead * 2); // BucketId has a string and a long
                        if (m.getBucketId().getUuid() != null) {
                            size += STRING_OVERHEAD;
                            size += m.getBucketId().getUuid().length() * 2; // length of bucket ID
                        }
                    }
                }
            }

        }

        return size;
    }

    /**
     * Copies the counts and flags into a pruner with a new sorter for the same query but no map,
     * so associateAggregationMap must be called on the copy before it can prune.
     */
    @Override
    public SizeCappedSpacePruner clone() {
        SizeCappedSpacePruner c =
                new SizeCappedSpacePruner(query, pruneThreshold, batchPrunePercentage);
        c.numKeys = this.numKeys;
        c.usedSpace = this.usedSpace;
        c.hasPruned = this.hasPruned;
        c.isApproximate = this.isApproximate;
        return c;
    }

    @Override
    public boolean hasPruned() {
        return hasPruned;
    }

    @Override
    public void setApproximate(boolean approximate)
    {
        this.isApproximate = approximate;
    }

    @Override
    public boolean isApproximate()
    {
        return isApproximate;
    }

    /**
     * Package-level read of the running estimate.
     */
    long getUsedSpace() {
        return usedSpace;
    }
}
