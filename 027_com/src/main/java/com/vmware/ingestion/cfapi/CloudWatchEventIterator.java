/*
 * Walks a list of CloudWatch log event maps and turns each map into an Event only when next() asks
 * for it. Keys go through StepParser.transformEventFieldKey, so "id" becomes
 * id_log_intelligence_message, and values go through flattenJsonValue.
 */
package com.vmware.ingestion.cfapi;

import com.vmware.ingestion.dataflow.Event;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.noggit.JSONUtil;

/**
 * Iterator over CloudWatch Logs event JSON content
 */
public class CloudWatchEventIterator implements Iterator<Event> {

    protected Iterator<Map<String, Object>> iterator;

    public CloudWatchEventIterator(final List<Map<String, Object>> events) {
        iterator = events.iterator();
    }

    // Non-primitive values are flattened into JSON strings
    public static Object flattenJsonValue(final Object val) {
        // Strings, numbers, booleans and other CharSequences are stored unchanged, while maps,
        // lists and any other value become JSON text. For example, a nested map {"a":1} is stored
        // as the string {"a":1}.
        if (val instanceof String || val instanceof Number || val instanceof Boolean || val instanceof CharSequence) {
            // Return primitive values as is
            return val;
        } else {
            return JSONUtil.toJSON(val, -1);
        }
    }

    private Event getNextEvent() {
        if (!iterator.hasNext()) {
            return null;
        }

        Map<String, Object> it = iterator.next();

        Event event = new Event();

        for (Map.Entry<String, Object> entry : it.entrySet()) {
            String transformedKey = StepParser.transformEventFieldKey(entry.getKey());
            event.put(transformedKey, flattenJsonValue(entry.getValue()));

        }
        return event;
    }

    @Override
    public boolean hasNext() {
        // Delegates to the underlying list iterator, so no event is built until next() runs.
        return iterator.hasNext();
    }

    @Override
    public Event next() {
        return getNextEvent();
    }
}
