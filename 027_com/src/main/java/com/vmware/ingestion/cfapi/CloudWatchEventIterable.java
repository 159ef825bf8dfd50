/*
 * Splits a parsed CloudWatch Logs JSON object into a metadata event and a list of log event maps.
 * Each top-level entry except "logEvents" is copied into the metadata event, with non-primitive
 * values flattened to JSON text. The "logEvents" list is kept as is and handed to a fresh
 * CloudWatchEventIterator on each iterator() call.
 */
package com.vmware.ingestion.cfapi;

import com.vmware.ingestion.dataflow.Event;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Iterable wrapper for CloudWatch Logs event JSON content
 */
public class CloudWatchEventIterable implements EventIterable {

    private static String CLOUD_WATCH_EVENTS_FIELD_NAME = "logEvents";

    private List<Map<String, Object>> events;

    private Event metaEvent;

    public CloudWatchEventIterable(final Map<String, Object> map) {
        Event cloudWatchMetaEvent = new Event();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (CLOUD_WATCH_EVENTS_FIELD_NAME.equals(entry.getKey())) {
                events = (List<Map<String, Object>>) entry.getValue();
                continue;
            }
            cloudWatchMetaEvent.put(entry.getKey(), CloudWatchEventIterator.flattenJsonValue(entry.getValue()));
        }
        metaEvent = cloudWatchMetaEvent;
    }

    @Override
    public Iterator<Event> iterator() {
        return new CloudWatchEventIterator(events);
    }

    @Override
    public Event getMetaEvent() {
        return metaEvent;
    }
}
