/*
 * Flattens raw search results into lists of row maps for the simple query responses. Message
 * results become one map per event. Grouped results are joined by position: the i-th row of
 * group-by values is merged with the i-th row of select results. Each row uses a LinkedHashMap, so
 * the columns keep the order of their field lists.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.SelectResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ResponseUtil {
    public static List<Map<String, Object>> messageResultsToTable(final MessageSearchResults msr) {
        return Event.fromMessageSearchResults(msr).stream()
                      .map((e) -> e.eventToMap(true))
                      .collect(Collectors.toList());
    }

    /**
     * When the group-by count is zero, the empty preallocated list is returned and the select
     * results are never read. Select values are added after the group keys, so a select field
     * whose name matches a group key overwrites that key's value in the row.
     */
    public static List<Map<String, Object>> groupByResultsToTable(final long timestampBinWidth, final GroupSearchResults gsr) {
        final int n = gsr.getGroupByValuesSize();
        List<Map<String, Object>> groupByTable = new ArrayList<>(n);
        if (n > 0) {
            groupByTable = gsr.getGroupByValues().stream()
                                  .map((values) -> groupByKeysToTable(gsr.getGroupByFields(), values, timestampBinWidth))
                                  .collect(Collectors.toList());
            List<Map<String, Object>> selectTable = gsr.getGroupSelectResults().stream()
                                  .map((values) -> selectResultsToTable(gsr.getSelectFields(), values))
                                  .collect(Collectors.toList());
            // Rows are paired by index. If the counts differ, the extra group rows keep only their
            // keys and the extra select rows are dropped.
            for (int i = 0; i < Math.min(groupByTable.size(), selectTable.size()); i++)
                groupByTable.get(i).putAll(selectTable.get(i));
        }
        return groupByTable;
    }

    // A "timestamp" group key is turned into a minTimestamp/maxTimestamp pair spanning the time bin;
    // values that are not numbers are skipped
    private static Map<String, Object> groupByKeysToTable(final List<String> keys, final List<String> values,
                                                          final long timeBinWidth) {
        Map<String, Object> resultTable = new LinkedHashMap<>();
        // Keys and values are paired by index, and anything past the shorter list is ignored.
        for (int i = 0; i < Math.min(keys.size(), values.size()); i++)
            if (keys.get(i).equals("timestamp")) {
                try {
                    // With a bin width of 60000 and the value "1200000", the row gets minTimestamp
                    // 1200000 and maxTimestamp 1259999, which is the inclusive end of the bin.
                    long timestamp = Long.valueOf(values.get(i));
                    resultTable.put("minTimestamp", timestamp);
                    resultTable.put("maxTimestamp", timestamp + timeBinWidth - 1);
                } catch (NumberFormatException e) { /* expected */ }
            } else {
                resultTable.put(keys.get(i), values.get(i));
            }
        return resultTable;
    }

    /**
     * The value is chosen by checking message, then int, then float, and the first one set wins.
     * Any other result is stored as its string value. Message values are expanded into a nested
     * event map.
     */
    private static Map<String, Object> selectResultsToTable(final List<String> keys, final List<SelectResult> values) {
        Map<String, Object> resultTable = new LinkedHashMap<>();
        for (int i = 0; i < Math.min(keys.size(), values.size()); i++) {
            SelectResult sr = values.get(i);
            String key = keys.get(i);
            if (sr.isSetMessageValue())
                resultTable.put(key, new Event(sr.getMessageValue()).eventToMap(true));
            else if (sr.isSetIntValue())
                resultTable.put(key, sr.getIntValue());
            else if (sr.isSetFloatValue())
                resultTable.put(key, sr.getFloatValue());
            else
                resultTable.put(key, sr.getStringValue());
        }
        return resultTable;
    }
}
