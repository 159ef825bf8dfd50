/*
 * Turns grouped query results into one total volume and a nested map of partition, then timestamp,
 * to a volume string, so both can be serialized directly. The constructor's only work is a call to
 * parseSearchResults, which always sets both fields. For null results, or results without group
 * data, the total is 0 and the map is empty.
 */
package com.vmware.loginsight.api.v2.providers.usagereports;

import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SelectResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class holds the aggregated volumes retrieved per usage type from the
 * associated query.
 */
class Usage {
  private long total;
  private Map<String, Map<String, String>> usage;

  public Usage(SearchResults results) {
    this.parseSearchResults(results);
  }

  public void setTotal(long total) {
    this.total = total;
  }

  public long getTotal() {
    return this.total;
  }

  public void setUsage(Map<String, Map<String, String>> usage) {
    this.usage = usage;
  }

  public Map<String, Map<String, String>> getUsage() {
    return this.usage;
  }

  /**
   * Parses the search results from query execution and reformats the content
   * for easier serialization in a REST API endpoint.
   * @param searchResults The search results from the query execution.
   */
  private void parseSearchResults(SearchResults searchResults) {
    double totalVolume = 0.0;
    Map<String, Map<String, String>> usage = new HashMap<>();

    if (searchResults != null && searchResults.getGroupResults() != null) {
      List<List<String>> groupByValues = searchResults.getGroupResults().getGroupByValues();
      List<List<SelectResult>> groups = searchResults.getGroupResults().getGroupSelectResults();

      for (List<SelectResult> lsr : groups) {
        // Position of this group, used to pair it with the group-by values stored at the same
        // index.
        int idx = groups.indexOf(lsr);
        double volume = lsr.get(0).getFloatValue();

        totalVolume += volume;

        String timestamp = groupByValues.get(idx).get(0);
        // The first group-by value is the timestamp and the optional second one is the partition.
        // Groups with only a timestamp are filed under "__default".
        String partition = (groupByValues.get(idx).size() > 1 ? groupByValues.get(idx).get(1) : "__default");

        // A repeated timestamp within one partition overwrites the earlier volume.
        if (usage.containsKey(partition)) {
          usage.get(partition).put(timestamp, String.valueOf(volume));
        } else {
          Map<String, String> pairs = new HashMap<>();
          pairs.put(timestamp, String.valueOf(volume));
          usage.put(partition, pairs);
        }
      }

      this.setTotal((long) totalVolume);
      this.setUsage(usage);
    } else {
      this.setTotal((long) totalVolume);
      this.setUsage(usage);
    }
  }
}
