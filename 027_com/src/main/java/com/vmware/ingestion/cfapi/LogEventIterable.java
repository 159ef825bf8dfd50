package com.vmware.ingestion.cfapi;

import com.vmware.ingestion.dataflow.Event;

import java.util.Iterator;

/**
 * Iterable wrapper for Iterator<Event>
 * Each call to iterator() creates a new iterator over the step parser.
 */
public class LogEventIterable implements EventIterable {

    private StepParser stepParser;

    public LogEventIterable(StepParser stepParser) {
        this.stepParser = stepParser;
    }

    @Override
    public Iterator<Event> iterator() {
        // All iterators share one step parser, so a second pass continues where the first stopped
        // instead of restarting.
        return new LogEventIterator(stepParser);
    }


    @Override
    public Event getMetaEvent() {
        return null;
    }
}
