/*
 * Reports one row of repository-reader metrics from the process-wide LogInsightMetrics registry.
 * The row holds meter counts for decompressed-segment cache activity and missing repositories,
 * plus repository cache gauges. The JSON keys are the metric names themselves. Nothing is caught,
 * so a failed metric read propagates out of collect.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.ingestion.stats.RepositoryReaderStats;
import com.vmware.loginsight.metrics.LogInsightMetrics;

import java.util.ArrayList;
import java.util.List;

public class RepositoryStatsReporter extends JsonReporter {
    @Override
    protected List<ObjectNode> collect() throws Exception {
        List<ObjectNode> report = new ArrayList<>();
        LogInsightMetrics metrics = LogInsightMetrics.getInstance();
        // Meter counts are read as doubles and sent unchanged; these are counts, not the
        // fifteen-minute rates other reporters send.
        double decSegCacheAddCount = metrics.readMeterCount(RepositoryReaderStats.class, "decompressed-segment-cache-add");
        double decSegReferencedCount = metrics.readMeterCount(RepositoryReaderStats.class, "decompressed-segment-referenced");
        double decSegReleasedCount = metrics.readMeterCount(RepositoryReaderStats.class, "decompressed-segment-released");
        double decSegCacheEvictCount = metrics.readMeterCount(RepositoryReaderStats.class, "decompressed-segment-cache-evict");
        double repoNotFoundHit = metrics.readMeterCount(RepositoryReaderStats.class, "repo-not-found-hit");
        // The cast truncates each gauge value to long, e.g. 41.7 becomes 41.
        long repoCacheHits = (long)metrics.readGauge(RepositoryReaderStats.class, "repo-cache-hits");
        long repoCacheMisses = (long)metrics.readGauge(RepositoryReaderStats.class, "repo-cache-misses");
        long repoCacheEntries = (long)metrics.readGauge(RepositoryReaderStats.class, "repo-cache-entries");

        // Each key matches the metric it was read from, so this row uses hyphenated keys, unlike
        // the underscore keys of the other reporters.
        report.add(createData("decompressed-segment-cache-add", decSegCacheAddCount,
                              "decompressed-segment-referenced", decSegReferencedCount,
                              "decompressed-segment-released", decSegReleasedCount,
                              "decompressed-segment-cache-evict", decSegCacheEvictCount,
                              "repo-not-found-hit", repoNotFoundHit,
                              "repo-cache-hits", repoCacheHits,
                              "repo-cache-misses", repoCacheMisses,
                              "repo-cache-entries", repoCacheEntries
                           ));
        logger.info(getReporterName() + " successfully collected data for sending super collider");
        return report;
    }

    @Override
    public String getReporterName() {
        // Also prefixed to the success log line in collect.
        return "li_repository_stats";
    }
}
