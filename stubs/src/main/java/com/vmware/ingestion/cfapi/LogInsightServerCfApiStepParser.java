// Stand-in for the ingest library's cfapi LogInsightServerCfApiStepParser (not on Maven Central):
// reads the server ingestion body {"messages":[{"text":..,"timestamp":..,"fields":[{"name":..,
// "content":..}]}]} one event per step.
package com.vmware.ingestion.cfapi;

import com.vmware.ingestion.dataflow.Event;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.noggit.JSONParser;
import org.noggit.ObjectBuilder;

public class LogInsightServerCfApiStepParser implements StepParser {

    private final JSONParser parser;
    private Iterator<Object> messages;

    public LogInsightServerCfApiStepParser(JSONParser parser) {
        this.parser = parser;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Event parseNext() {
        if (messages == null) {
            try {
                Object root = ObjectBuilder.getVal(parser);
                Object list = root instanceof Map ? ((Map<String, Object>) root).get("messages") : root;
                messages = list instanceof List ? ((List<Object>) list).iterator() : Collections.emptyIterator();
            } catch (IOException e) {
                throw new IllegalArgumentException("Malformed ingestion body", e);
            }
        }
        while (messages.hasNext()) {
            Object message = messages.next();
            if (message instanceof Map) {
                return toEvent((Map<String, Object>) message);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Event toEvent(Map<String, Object> message) {
        Event event = new Event();
        for (Map.Entry<String, Object> entry : message.entrySet()) {
            if ("fields".equals(entry.getKey()) && entry.getValue() instanceof List) {
                for (Object field : (List<Object>) entry.getValue()) {
                    if (field instanceof Map && ((Map<String, Object>) field).get("name") != null) {
                        Map<String, Object> f = (Map<String, Object>) field;
                        event.put(StepParser.transformEventFieldKey(String.valueOf(f.get("name"))), f.get("content"));
                    }
                }
            } else {
                event.put(StepParser.transformEventFieldKey(entry.getKey()), entry.getValue());
            }
        }
        return event;
    }
}
