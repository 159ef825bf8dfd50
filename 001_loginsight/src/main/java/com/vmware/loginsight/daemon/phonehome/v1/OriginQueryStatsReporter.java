/*
 * Wraps query-origin statistics from a QueriesMetricsProvider into a single JSON record reported
 * under li_query_origin_stats.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OriginQueryStatsReporter extends JsonReporter
{

   @Override
   protected List<ObjectNode> collect() throws Exception
   {
      List<ObjectNode> stats = new ArrayList<>();
      // A new provider is built on every collect, so no provider state is kept between
      // collections.
      QueriesMetricsProvider queriesMetricsProvider = new QueriesMetricsProvider();
      Map<String, Object> originStats = queriesMetricsProvider.getQueryOriginStats();
      stats.add(createData(originStats));
      return stats;
   }

   @Override
   public String getReporterName()
   {
      return "li_query_origin_stats";
   }

}
