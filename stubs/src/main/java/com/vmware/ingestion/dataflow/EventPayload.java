// Stand-in for the ingest library's dataflow EventPayload (not on Maven Central): a batch of events
// with the request's headers, raw body and a meta event that processors share.
package com.vmware.ingestion.dataflow;

import java.util.HashMap;
import java.util.Map;

public class EventPayload {

    public enum PayloadType {
        LOGS
    }

    public EventBatch batch;
    public Map<String, String> requestHeaders = new HashMap<>();
    public String body;
    public String tenantId;
    public String orgId;
    public PayloadType payloadType;
    public long contentLength;
    private Event metaEvent;

    public EventPayload(EventBatch batch) {
        this.batch = batch;
    }

    public static EventPayload createEventPayload(String body, String tenantId, String orgId, PayloadType type,
            long contentLength, Map<String, String> requestHeaders, boolean parse) {
        EventPayload payload = new EventPayload(new EventBatch());
        payload.body = body;
        payload.tenantId = tenantId;
        payload.orgId = orgId;
        payload.payloadType = type;
        payload.contentLength = contentLength;
        payload.requestHeaders = requestHeaders;
        return payload;
    }

    public EventPayload cloneWithoutBatch() {
        EventPayload copy = new EventPayload(new EventBatch());
        copy.requestHeaders = new HashMap<>(requestHeaders);
        copy.tenantId = tenantId;
        copy.orgId = orgId;
        copy.payloadType = payloadType;
        return copy;
    }

    public Event getMetaEvent() {
        return metaEvent;
    }

    public void setMetaEvent(Event metaEvent) {
        this.metaEvent = metaEvent;
    }
}
