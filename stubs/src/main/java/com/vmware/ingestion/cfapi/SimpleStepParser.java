// Stand-in for the ingest library's cfapi SimpleStepParser (not on Maven Central): reads a JSON
// array of flat objects, or one object, one event per step.
package com.vmware.ingestion.cfapi;

import com.vmware.ingestion.dataflow.Event;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.noggit.JSONParser;
import org.noggit.ObjectBuilder;

public class SimpleStepParser implements StepParser {

    private final JSONParser parser;
    private Iterator<Object> items;

    public SimpleStepParser(JSONParser parser) {
        this.parser = parser;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Event parseNext() {
        if (items == null) {
            try {
                Object root = ObjectBuilder.getVal(parser);
                items = root instanceof List ? ((List<Object>) root).iterator()
                        : root instanceof Map ? Collections.singletonList(root).iterator() : Collections.emptyIterator();
            } catch (IOException e) {
                throw new IllegalArgumentException("Malformed JSON body", e);
            }
        }
        while (items.hasNext()) {
            Object item = items.next();
            if (item instanceof Map) {
                Event event = new Event();
                ((Map<String, Object>) item).forEach((k, v) -> event.put(StepParser.transformEventFieldKey(k), v));
                return event;
            }
        }
        return null;
    }
}
