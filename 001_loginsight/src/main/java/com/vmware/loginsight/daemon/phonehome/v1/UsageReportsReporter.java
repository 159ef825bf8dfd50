/*
 * Collects per-day data volumes for ingestion, storage and archive over the last two full UTC days
 * and returns one ObjectNode per day. collect calls getUsage to run a usage query through
 * UsageReportsUtil. parseSearchResults then folds the grouped rows into a map keyed by each day's
 * start timestamp, and collect turns every map entry into a record. If the query fails or has no
 * group results, collect returns null rather than an empty list.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.api.UsageReportsUtil;
import com.vmware.loginsight.api.UsageType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

public class UsageReportsReporter extends JsonReporter {
    public static final String START_TIME_MILLIS = "start_time_millis";
    public static final String END_TIME_MILLIS = "end_time_millis";
    public static final String DATA_INGESTED_BYTES = "data_ingested_bytes";
    public static final String DATA_STORED_BYTES = "data_stored_bytes";
    public static final String DATA_ARCHIVED_BYTES = "data_archived_bytes";
    @Override
    protected List<ObjectNode> collect() throws Exception {
        List<ObjectNode> report = new ArrayList<>();

        SearchResults searchResults = getUsage();

        if (searchResults == null || searchResults.getGroupResults() == null) {
            return null;
        }

        Map<String, Map<UsageType, Long>> reportData = parseSearchResults(searchResults);

        // HashMap iteration means the per-day records come out in no fixed order.
        for (Map.Entry<String, Map<UsageType, Long>> entry : reportData.entrySet()) {
            // The key is parsed from its epoch-millisecond string to find its UTC date, and
            // END_TIME_MILLIS is the last millisecond of that date; for a key at midnight UTC the
            // end is the key plus 86,399,999. START_TIME_MILLIS keeps the original string rather
            // than a number.
            LocalDate endTime = Instant.ofEpochMilli(Long.parseLong(entry.getKey())).atZone(ZoneId.of("UTC")).toLocalDate();
            report.add(createData(START_TIME_MILLIS, entry.getKey(),
                    END_TIME_MILLIS, endTime.atTime(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli(),
                    DATA_INGESTED_BYTES, entry.getValue().get(UsageType.INGESTION),
                    DATA_STORED_BYTES, entry.getValue().get(UsageType.STORAGE),
                    DATA_ARCHIVED_BYTES, entry.getValue().get(UsageType.ARCHIVE)
            ));
        }

        logger.info(getReporterName() + "successfully collected data for sending Super Collider");
        return report;
    }

    private SearchResults getUsage() {
        // Queries usage from the start of two days ago to the end of yesterday (UTC)
        LocalDate endDate = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        // LocalDate.now(ZoneOffset.UTC) reads today's UTC date, and both bounds are
        // pinned to UTC. If today is the 10th, start is the 8th at 00:00:00.000 and end is the 9th
        // at 23:59:59.999, after toEpochMilli drops the sub-millisecond digits.
        LocalDate startDate = endDate.minusDays(1);
        long start = startDate.atTime(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli();
        long end = endDate.atTime(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();
        String query = UsageReportsUtil.constructQuery(null, null, start, end, true, false);
        try {
            return UsageReportsUtil.queryUsage(query);
        } catch (TException e) {
            logger.error("Query failed while attempting to collect telemetry data for Usage Reports " + e);
            // On a TException the caller gets null, which collect handles the same way as a result
            // with no groups.
            return null;
        }
    }

    private Map<String, Map<UsageType, Long>> parseSearchResults(SearchResults searchResults) {
        Map<String, Map<UsageType, Long>> reportData = new HashMap<>();

        List<List<String>> groupByValues = searchResults.getGroupResults().getGroupByValues();
        List<List<SelectResult>> groups = searchResults.getGroupResults().getGroupSelectResults();

        // Rows of groups and groupByValues are paired by index. In each groupByValues row,
        // position 0 is the timestamp and position 1 the usage type, and the first select result
        // is the volume, truncated from float to long.
        for (int idx = 0; idx < groups.size(); idx++) {
            Long volume = ((long) groups.get(idx).get(0).getFloatValue());
            String timestamp = groupByValues.get(idx).get(0);
            UsageType type = UsageType.fromString(groupByValues.get(idx).get(1));

            Map<UsageType, Long> usage = reportData.get(timestamp);
            // Every new day starts with all three types at zero, so a type missing from the
            // results is reported as 0 rather than absent. A later row with the same day and type
            // overwrites the earlier value instead of adding to it.
            if (usage == null) {
                usage = new HashMap<>();
                usage.put(UsageType.INGESTION, 0l);
                usage.put(UsageType.STORAGE, 0l);
                usage.put(UsageType.ARCHIVE, 0l);
                reportData.put(timestamp, usage);
            }
            usage.put(type, volume);
        }
        return reportData;
    }

    @Override
    public String getReporterName() {
        return "li_usage_reports";
    }
}
