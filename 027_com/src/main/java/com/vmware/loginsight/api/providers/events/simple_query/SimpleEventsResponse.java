/*
 * Builds the response for plain event queries by converting each message in the result into a row
 * map and passing the rows, along with completion, duration, progress and errors, to the parent. A
 * second constructor lets Jackson rebuild the response from its JSON fields.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.api.query.QueryClient;

import java.util.List;
import java.util.Map;

public class SimpleEventsResponse extends SimpleResponse {
    public SimpleEventsResponse(QueryClient.Result<MessageSearchResults> result) {
        super(ResponseUtil.messageResultsToTable(result.getResult()), result.isComplete(), result.getDuration(),
                result.getProgress(), result.getErrors());
    }

    /**
     * Used when reading JSON, so the warnings arrive already built and are not recomputed from
     * progress and error codes.
     */
    @JsonCreator
    public SimpleEventsResponse(@JsonProperty("results") final List<Map<String, Object>> results, @JsonProperty("complete") final boolean complete,
                          @JsonProperty("duration") final long duration, @JsonProperty("warnings") final List<Response.Warning> warnings) {
        super(results, complete, duration, warnings);
    }
}
