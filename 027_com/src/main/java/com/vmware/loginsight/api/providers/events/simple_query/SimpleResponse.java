/*
 * Holds the rows of a simple-view response as maps and reports their count as numResults, with the
 * JSON properties in a fixed order. On construction it adds a formatted timestampString next to
 * each row's timestamp and next to the timestamp inside a SAMPLE(event) map, editing the given
 * maps in place.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.commons.DateTimeUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

@JsonPropertyOrder({"complete", "duration", "numResults", "results", "warnings"})
public abstract class SimpleResponse extends Response {
    // May be null; numResults is then 0 and no date formatting runs.
    protected List<Map<String, Object>> results;

    public SimpleResponse(List<Map<String, Object>> results, boolean complete, long duration, double progress, Optional<Set<ErrorCode>> errorCodes) {
        // Formatting runs only after results is set, since it walks this field.
        super(complete, duration, results != null ? results.size() : 0, progress, errorCodes);
        this.results = results;
        addDateFormatInResults();

    }

    public SimpleResponse(List<Map<String, Object>> results, boolean complete, long duration, List<Warning> warnings) {
        // Same as above, for responses that carry warnings instead of progress and error codes.
        super(complete, duration, results != null ? results.size() : 0, warnings);
        this.results = results;
        addDateFormatInResults();
    }

    public List<Map<String, Object>> getAllResults() {
        // Returns the held list itself, so the caller's changes show in the response.
        return this.results;
    }

    public Map<String, Object> get(int i) {
        // Throws IndexOutOfBoundsException for i outside 0 to numResults-1.
        return results.get(i);
    }


    private void addDateFormatInResults() {
        String timestamp = "timestamp";
        String timestampString = "timestampString";
        String SAMPLE_event = "SAMPLE(event)";
        if (results == null) {
            return;
        }

        for (Map<String, Object> result : results) {
            if (result.containsKey(timestamp)) {
                Object valueObject = result.get(timestamp);
                // The value's string form must parse as a long, so 1700000000000L and
                // "1700000000000" both work; anything else makes the constructor throw
                // NumberFormatException.
                long value = Long.parseLong(valueObject.toString());
                String valueDateFormat = DateTimeUtils.convertLongToFormattedDate(value);

                result.put(timestampString, valueDateFormat);
            }

            if (result.containsKey(SAMPLE_event)) {
                Object valueObject = result.get(SAMPLE_event);
                // Only a map-valued sample is formatted; the cast is unchecked, so that map must
                // accept the added String value.
                if (valueObject instanceof Map) {
                    Map<String, Object> mapObject = (Map<String, Object>) valueObject;

                    if (mapObject.containsKey(timestamp)) {
                        long value = Long.parseLong(mapObject.get(timestamp).toString());
                        String valueString = DateTimeUtils.convertLongToFormattedDate(value);
                        mapObject.put(timestampString, valueString);
                    }
                }
            }
        }

    }
}
