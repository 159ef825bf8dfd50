/*
 * Adapts a StepParser to an Iterator by reading one event ahead. The constructor parses the first
 * event, and each next() returns the buffered event and then parses the following one, so a null
 * from parseNext marks the end.
 */
package com.vmware.ingestion.cfapi;

import com.vmware.ingestion.dataflow.Event;

import java.util.Iterator;

/**
 * Iterator implementation providing events read one at a time from a StepParser.
 */
public class LogEventIterator implements Iterator<Event> {

    protected StepParser parser;

    protected Event nextItem;

    public LogEventIterator(StepParser parser) {
        this.parser = parser;
        nextItem = parser.parseNext();
    }

    @Override
    public boolean hasNext() {
        return nextItem != null;
    }

    @Override
    public Event next() {
        if (nextItem == null) {
            return null;
        }
        Event result = nextItem;
        nextItem = parser.parseNext();
        return result;
    }

}
