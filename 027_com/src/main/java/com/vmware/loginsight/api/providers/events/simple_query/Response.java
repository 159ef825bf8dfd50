/*
 * Holds the outcome of a query run: whether it completed, how long it took, how many results it
 * returned, and a list of warnings. Jackson writes these in the fixed order complete, duration,
 * numResults, warnings. The first constructor derives the warnings from the query's progress and
 * error codes. The second accepts a ready-made list. When the run completed, warnings stays null,
 * and getWarnings turns that null into an empty Optional.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.api.providers.events.APIConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@JsonPropertyOrder({"complete", "duration", "numResults", "warnings"})
public class Response {
    // A warning pairs a numeric id with a message, and @JsonCreator lets Jackson rebuild it from
    // its id and details fields.
    public static class Warning  {
        public final int id;
        public final String details;

        @JsonCreator
        public Warning(@JsonProperty("id") int id, @JsonProperty("details") String details) {
            this.id = id;
            this.details = details;
        }
    }

    // A warning that carries the fixed timeout id and also records how far the query got before it
    // stopped, for example progress 0.4.
    public static class Timeout extends Warning {
        public final double progress;

        public Timeout(final double progress) {
            super(APIConstants.RESPONSE_TIMEOUT_ID, "Request timeout expired");
            this.progress = progress;
        }
    }

    public final boolean complete;
    public final long duration;
    public final int numResults;
    public final List<Warning> warnings;

    // Warnings are built only for incomplete runs. For example, complete=false, progress 0.5 and a
    // set of two codes give three warnings: the Timeout first, then one per code in the set's
    // iteration order. With complete=true the field stays null, whatever the progress or codes.
    public Response(final boolean complete, final long duration, final int numResults,
                    final double progress, final Optional<Set<ErrorCode>> codes) {
        this.complete = complete;
        this.duration = duration;
        this.numResults = numResults;
        List<Warning> warnings = null;

        if (!complete) {
            warnings = new ArrayList<>();
            // A progress of 1.0 or more adds no Timeout, so an incomplete run with no codes gets
            // an empty list rather than null.
            if (progress < 1.0d) warnings.add(new Timeout(progress));
            // The Optional itself must not be null; an empty Optional simply adds no code
            // warnings.
            if (codes.isPresent())
                warnings.addAll(codes.get().stream()
                        .map((code) -> new Warning(code.code, code.getDefaultMessage()))
                        .collect(Collectors.toList()));
        }
        this.warnings = warnings;
    }

    public Response(final boolean complete, final long duration, final int numResults, final List<Warning> warnings) {
        this.complete = complete;
        this.duration = duration;
        this.numResults = numResults;
        this.warnings = warnings;
    }

    public boolean isComplete() { return complete; }
    public long getDuration() { return duration; }
    public Optional<List<Warning>> getWarnings() { return Optional.ofNullable(warnings); }
}
