/*
 * Copies every entry of the shared static EventTagUtils.tagConfigurations into each event of the
 * batch. The processor takes no config of its own.
 */
package com.vmware.log.forwarder.processors;

import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.log.forwarder.utils.EventTagUtils;

import org.json.simple.JSONAware;

public class AddEventTagsFromConfigProcessor implements Processor {

    @Override
    public void initializeProcessor(JSONAware jsonAware) {

    }

    @Override
    public EventPayload process(EventPayload eventPayload) throws Throwable {
        // A null or empty tag map leaves the payload untouched. Keys go through String.valueOf, so
        // non-string keys become text.
        if(EventTagUtils.tagConfigurations != null && EventTagUtils.tagConfigurations.size() > 0) {
            eventPayload.batch.forEach(e -> EventTagUtils.tagConfigurations.forEach((key, value) -> e.put(String.valueOf(key),value))
            );
        }
        return eventPayload;
    }
}
