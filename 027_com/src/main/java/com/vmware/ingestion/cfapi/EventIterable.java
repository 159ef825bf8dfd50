package com.vmware.ingestion.cfapi;

import com.vmware.ingestion.dataflow.Event;

/**
 * Iterable wrapper for Iterator<Event>
 */
public interface EventIterable extends Iterable<Event> {

    /*
     * Gets the event containing metadata about the iterable portion of the data.
     * Example:   Metadata from CloudWatch Logs lives at the top-level
     * Any nested components, such as the "logEvents" list contains the events that
     * are yielded by the iterator.
     */
    Event getMetaEvent();
}
