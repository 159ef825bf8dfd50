/*
 * Keeps the events that match a configured QueryConstraint, copies each match and merges the
 * configured tags into the copy. With modifyOriginal true (the default), the filtered payload
 * replaces the input. With false, the input passes on unchanged and the matches pile up in its
 * meta event under LINT_FILTERED_PAYLOAD. Metric counters suffixed with the config type record
 * each call and the batch sizes before and after filtering.
 */
package com.vmware.log.forwarder.processors;

import com.vmware.ingestion.dataflow.Event;
import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.ingestion.matcher.EventConstraintMatcher;
import com.vmware.ingestion.matcher.QueryConstraint;
import com.vmware.log.forwarder.utils.MetricUtils;
import com.vmware.xenon.common.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONAware;

public class FilterEventsProcessor implements Processor {
   /**
    * Bound from the processor's JSON by Utils.fromJson. type only labels metric names, e.g.
    * "process.default".
    */
   static class FilterConfig {
        public String processor;
        public QueryConstraint filters;
        public Map<String, Object> tags;
        public boolean modifyOriginal = true;
        public String type = "default";
    }

    /**
     * Static, so one matcher is shared by every instance.
     */
    private static EventConstraintMatcher constraintMatcher = new EventConstraintMatcher();
    private FilterConfig config;
    public static String LINT_FILTERED_META_EVENT_KEY = "LINT_FILTERED_PAYLOAD";

    @Override
    public void initializeProcessor(JSONAware jsonAware) {
        this.config = Utils.fromJson(jsonAware, FilterConfig.class);
    }

    @Override
    public EventPayload process(EventPayload p) {
        // Without filters the payload passes through untouched and only the "null" counter moves.
        if (this.config.filters == null) {
            MetricUtils.updateCount(FilterEventsProcessor.class.getSimpleName(), "null");
            return p;
        }

        MetricUtils.updateCount(FilterEventsProcessor.class.getSimpleName(), "process" + "." + this.config.type);
        // Example: a batch of 10 events with 3 matches adds 10 to before_filter.default and 3 to
        // after_filter.default.
        MetricUtils.updateCount(FilterEventsProcessor.class.getSimpleName(), "before_filter" + "." + this.config.type, p.batch.size());
        EventPayload filtered = this.filterPayload(p);
        MetricUtils.updateCount(FilterEventsProcessor.class.getSimpleName(), "after_filter" + "." + this.config.type, filtered.batch.size());

        if (this.config.modifyOriginal) {
            return filtered;
        }
        // We have to modify the original to keep both of them
        Event metaEvent = p.getMetaEvent();
        if (metaEvent == null) {
            metaEvent = new Event();
            p.setMetaEvent(metaEvent);
        }
        // The first non-modifying filter stores its filtered payload object itself. Later ones
        // append their matches to that payload's batch, so several such filters on the same
        // payload pool their results in one place.
        if (metaEvent.get(LINT_FILTERED_META_EVENT_KEY) == null) {
            metaEvent.put(LINT_FILTERED_META_EVENT_KEY, filtered);
        } else {
            EventPayload temp = (EventPayload) p.getMetaEvent().get(LINT_FILTERED_META_EVENT_KEY);
            temp.batch.addAll(filtered.batch);
        }

        return p;
    }

    private EventPayload filterPayload(EventPayload payload) {
        // This replaces the input payload's own request headers with an empty map before cloning,
        // including in the modifyOriginal=false path, where that same payload is then passed on.
        payload.requestHeaders = new HashMap<>();
        EventPayload filteredPayload = payload.cloneWithoutBatch();

        for (Event event : payload.batch) {
            if (constraintMatcher.evaluateQueryConstraintOnEvent(this.config.filters, event, null)) {
                // Matches are copied, so adding tags never alters the original event. Tags are
                // applied after the event's fields, so a tag wins over a field with the same name.
                Event clonedEvent = new Event();
                clonedEvent.putAll(event);

                if (this.config.tags != null) {
                    clonedEvent.putAll(this.config.tags);
                }

                filteredPayload.batch.add(clonedEvent);
            }
        }

        return filteredPayload;
    }

    @Override
    public String toString() {
        // Reads config, so calling it before initializeProcessor throws a NullPointerException.
        return "FilterEventsProcessor{" +
                "filters='" + config.filters + '\'' +
                ", tags='" + config.tags + '\'' +
                ", modifyOriginal='" + config.modifyOriginal + '\'' +
                '}';
    }
}
