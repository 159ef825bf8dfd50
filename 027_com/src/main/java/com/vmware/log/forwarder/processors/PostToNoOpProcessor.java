/*
 * A pass-through processor: it takes no config and returns the payload unchanged, so events placed
 * in this slot go nowhere.
 */
package com.vmware.log.forwarder.processors;

import com.vmware.ingestion.dataflow.EventPayload;

import org.json.simple.JSONAware;

public class PostToNoOpProcessor implements Processor{

    @Override
    public void initializeProcessor(JSONAware jsonAware) throws Throwable {

    }

    @Override
    public EventPayload process(EventPayload eventPayload) throws Exception {
        return eventPayload;
    }

    @Override
    public String toString() {
        return "PostToNoOpProcessor{" +
                '}';
    }
}
