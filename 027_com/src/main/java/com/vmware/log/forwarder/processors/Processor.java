package com.vmware.log.forwarder.processors;

import com.vmware.ingestion.dataflow.EventPayload;

import org.json.simple.JSONAware;

/**
 * One step of the forwarding pipeline. It may return the same payload it received, changed in
 * place.
 */
public interface Processor {
    EventPayload process(EventPayload eventPayload) throws Throwable;
    /*
     Initialisation for the processor can be done in this method. A JSONAware object will be passed
     and needs to be used to initialize necessary params. Please have a look at an example processor
     to know how it works
     */
    void initializeProcessor(JSONAware jsonAware) throws Throwable;
}
