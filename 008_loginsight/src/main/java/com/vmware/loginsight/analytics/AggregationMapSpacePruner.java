/*
 * Contract for a space pruner bound to one aggregation map. It tracks the map's entries and a
 * running size, and prunes entries when asked. It can be cloned or reset, and reports whether
 * pruning happened or results became approximate.
 */
package com.vmware.loginsight.analytics;

public interface AggregationMapSpacePruner {

    void associateAggregationMap(BoundedAggregationMap map);

    void track(TFieldTuple key, TFieldAggregationStatuses value);

    void untrack(TFieldTuple key, TFieldAggregationStatuses value);

    void increaseSize(int delta);

    void prune();

    AggregationMapSpacePruner clone();

    void reset();

    boolean hasPruned();

    void setApproximate(boolean isPartial);

    boolean isApproximate();

}
