/*
 * Reads query-related metrics from the shared LogInsightMetrics registry and flattens them into
 * ordered maps keyed by stat name, each map starting with this node's token. The constructor looks
 * up the token once from the distributed config. Each getter then takes the full metric map,
 * builds a MetricName from a fixed group, type and name, and looks up each stat in its own list.
 * Origin and cache stats are read as gauges. Subquery stats are expanded from histograms into
 * summary and percentile entries. Missing or wrong-typed metrics are logged as errors instead of
 * failing the call.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.stats.StatId;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.stats.Snapshot;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class QueriesMetricsProvider {
    protected Logger logger = CustomLogger.getLogger(QueriesMetricsProvider.class);

    private static final String PREFIX = "com.vmware.loginsight.";
    private static final String NODE_TOKEN = "node_token";

    private final LogInsightMetrics metrics = LogInsightMetrics.getInstance();

    /**
     * Stays null if the config lookup fails, and the maps then carry null under node_token.
     */
    private String nodeToken;

    public QueriesMetricsProvider() {
        DistributedConfig config;
        // Any exception here, including one from a host with no matching daemon entry, is caught
        // and printed, so construction always completes.
        try {
            config = ConfigReader.getConfigSection(DistributedConfig.class);
            DaemonInfo daemonForCurrentHost = config.getDaemonForCurrentHost();
            this.nodeToken = daemonForCurrentHost.getToken();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Identifies a stat of type LogSearchWorkerService in the distributed analytics group; used
     * only for the query origin counters.
     */
    private StatId getLogSearchWorkerStat(String name) {
        return new StatId()
                .setStatGroup("com.vmware.loginsight.analytics.distributed")
                .setStatType("LogSearchWorkerService")
                .setStatName(name);
    }

    /**
     * Identifies a stat of type MultiLogSearcher in the analytics group; used for both the cache
     * counters and the subquery histograms.
     */
    private StatId getMultiLogSearcherStat(String name) {
        return new StatId()
                .setStatGroup("com.vmware.loginsight.analytics")
                .setStatType("MultiLogSearcher")
                .setStatName(name);
    }

    /**
     * Returns the node token plus one entry per origin name, in array order because of the
     * LinkedHashMap, so 13 names give 14 entries; every name is present even when its value is
     * null.
     */
    public Map<String, Object> getQueryOriginStats(){
       String[] originStatsNames = {"origin-api", "origin-cache-priming", "origin-chart", "origin-dashboard", "origin-event-trends", "origin-event-types",
                "origin-facet", "origin-message", "origin-other", "origin-scheduled", "origin-schema-discovery", "origin-snapshot", "origin-testing"};
        // Fetched once per call so that all lookups below read the same map.
        Map<MetricName, Metric> metricsAll = metrics.getAll();

        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put(NODE_TOKEN, nodeToken);

        for (String statName : originStatsNames) {
            StatId statID = getLogSearchWorkerStat(statName);
            // Must match the group, type and name the metric was registered under; any mismatch
            // makes get return null.
            MetricName metricName = new MetricName(statID.statGroup, statID.statType, statID.statName);
            Metric metric = metricsAll.get(metricName);

            Object value = null;
            // A missing metric is null, which fails instanceof and so takes the error branch.
            if (metric instanceof Gauge) {
                Gauge gauge = (Gauge) metric;
                value = gauge.value();
            } else {
                logger.error("Query origin stats aren't instanceof Gauge");
            }
            // Runs in both branches, so the key exists with a null value when no gauge was found.
            stats.put(statName, value);
        }
        logger.info("OriginQueryStatsReporter successfully collect data for sending super collider");
        return stats;
    }

    /**
     * Same pattern as the origin stats but under MultiLogSearcher: 11 names plus the token give 12
     * entries, with null for any missing gauge.
     */
    public Map<String, Object> getQueryCacheStats(){
        String[] queryCacheNames = {"query-cache-aligned-hits", "query-cache-entries-in-memory", "query-cache-entries-on-disk", "query-cache-evictions", "query-cache-hits",
                "query-cache-interactive-hits", "query-cache-interactive-misses", "query-cache-misses", "query-cache-partial-hit-misses",
                "query-cache-put-errors", "query-cache-removals"};
        Map<MetricName, Metric> metricsAll = metrics.getAll();

        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put(NODE_TOKEN, nodeToken);

        for (String statName : queryCacheNames) {
            StatId statID = getMultiLogSearcherStat(statName);
            MetricName metricName = new MetricName(statID.statGroup, statID.statType, statID.statName);
            Metric metric = metricsAll.get(metricName);

            Object value = null;
            if (metric instanceof Gauge) {
                Gauge gauge = (Gauge) metric;
                value = gauge.value();
            } else {
                logger.error("Query Cache stats aren't instanceof Gauge");
            }
            stats.put(statName, value);
        }
        logger.info("OriginCacheStatsReporter successfully collect data for sending super collider");
        return stats;
    }

    /**
     * Unlike the gauge methods, a missing or non-histogram metric adds no keys at all. Each
     * histogram adds ten keys named by suffix, such as subquery-aq-processing-time_95%, so all
     * five present give 51 entries.
     */
    public Map<String, Object> getQueryStats(){
        String[] subQueriesNames = {"subquery-aq-processing-time", "subquery-aqr-processing-time", "subquery-invalid-processing-time",
                "subquery-mq-processing-time", "subquery-mqr-processing-time"};
        Map<MetricName, Metric> metricsAll = metrics.getAll();

        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put(NODE_TOKEN, nodeToken);

        for (String statName : subQueriesNames) {
            StatId statID = getMultiLogSearcherStat(statName);
            MetricName metricName = new MetricName(statID.statGroup, statID.statType, statID.statName);
            Metric metric = metricsAll.get(metricName);

            if (metric instanceof Histogram) {
                Histogram histogram = (Histogram) metric;
                // Percentiles come from this one snapshot, while min, max, mean and stddev are
                // read from the histogram itself.
                Snapshot snapshot = histogram.getSnapshot();

                stats.put(statName + "_min", histogram.min());
                stats.put(statName + "_max", histogram.max());
                stats.put(statName + "_mean", histogram.mean());
                stats.put(statName + "_stddev", histogram.stdDev());

                stats.put(statName + "_median", snapshot.getMedian());
                stats.put(statName + "_75%", snapshot.get75thPercentile());
                stats.put(statName + "_95%", snapshot.get95thPercentile());
                stats.put(statName + "_98%", snapshot.get98thPercentile());
                stats.put(statName + "_99%", snapshot.get99thPercentile());
                stats.put(statName + "_99.9%", snapshot.get999thPercentile());

            } else {
                logger.error("Sub Queries stats aren't instanceof Histogram");
            }
        }
        logger.info("QueryStatsReporter successfully collect data for sending super collider");
        return stats;
    }
}
