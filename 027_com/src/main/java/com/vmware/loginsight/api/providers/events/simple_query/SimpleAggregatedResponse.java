/*
 * Builds the response for grouped queries. Group results are turned into rows through
 * ResponseUtil, with each timestamp key widened to the span of its bin, and then passed to the
 * parent together with the completion flag, duration, progress and errors. The Jackson constructor
 * instead takes the rows and warnings as they were serialised.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.api.query.QueryClient;

import java.util.List;
import java.util.Map;

public class SimpleAggregatedResponse extends SimpleResponse {

    /**
     * The bin width comes from the request, so the min and max timestamps in each row match the
     * bins the caller asked for.
     */
    public SimpleAggregatedResponse(final AggregatedEventsRequest request, QueryClient.Result<GroupSearchResults> result) {
        this(request.getTimestampBinWidth(), result);
    }

    public SimpleAggregatedResponse(final long timestampBinWidth, QueryClient.Result<GroupSearchResults> result) {
        super(ResponseUtil.groupByResultsToTable(timestampBinWidth, result.getResult()), result.isComplete(), result.getDuration(),
              result.getProgress(), result.getErrors());
    }

    /**
     * Used when reading JSON; the warnings are taken as given rather than rebuilt from progress
     * and codes.
     */
    @JsonCreator
    public SimpleAggregatedResponse(@JsonProperty("results") final List<Map<String, Object>> results, @JsonProperty("complete") final boolean complete,
                          @JsonProperty("duration") final long duration, @JsonProperty("warnings") final List<Response.Warning> warnings) {
        super(results, complete, duration, warnings);
    }
}
