/*
 * Phone-home reporter for subquery timing histograms. Each collect builds a new provider and turns
 * its flattened min, max, mean and percentile map into one JSON record named li_query_stats.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryStatsReporter extends JsonReporter {
    @Override
    protected List<ObjectNode> collect() throws Exception {
        List<ObjectNode> stats = new ArrayList<>();
        QueriesMetricsProvider queriesMetricsProvider = new QueriesMetricsProvider();
        Map<String, Object> queryStats = queriesMetricsProvider.getQueryStats();
        stats.add(createData(queryStats));
        return stats;
    }

    @Override
    public String getReporterName() {
        return "li_query_stats";
    }
}
