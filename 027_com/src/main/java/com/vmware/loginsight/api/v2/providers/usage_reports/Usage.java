package com.vmware.loginsight.api.v2.providers.usage_reports;

import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SelectResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class representing the ingestion, storage, or archive usage.
 *
 */

class Usage
{
    private long total;
    private Map<String, Map<String, String>> usage;

    public Usage(final SearchResults searchResults)
    {
        parseSearchResults(searchResults);
    }

    public void setTotal(long total)
    {
        this.total = total;
    }

    public long getTotal()
    {
        return total;
    }

    public void setUsage(Map<String, Map<String, String>> usage)
    {
        this.usage = usage;
    }

    public Map<String, Map<String, String>> getUsage()
    {
        return usage;
    }

    /**
     * Parse search results from the server and fill the {@code usage} data field.
     *
     * @param searchResults {@link SearchResults} containing returned usage data.
     *                                           Usage data for each timestamp can be broken into partitions.
     */
    private void parseSearchResults(final SearchResults searchResults)
    {
        // Null results or missing group results yield a total of 0 and an empty map, never null
        // fields.
        double totalVolume = 0.0;
        Map<String, Map<String, String>> usage = new HashMap<>();

        if (searchResults == null || searchResults.getGroupResults() == null)
        {
            setTotal((long) totalVolume);
            setUsage(usage);
            return;
        }

        final List<List<String>> groupByValues = searchResults.getGroupResults().getGroupByValues();
        final List<List<SelectResult>> groups = searchResults.getGroupResults().getGroupSelectResults();

        int idx = 0;
        // groups and groupByValues are index-aligned: idx pairs each volume with its own timestamp
        // and partition.
        for (List<SelectResult> lsr : groups)
        {
            // The first select result of each group carries the summed volume.
            final double volume = lsr.get(0).getFloatValue();
            // Volumes are summed as doubles so fractions carry across groups; the total is
            // converted to long only once, after the loop.
            totalVolume += volume;
            final String timestamp = groupByValues.get(idx).get(0);
            // The first group-by value is the timestamp; the second, if present, is the partition.
            final String partition = (groupByValues.get(idx).size() > 1)
                                   ? groupByValues.get(idx).get(1) : "__default";

            // A repeated timestamp within one partition overwrites the earlier volume.
            if (usage.containsKey(partition))
            {
                usage.get(partition).put(timestamp, String.valueOf(volume));
            }
            else
            {
                final Map<String, String> pairs = new HashMap<>();
                pairs.put(timestamp, String.valueOf(volume));
                usage.put(partition, pairs);
            }
            idx++;
        }
        setTotal((long) totalVolume);
        setUsage(usage);
    }
}
