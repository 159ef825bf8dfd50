/*
 * Wraps the events of a message search with completion flag, duration, result count and warnings
 * held by the Response superclass. JsonPropertyOrder fixes the order of these properties in the
 * JSON output. One constructor converts a query client result into events. The Jackson creator
 * rebuilds a response from JSON, taking warnings instead of progress and errors.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.api.query.QueryClient;

import java.util.List;
import java.util.Optional;
import java.util.Set;

@JsonPropertyOrder({ "complete", "duration", "numResults", "events", "warnings" })
public class EventsResponse extends Response {
	public EventsResponse(QueryClient.Result<MessageSearchResults> result) {
		// Events are built before the superclass is initialized, because their count is passed to
		// it.
		this(
			Event.fromMessageSearchResults(result.getResult()),
			result.isComplete(),
			result.getDuration(),
			result.getProgress(),
			result.getErrors()
		);
	}

	private EventsResponse(List<Event> events, boolean complete, long duration, double progress, Optional<Set<ErrorCode>> errors) {
		// The result count always comes from the events list, and is 0 when the list is null.
		super(complete, duration, events != null ? events.size() : 0, progress, errors);
		this.events = events;
	}

	// Only events, complete, duration and warnings are read back. numResults is recomputed from
	// the events instead of taken from JSON.
	@JsonCreator
	private EventsResponse(@JsonProperty("events") List<Event> events,
						   @JsonProperty("complete") boolean complete,
						   @JsonProperty("duration") long duration,
						   @JsonProperty("warnings") List<Warning> warnings) {
		super(complete, duration, events != null ? events.size() : 0, warnings);
		this.events = events;
	}

	public List<Event> getEvents() {
		return events;
	}

	public final List<Event> events;
}
