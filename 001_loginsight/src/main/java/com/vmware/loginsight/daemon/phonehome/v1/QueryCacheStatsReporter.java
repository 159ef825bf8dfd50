/*
 * Phone-home reporter for query cache counters. Each collect builds a new provider, which re-reads
 * the node token, and wraps its cache stats map into a single JSON record under the name
 * li_query_cache_stats.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryCacheStatsReporter extends JsonReporter {
    @Override
    protected List<ObjectNode> collect() throws Exception {
        List<ObjectNode> stats = new ArrayList<>();
        QueriesMetricsProvider queriesMetricsProvider = new QueriesMetricsProvider();
        Map<String, Object> queryCacheStats = queriesMetricsProvider.getQueryCacheStats();
        stats.add(createData(queryCacheStats));
        return stats;
    }

    @Override
    public String getReporterName() {
        return "li_query_cache_stats";
    }
}
