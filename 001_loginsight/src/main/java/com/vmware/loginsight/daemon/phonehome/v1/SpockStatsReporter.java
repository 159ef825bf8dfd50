/*
 * Reads six long-valued gauges from the LogInsightMetrics singleton, four registered under
 * TreeLeaderIndexer and two under ClusterModel, and returns them as one ObjectNode. Nothing is
 * kept between calls, so each collect takes a fresh snapshot of the current gauge values.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.spock.leo.ClusterModel;
import com.vmware.loginsight.spock.leo.TreeLeaderIndexer;

import java.util.ArrayList;
import java.util.List;

public class SpockStatsReporter extends JsonReporter {

    public static final String LEADER_TREE_NODE_COUNT = "leader-tree-node-count";
    public static final String LOCAL_EVENT_TYPE_COUNT = "local-event-type-count";
    public static final String LEADER_CLUSTER_CACHE_HITS = "leader-cluster-cache-hits";
    public static final String LEADER_CLUSTER_CACHE_MISSES = "leader-cluster-cache-misses";
    public static final String LEADER_TREE_CACHE_HITS = "leader-tree-cache-hits";
    public static final String LEADER_TREE_CACHE_MISSES = "leader-tree-cache-misses";

    @Override
    protected List<ObjectNode> collect() throws Exception {
        List<ObjectNode> report = new ArrayList<>();
        LogInsightMetrics metrics = LogInsightMetrics.getInstance();
        // Each readGauge result is cast to Long and unboxed into a long. A gauge holding another
        // type or no value therefore makes collect throw, and the exception leaves through the
        // throws clause with no record produced.
        long nodeCount = (Long) metrics.readGauge(TreeLeaderIndexer.class, "leader-tree-node-count");
        long eventTypeCount = (Long) metrics.readGauge(TreeLeaderIndexer.class, "local-event-type-count");
        // Gauge names differ from the report keys: the cluster-model-cache hits and misses are
        // reported as leader-cluster-cache, and the mapping-cache pair as leader-tree-cache.
        long l1cachehits = (Long) metrics.readGauge(ClusterModel.class, "cluster-model-cache-hits");
        long l1cachemisses = (Long) metrics.readGauge(ClusterModel.class, "cluster-model-cache-misses");
        long l2cachehits = (Long) metrics.readGauge(TreeLeaderIndexer.class, "mapping-cache-hits");
        long l2cachemisses = (Long) metrics.readGauge(TreeLeaderIndexer.class, "mapping-cache-misses");
        // Keys and values alternate in this call, giving one record with six fields.
        report.add(createData(LEADER_TREE_NODE_COUNT, nodeCount, LOCAL_EVENT_TYPE_COUNT, eventTypeCount,
                LEADER_CLUSTER_CACHE_HITS, l1cachehits, LEADER_CLUSTER_CACHE_MISSES, l1cachemisses,
                LEADER_TREE_CACHE_HITS, l2cachehits, LEADER_TREE_CACHE_MISSES, l2cachemisses));
        logger.info(getReporterName() + "successfully collected data for sending super collider");
        return report;
    }

    @Override
    public String getReporterName() {
        return "li_spock_stats";
    }

}
